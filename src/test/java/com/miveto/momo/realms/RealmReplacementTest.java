/*
 * Exercises UserHelper and ConversationHelper against a Realm that is opened on a fresh, randomly
 * named store before each test and closed after it. One test caches two JSON payloads for the same
 * uid and checks that they merge into a single user row, reachable both by ID and by username. The
 * other test builds two conversations with mixed messages in one transaction. It then checks
 * filtering, sort order and unread counting, and that the query result updates after a later
 * commit.
 */
package com.miveto.momo.realms;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The realms/ helpers storing and querying through the in-memory Realm replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealmReplacementTest {

    private Realm realm;

    @Before
    public void openRealm() {
        Realm.init(RuntimeEnvironment.getApplication());
        // Stores live as long as the JVM, so each test takes a file name of its own.
        realm = Realm.getInstance(new RealmConfiguration.Builder().name(UUID.randomUUID() + "_db.realm").build());
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    @Test
    public void aCachedUserIsFoundAgainAndALaterPartialPayloadMergesIntoTheSameRow() throws Exception {
        UserHelper.cache(new JSONObject("{\"uid\":\"42\",\"nickname\":\"Ann\","
                + "\"personality_tags\":[{\"id\":\"t1\",\"name\":\"calm\"}]}"), realm, true);
        // The second payload lacks nickname and tags, so keeping them shows that it merges into
        // the row made by the first payload rather than replacing it.
        UserHelper.cache(new JSONObject("{\"uid\":\"42\",\"username\":\"ann1\"}"), realm, true);

        User user = UserHelper.userWithUserID("42", realm);
        assertEquals("Ann", user.realmGet$nickname());
        assertEquals("ann1", user.realmGet$username());
        assertEquals("calm", user.realmGet$personalityTags().get(0).realmGet$name());
        assertEquals(1, realm.where(User.class).count());
        // assertSame holds only if both lookups answer the very same object, not merely equal
        // ones.
        assertSame(user, UserHelper.userWithUsername("ann1", realm));
    }

    @Test
    public void aConversationsMessagesFollowTheLinkLeaveOutHiddenOnesSortByTimeAndStayLive() throws Exception {
        realm.beginTransaction();
        // Called with false here, inside the transaction the test opened, where the other test
        // passes true with no transaction open.
        User friend = UserHelper.cache(new JSONObject("{\"uid\":\"7\"}"), realm, false);
        User me = new User();
        me.realmSet$userID("1");
        me.realmSet$friendState(User.UserFriendState.Me.rawValue());
        // copyToRealm answers the managed copy; reassigning it makes the messages below link to
        // the stored user.
        me = realm.copyToRealm(me);
        Conversation chat = conversation("user7", friend);
        Conversation other = conversation("user8", friend);
        // Traced: of the user7 messages, those at 30, 10 and 5 stay, the one at 20 is hidden and
        // dropped, and the one at 1 belongs to user8; the unread ones from the friend are 30 and
        // 20.
        message(chat, friend, 30, false, false);
        message(chat, friend, 10, true, false);
        message(chat, friend, 20, false, true);
        message(chat, me, 5, false, false);
        message(other, friend, 1, false, false);
        realm.commitTransaction();

        RealmResults<Message> messages = ConversationHelper.messagesOfConversation(chat, realm);
        assertEquals(Arrays.asList(5L, 10L, 30L), times(messages));
        // Unread ones from the friend, hidden or not; my own never count.
        assertEquals(2, ConversationHelper.countOfUnreadMessagesInConversation(chat, realm));

        realm.beginTransaction();
        message(chat, friend, 40, false, false);
        realm.commitTransaction();
        // The same results object now includes 40 without being queried again.
        assertEquals(Arrays.asList(5L, 10L, 30L, 40L), times(messages));
    }

    private Conversation conversation(String ID, User withFriend) {
        Conversation conversation = new Conversation();
        conversation.ID = ID;
        conversation.withFriend = withFriend;
        return realm.copyToRealm(conversation);
    }

    private void message(Conversation conversation, User from, long time, boolean readed, boolean hidden) {
        Message message = new Message();
        // IDs such as "user7-30" stay unique because no conversation gets two messages with the
        // same time.
        message.realmSet$messageID(conversation.ID + "-" + time);
        message.realmSet$createdUnixTime(time);
        message.realmSet$readed(readed);
        message.realmSet$hidden(hidden);
        message.realmSet$fromFriend(from);
        message.realmSet$conversation(conversation);
        realm.copyToRealm(message);
    }

    private static List<Long> times(List<Message> messages) {
        List<Long> times = new ArrayList<>();
        for (Message message : messages) {
            times.add(message.realmGet$createdUnixTime());
        }
        return times;
    }
}
