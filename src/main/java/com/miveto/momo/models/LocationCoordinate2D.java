/*
 * Plain mutable pair of latitude and longitude values, set by its constructor.
 */
package com.miveto.momo.models;

public class LocationCoordinate2D {
    public double latitude;
    public double longitude;

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
