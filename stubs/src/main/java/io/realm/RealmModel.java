// Stand-in for Realm's RealmModel: the marker type of every stored class.
package io.realm;

public interface RealmModel {
}
