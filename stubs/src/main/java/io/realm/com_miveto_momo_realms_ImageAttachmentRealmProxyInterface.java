// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.ImageAttachment:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_ImageAttachmentRealmProxyInterface {
    String realmGet$URLString();
    String realmGet$metadata();
    void realmSet$URLString(String value);
    void realmSet$metadata(String value);
}
