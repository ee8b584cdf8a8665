// Stand-in for Realm's RealmMigration. The in-memory store starts at the configured schema
// version, so nothing ever needs migrating.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
