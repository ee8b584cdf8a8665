/*
 * Stores a mapping from a key string to an int notify ID. keyString builds the key from a type and
 * a friend ID, and createUniqueNotifyId makes a time-based value for new entries.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_NotificationInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class NotificationInfo extends RealmObject implements com_miveto_momo_realms_NotificationInfoRealmProxyInterface {

    @PrimaryKey
    public String keyString;
    public int notifyId;

    public NotificationInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$notifyId(0);
        realmSet$keyString("");
    }

    @Override
    public String realmGet$keyString() {
        return keyString;
    }

    @Override
    public void realmSet$keyString(String keyString) {
        this.keyString = keyString;
    }

    @Override
    public int realmGet$notifyId() {
        return notifyId;
    }

    @Override
    public void realmSet$notifyId(int notifyId) {
        this.notifyId = notifyId;
    }


    /**
     * The parts are joined with no separator, so type "chat" and friendID "42" give "chat42".
     */
    public static String keyString(String type, String friendID) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(type)
                .append(friendID);
        return stringBuilder.toString();
    }

    public static int createUniqueNotifyId() {
        // Math.random() lies in [0,1), so after scaling, the cast and +1 the value is 1 to 50.
        int smallRandom = (int) (Math.random() * 50) + 1;

        // Truncated to int on purpose
        long cTime = System.currentTimeMillis() * 100L;
        // Only the low 32 bits of the scaled time plus the random value are kept, so the result
        // can be negative.
        int notifyId = (int) (cTime + smallRandom);

        return notifyId;
    }
}
