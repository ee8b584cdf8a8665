// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.OpenGraphInfo:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_OpenGraphInfoRealmProxyInterface {
    String realmGet$URLString();
    void realmSet$URLString(String URLString);
    String realmGet$siteName();
    void realmSet$siteName(String siteName);
    String realmGet$title();
    void realmSet$title(String title);
    String realmGet$infoDescription();
    void realmSet$infoDescription(String infoDescription);
    String realmGet$thumbnailImageURLString();
    void realmSet$thumbnailImageURLString(String thumbnailImageURLString);
}
