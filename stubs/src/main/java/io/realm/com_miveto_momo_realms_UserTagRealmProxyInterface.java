// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.UserTag:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_UserTagRealmProxyInterface {
    String realmGet$ID();
    String realmGet$name();
    void realmSet$ID(String ID);
    void realmSet$name(String name);
}
