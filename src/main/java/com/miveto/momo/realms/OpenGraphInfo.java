/*
 * Holds metadata for one URL string: site name, title, description and thumbnail URL, keyed by the
 * URL. The constructor sets every field to "", so a fresh unmanaged instance has no null strings.
 * Access goes through the realmGet$/realmSet$ pairs, so managed instances read and write the
 * database.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_miveto_momo_realms_OpenGraphInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class OpenGraphInfo extends RealmObject implements com_miveto_momo_realms_OpenGraphInfoRealmProxyInterface {

    /**
     * Primary key: there is at most one row per URL string.
     */
    @PrimaryKey
    public String URLString;
    public String siteName;
    public String title;
    public String infoDescription;
    public String thumbnailImageURLString;

    /**
     * Only a Realm-built managed proxy takes this branch; it attaches the Realm context before the
     * setters below run.
     */
    public OpenGraphInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$URLString("");
        realmSet$siteName("");
        realmSet$title("");
        realmSet$infoDescription("");
        realmSet$thumbnailImageURLString("");
    }

    @Override
    public String realmGet$URLString() {
        return URLString;
    }

    @Override
    public void realmSet$URLString(String URLString) {
        this.URLString = URLString;
    }

    @Override
    public String realmGet$siteName() {
        return siteName;
    }

    @Override
    public void realmSet$siteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$infoDescription() {
        return infoDescription;
    }

    @Override
    public void realmSet$infoDescription(String infoDescription) {
        this.infoDescription = infoDescription;
    }

    @Override
    public String realmGet$thumbnailImageURLString() {
        return thumbnailImageURLString;
    }

    @Override
    public void realmSet$thumbnailImageURLString(String thumbnailImageURLString) {
        this.thumbnailImageURLString = thumbnailImageURLString;
    }
}
