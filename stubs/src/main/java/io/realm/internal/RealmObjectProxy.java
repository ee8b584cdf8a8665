// Stand-in for Realm's internal RealmObjectProxy, the interface of generated proxy classes. The
// in-memory Realm replacement makes no proxies, so no model object ever implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
