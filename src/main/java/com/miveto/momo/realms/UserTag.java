/*
 * Defines a Realm-stored tag with a primary-key ID and a name. The accessors read and write the
 * public fields, and the constructor starts both fields as empty strings rather than null.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_UserTagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UserTag extends RealmObject implements com_miveto_momo_realms_UserTagRealmProxyInterface {
    /**
     * This is the key copyToRealmOrUpdate matches on when upserting tags.
     */
    @PrimaryKey
    public String ID;
    public String name;

    public UserTag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$ID("");
        realmSet$name("");
    }

    @Override
    public String realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
}
