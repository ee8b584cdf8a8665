/*
 * Notice is a Realm-stored notification row keyed by ID. It holds the text, the creation time, the
 * sender and a group of ext* fields that carry an optional target (ID, type, text, picture URL,
 * data string). NoticeHelper fills these fields from JSON, and fullTextContent builds the
 * displayed line from the sender and the text. Code reads and writes through the
 * realmGet$/realmSet$ accessors, so a managed instance reaches the database and an unmanaged one
 * uses the plain fields.
 */
package com.miveto.momo.realms;

import com.miveto.momo.configs.Consts;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_NoticeRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * 通知
 */
public class Notice extends RealmObject implements com_miveto_momo_realms_NoticeRealmProxyInterface {

    /**
     * Primary key: NoticeHelper finds notices by this ID and updates the existing row instead of
     * adding a second one.
     */
    @PrimaryKey
    public String ID;
    /**
     * NoticeHelper.cache only ever turns this on, so once true it stays true.
     */
    public boolean readed;
    public String textContent;
    public long createdUnixTime;  // 秒
    public User fromUser;
    public String type;
    public String extType;
    public String extID;
    public String extText;
    public String extPictureURLString;
    public String extDataString;

    public Notice() {
        // This branch runs only when Realm builds the managed proxy itself; it attaches the Realm
        // context before any accessor is used.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /* Methods */

    public String fullTextContent() {
        // The prefix stays empty when there is no sender or the sender's userID equals
        // Consts.NoticeUserID; otherwise it is the nickname. The space is always added, so "Ann"
        // with "liked your post" gives "Ann liked your post", and a Consts.NoticeUserID sender
        // gives " liked your post".
        String prefix = "";
        if (realmGet$fromUser() != null && !Consts.NoticeUserID.equals(realmGet$fromUser().realmGet$userID())) {
            prefix = realmGet$fromUser().realmGet$nickname();
        }
        return prefix + " " + this.realmGet$textContent();
    }

    /**
     * Each accessor touches only the plain field; a managed proxy overrides them to use the
     * database, which is why callers use these and not the fields.
     */
    @Override
    public String realmGet$ID() {
        return ID;
    }

    @Override
    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }

    @Override
    public String realmGet$extDataString() {
        return extDataString;
    }

    @Override
    public String realmGet$extID() {
        return extID;
    }

    @Override
    public String realmGet$extPictureURLString() {
        return extPictureURLString;
    }

    @Override
    public String realmGet$extText() {
        return extText;
    }

    @Override
    public String realmGet$extType() {
        return extType;
    }

    @Override
    public User realmGet$fromUser() {
        return fromUser;
    }

    @Override
    public boolean realmGet$readed() {
        return readed;
    }

    @Override
    public String realmGet$textContent() {
        return textContent;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$createdUnixTime(long createdUnixTime) {
        this.createdUnixTime = createdUnixTime;
    }

    @Override
    public void realmSet$extDataString(String extDataString) {
        this.extDataString = extDataString;
    }

    @Override
    public void realmSet$extID(String extID) {
        this.extID = extID;
    }

    @Override
    public void realmSet$extPictureURLString(String extPictureURLString) {
        this.extPictureURLString = extPictureURLString;
    }

    @Override
    public void realmSet$extText(String extText) {
        this.extText = extText;
    }

    @Override
    public void realmSet$extType(String extType) {
        this.extType = extType;
    }

    @Override
    public void realmSet$fromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    @Override
    public void realmSet$readed(boolean readed) {
        this.readed = readed;
    }

    @Override
    public void realmSet$textContent(String textContent) {
        this.textContent = textContent;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    /**
     * These wrappers go through the realm accessors, so they also return stored values on managed
     * instances.
     */
    public String getID() {
        return realmGet$ID();
    }

    public String getExtID() {
        return realmGet$extID();
    }

    public String getExtType() {
        return realmGet$extType();
    }

    public void setReaded(boolean readed) {
        realmSet$readed(readed);
    }
}
