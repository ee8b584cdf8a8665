/*
 * Stored latitude/longitude pair that defaults to 0,0. Out-of-range values become 0 when read
 * through the safe getters or written through safeConfigureWithLatitude.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;

public class Coordinate extends RealmObject {
    public double latitude;
    public double longitude;

    public Coordinate() {
        latitude = 0;
        longitude = 0;
    }

    public double realmGet$latitude() {
        return latitude;
    }

    public double realmGet$longitude() {
        return longitude;
    }

    /**
     * A latitude beyond ±90 reads as 0: 95 gives 0, while -90 is kept.
     */
    public double safeLatitude() {
        double ret = latitude;
        if (Math.abs(latitude) > 90) {
            ret = 0;
        }

        return ret;
    }

    public double safeLongitude() {
        double ret = longitude;
        if (Math.abs(longitude) > 180) {
            ret = 0;
        }

        return ret;
    }

    public void safeConfigureWithLatitude(double latitude, double longitude) {
        this.latitude = (Math.abs(latitude) > 90) ? 0.0 : latitude;
        this.longitude = (Math.abs(longitude) > 180) ? 0.0 : longitude;
    }
}
