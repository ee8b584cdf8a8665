/*
 * Stores a feed's place as a name and a linked Coordinate. FeedHelper creates one only when the
 * name is non-empty and both coordinates are present, and it deletes the old one before linking a
 * new one.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_FeedLocationRealmProxyInterface;

public class FeedLocation extends RealmObject implements com_miveto_momo_realms_FeedLocationRealmProxyInterface{
    public String name;
    public Coordinate coordinate;

    public FeedLocation() {
        super();
        this.realmSet$name("");
    }

    public Coordinate realmGet$coordinate() {
        return this.coordinate;
    }

    public String realmGet$name() {
        return this.name;
    }

    public void realmSet$coordinate(Coordinate value) {
        this.coordinate = value;
    }

    public void realmSet$name(String value) {
        this.name = value;
    }
}
