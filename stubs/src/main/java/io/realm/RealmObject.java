// Stand-in for Realm's RealmObject, the base class of the app's models. A managed object is the
// stored instance itself (see RealmStore); an unmanaged one belongs to no store.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    RealmStore realm$store;
    boolean realm$removed;

    public final void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realm$removed) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realm$store.checkInTransaction();
        realm$store.delete(Collections.singletonList(this));
    }

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public final boolean isValid() {
        return !realm$removed;
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (realm$store == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        realm$store.addListener(this, null, listener, Realm.threadHandler());
    }

    public final void removeAllChangeListeners() {
        if (realm$store != null) {
            realm$store.removeListeners(this, null);
        }
    }
}
