// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.MyTrends:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

public interface com_miveto_momo_realms_MyTrendsRealmProxyInterface {
    String realmGet$fakeID();
    int realmGet$myLoveCount();
    int realmGet$newGiftCount();
    int realmGet$newLoverCount();
    int realmGet$newVisitorCount();
    int realmGet$timeGiftCount();
    int realmGet$timeLoverCount();
    int realmGet$timeVisitorCount();
    int realmGet$totalGiftCount();
    int realmGet$totalLoverCount();
    int realmGet$totalVisitorCount();
    void realmSet$fakeID(String fakeID);
    void realmSet$myLoveCount(int myLoveCount);
    void realmSet$newGiftCount(int newGiftCount);
    void realmSet$newLoverCount(int newLoverCount);
    void realmSet$newVisitorCount(int newVisitorCount);
    void realmSet$timeGiftCount(int timeGiftCount);
    void realmSet$timeLoverCount(int timeLoverCount);
    void realmSet$timeVisitorCount(int timeVisitorCount);
    void realmSet$totalGiftCount(int totalGiftCount);
    void realmSet$totalLoverCount(int totalLoverCount);
    void realmSet$totalVisitorCount(int totalVisitorCount);
}
