// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.NotificationInfo:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_NotificationInfoRealmProxyInterface {
    String realmGet$keyString();
    void realmSet$keyString(String keyString);
    int realmGet$notifyId();
    void realmSet$notifyId(int notifyId);
}
