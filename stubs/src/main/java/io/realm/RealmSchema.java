// Stand-in for Realm's RealmSchema. The app's migration only fetches it.
package io.realm;

public class RealmSchema {
    RealmSchema() {
    }
}
