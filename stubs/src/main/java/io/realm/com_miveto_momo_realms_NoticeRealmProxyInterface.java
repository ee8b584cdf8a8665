// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.Notice:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

import com.miveto.momo.realms.User;

public interface com_miveto_momo_realms_NoticeRealmProxyInterface {
    String realmGet$ID();
    long realmGet$createdUnixTime();
    String realmGet$extDataString();
    String realmGet$extID();
    String realmGet$extPictureURLString();
    String realmGet$extText();
    String realmGet$extType();
    User realmGet$fromUser();
    boolean realmGet$readed();
    String realmGet$textContent();
    String realmGet$type();
    void realmSet$ID(String ID);
    void realmSet$createdUnixTime(long createdUnixTime);
    void realmSet$extDataString(String extDataString);
    void realmSet$extID(String extID);
    void realmSet$extPictureURLString(String extPictureURLString);
    void realmSet$extText(String extText);
    void realmSet$extType(String extType);
    void realmSet$fromUser(User fromUser);
    void realmSet$readed(boolean readed);
    void realmSet$textContent(String textContent);
    void realmSet$type(String type);
}
