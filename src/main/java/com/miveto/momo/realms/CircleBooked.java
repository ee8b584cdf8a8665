/*
 * Stored record of a booked circle, keyed by ID, with display strings, a new count and timestamps
 * in Unix seconds. The constructor sets every string to "" so no field starts null, and stamps
 * createdUnixTime with the current time; CircleBookedHelper.save later overwrites that time. The
 * realmGet$/realmSet$ methods only read or write the matching field.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CircleBooked extends RealmObject {
    @PrimaryKey
    public String ID;
    public String name;
    public String intro;
    public String icon;
    public int newCount;
    public long stuckUnixTime;
    public long createdUnixTime;
    public long operatedUnixTime;
    public boolean infoClosed;

    public CircleBooked() {
        ID = "";
        name = "";
        intro = "";
        icon = "";
        createdUnixTime = System.currentTimeMillis() / 1000;
        newCount = 0;
        stuckUnixTime = 0;
        operatedUnixTime = 0;
        infoClosed = false;
    }

    public String getID() {
        return realmGet$ID();
    }

    public String realmGet$ID() {
        return ID;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$intro() {
        return intro;
    }

    public String realmGet$icon() {
        return icon;
    }

    public int realmGet$newCount() {
        return newCount;
    }

    public void realmSet$newCount(int newCount) {
        this.newCount = newCount;
    }

    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }
}
