// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.FeedConversation:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

import com.miveto.momo.realms.Feed;

public interface com_miveto_momo_realms_FeedConversationRealmProxyInterface {
    Feed realmGet$feed();
    String realmGet$id();
    String realmGet$lastCommentWithName();
    boolean realmGet$readed();
    long realmGet$updatedUnixTime();
    void realmSet$feed(Feed value);
    void realmSet$id(String value);
    void realmSet$lastCommentWithName(String value);
    void realmSet$readed(boolean value);
    void realmSet$updatedUnixTime(long value);
}
