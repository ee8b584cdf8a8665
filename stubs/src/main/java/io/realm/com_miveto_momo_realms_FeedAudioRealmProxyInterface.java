// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.FeedAudio:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_FeedAudioRealmProxyInterface {
    String realmGet$URLString();
    String realmGet$feedID();
    String realmGet$fileName();
    String realmGet$metadata();
    void realmSet$URLString(String value);
    void realmSet$feedID(String value);
    void realmSet$fileName(String value);
    void realmSet$metadata(String value);
}
