// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.UserDoNotDisturb:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_UserDoNotDisturbRealmProxyInterface {
    boolean realmGet$isOn();
    void realmSet$isOn(boolean isOn);
    int realmGet$fromHour();
    void realmSet$fromHour(int fromHour);
    int realmGet$fromMinute();
    void realmSet$fromMinute(int fromMinute);
    int realmGet$toHour();
    void realmSet$toHour(int toHour);
    int realmGet$toMinute();
    void realmSet$toMinute(int toMinute);
}
