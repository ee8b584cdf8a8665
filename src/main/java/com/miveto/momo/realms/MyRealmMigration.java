/*
 * Realm migration hook that changes no schema; if a user is logged in, it sets a new-migration
 * flag in the user preferences.
 */
package com.miveto.momo.realms;

import com.miveto.momo.helpers.UserSharedPreferencesUtil;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class MyRealmMigration implements RealmMigration {
  @Override
  public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
    realm.getSchema();
    if (UserSharedPreferencesUtil.getInstance().isLogined()) {
      UserSharedPreferencesUtil.getInstance().setNewMigrate(true);
    }
  }
}
