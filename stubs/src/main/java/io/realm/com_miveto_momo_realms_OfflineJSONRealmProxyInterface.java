// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.OfflineJSON:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_OfflineJSONRealmProxyInterface {
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$data();
    void realmSet$data(String data);
}
