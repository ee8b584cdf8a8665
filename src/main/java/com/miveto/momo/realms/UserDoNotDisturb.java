/*
 * Holds one do-not-disturb setting: an on/off flag plus a start and an end time, each kept as an
 * hour and a minute. It has no primary key and is reached through User.doNotDisturb.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_UserDoNotDisturbRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UserDoNotDisturb extends RealmObject implements com_miveto_momo_realms_UserDoNotDisturbRealmProxyInterface {

    /**
     * Hours and minutes are plain ints; nothing in this class checks their range.
     */
    public boolean isOn;
    public int fromHour;
    public int fromMinute;
    public int toHour;
    public int toMinute;

    /**
     * The defaults are off, from 22:00 to 07:30. The end comes earlier in the day than the start,
     * so the default window runs overnight across midnight.
     */
    public UserDoNotDisturb() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isOn(false);
        realmSet$fromHour(22);
        realmSet$fromMinute(0);
        realmSet$toHour(7);
        realmSet$toMinute(30);
    }

    /**
     * Each accessor touches only the plain field; a managed proxy overrides them to use the
     * database.
     */
    @Override
    public boolean realmGet$isOn() {
        return isOn;
    }

    @Override
    public void realmSet$isOn(boolean isOn) {
        this.isOn = isOn;
    }

    @Override
    public int realmGet$fromHour() {
        return fromHour;
    }

    @Override
    public void realmSet$fromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    @Override
    public int realmGet$fromMinute() {
        return fromMinute;
    }

    @Override
    public void realmSet$fromMinute(int fromMinute) {
        this.fromMinute = fromMinute;
    }

    @Override
    public int realmGet$toHour() {
        return toHour;
    }

    @Override
    public void realmSet$toHour(int toHour) {
        this.toHour = toHour;
    }

    @Override
    public int realmGet$toMinute() {
        return toMinute;
    }

    @Override
    public void realmSet$toMinute(int toMinute) {
        this.toMinute = toMinute;
    }

}
