// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.MessageQuote:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_MessageQuoteRealmProxyInterface {
    String realmGet$info();
    String realmGet$quoteID();
    String realmGet$thumbnailURLString();
    String realmGet$title();
    String realmGet$type();
    void realmSet$info(String info);
    void realmSet$quoteID(String quoteID);
    void realmSet$thumbnailURLString(String thumbnailURLString);
    void realmSet$title(String title);
    void realmSet$type(String type);
}
