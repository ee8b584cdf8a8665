/*
 * Holds a named place with coordinates parsed from a server object, and can turn them into a
 * LocationCoordinate2D.
 */
package com.miveto.momo.models;

import org.json.JSONObject;

public class DiscoveredLocation {
    public double latitude;
    public double longitude;
    public String name;

    /**
     * Builds a new coordinate object on each call from the current fields.
     */
    public LocationCoordinate2D coordinate() {
        return new LocationCoordinate2D(latitude, longitude);
    }

    public static DiscoveredLocation parse(JSONObject object) {
        if (object == null) {
            return null;
        }

        // All three keys must be present. A non-numeric latitude or longitude still passes and is
        // stored as NaN by optDouble.
        if (object.has("place") == false ||
            object.has("latitude") == false ||
            object.has("longitude") == false) {
            return null;
        }

        String place = object.optString("place");
        double latitude = object.optDouble("latitude");
        double longitude = object.optDouble("longitude");

        DiscoveredLocation discoveredLocation = new DiscoveredLocation();
        discoveredLocation.name = place;
        discoveredLocation.latitude = latitude;
        discoveredLocation.longitude = longitude;

        return discoveredLocation;
    }
}
