/*
 * Keeps a single Realm row of counters: visitor, lover and gift counts, each in total, time and
 * new forms, plus myLoveCount. save builds an unmanaged instance with the fixed primary key and
 * upserts it in its own transaction on the default Realm, so each call replaces all ten counters
 * at once. info reads the row back and returns null until save has run once.
 */
package com.miveto.momo.realms;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_MyTrendsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MyTrends extends RealmObject implements com_miveto_momo_realms_MyTrendsRealmProxyInterface {
  /**
   * Primary key. The constructor always sets it to the same literal, which makes
   * copyToRealmOrUpdate replace the row rather than add another.
   */
  @PrimaryKey
  public String fakeID;
  /**
   * The counters are plain ints that start at 0; nothing here derives one counter from another.
   */
  public int totalVisitorCount;
  public int timeVisitorCount;
  public int newVisitorCount;
  public int totalLoverCount;
  public int timeLoverCount;
  public int newLoverCount;
  public int myLoveCount;
  public int totalGiftCount;
  public int timeGiftCount;
  public int newGiftCount;

  public MyTrends() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    // single-row table: every instance shares the same primary key
    realmSet$fakeID("fakeID");
    realmSet$totalVisitorCount(0);
    realmSet$timeVisitorCount(0);
    realmSet$newVisitorCount(0);
    realmSet$totalLoverCount(0);
    realmSet$timeLoverCount(0);
    realmSet$newLoverCount(0);
    realmSet$myLoveCount(0);
    realmSet$totalGiftCount(0);
    realmSet$timeGiftCount(0);
    realmSet$newGiftCount(0);
  }

  /**
   * Every counter must be passed because the row is replaced whole; there is no partial update.
   * The method opens, commits and closes its own default Realm. It should not be called while that
   * thread's default Realm is already in a write transaction, because Realm does not nest
   * transactions.
   */
  public static void save(int totalVisitorCount, int timeVisitorCount, int newVisitorCount,
                          int totalLoverCount, int timeLoverCount, int newLoverCount,
                          int myLoveCount,
                          int totalGiftCount, int timeGiftCount, int newGiftCount){
    MyTrends info = new MyTrends();
    info.realmSet$totalVisitorCount(totalVisitorCount);
    info.realmSet$timeVisitorCount(timeVisitorCount);
    info.realmSet$newVisitorCount(newVisitorCount);
    info.realmSet$totalLoverCount(totalLoverCount);
    info.realmSet$timeLoverCount(timeLoverCount);
    info.realmSet$newLoverCount(newLoverCount);
    info.realmSet$myLoveCount(myLoveCount);
    info.realmSet$totalGiftCount(totalGiftCount);
    info.realmSet$timeGiftCount(timeGiftCount);
    info.realmSet$newGiftCount(newGiftCount);

    Realm realm = Realm.getDefaultInstance();
    realm.beginTransaction();
    realm.copyToRealmOrUpdate(info);
    realm.commitTransaction();
    realm.close();
  }

  /**
   * Uses the caller's Realm and returns the managed row, which is valid only while that Realm
   * stays open.
   */
  public static MyTrends info(Realm realm){
    return realm.where(MyTrends.class).findFirst();
  }

  /**
   * The realmGet$/realmSet$ pairs below implement the generated proxy interface; each one reads or
   * writes its matching field and does nothing else.
   */
  @Override
  public String realmGet$fakeID() {
    return fakeID;
  }

  @Override
  public int realmGet$myLoveCount() {
    return myLoveCount;
  }

  @Override
  public int realmGet$newGiftCount() {
    return newGiftCount;
  }

  @Override
  public int realmGet$newLoverCount() {
    return newLoverCount;
  }

  @Override
  public int realmGet$newVisitorCount() {
    return newVisitorCount;
  }

  @Override
  public int realmGet$timeGiftCount() {
    return timeGiftCount;
  }

  @Override
  public int realmGet$timeLoverCount() {
    return timeLoverCount;
  }

  @Override
  public int realmGet$timeVisitorCount() {
    return timeVisitorCount;
  }

  @Override
  public int realmGet$totalGiftCount() {
    return totalGiftCount;
  }

  @Override
  public int realmGet$totalLoverCount() {
    return totalLoverCount;
  }

  @Override
  public int realmGet$totalVisitorCount() {
    return totalVisitorCount;
  }

  @Override
  public void realmSet$fakeID(String fakeID) {
    this.fakeID = fakeID;
  }

  @Override
  public void realmSet$myLoveCount(int myLoveCount) {
    this.myLoveCount = myLoveCount;
  }

  @Override
  public void realmSet$newGiftCount(int newGiftCount) {
    this.newGiftCount = newGiftCount;
  }

  @Override
  public void realmSet$newLoverCount(int newLoverCount) {
    this.newLoverCount = newLoverCount;
  }

  @Override
  public void realmSet$newVisitorCount(int newVisitorCount) {
    this.newVisitorCount = newVisitorCount;
  }

  @Override
  public void realmSet$timeGiftCount(int timeGiftCount) {
    this.timeGiftCount = timeGiftCount;
  }

  @Override
  public void realmSet$timeLoverCount(int timeLoverCount) {
    this.timeLoverCount = timeLoverCount;
  }

  @Override
  public void realmSet$timeVisitorCount(int timeVisitorCount) {
    this.timeVisitorCount = timeVisitorCount;
  }

  @Override
  public void realmSet$totalGiftCount(int totalGiftCount) {
    this.totalGiftCount = totalGiftCount;
  }

  @Override
  public void realmSet$totalLoverCount(int totalLoverCount) {
    this.totalLoverCount = totalLoverCount;
  }

  @Override
  public void realmSet$totalVisitorCount(int totalVisitorCount) {
    this.totalVisitorCount = totalVisitorCount;
  }
}
