// Stand-in for Realm's RealmChangeListener: called on the listening thread's looper after a commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
