/*
 * Runs FayeIM against a local FayeServer whose handler decides which tokens, subscriptions and
 * publishes to accept, and records what it saw. Each test connects through FayeIM.tryStartConnect
 * and waits with waitFor, which idles the main looper. It then checks the published payloads, the
 * delivered messages and the recorded connect states. setUp starts the server on a free port and
 * points the IM REST base at a closed port, so the offline sync after connecting ends at once.
 * tearDown destroys the session and then stops the server.
 */
package com.miveto.momo.fayeim;

import android.app.Application;
import android.os.Looper;

import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.chat.ChatMessageReceiver;
import com.miveto.momo.fayeim.core.IMCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FayeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IM session (IMCore on FayeClient) against the stub backend's Faye server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FayeIMSessionTest {
    private FayeServer server;
    /**
     * These lists are synchronized because the handler fills them while the test thread reads
     * them.
     */
    private final List<String> authenticated = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> published = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<ChatMessage> received = new ArrayList<>();
    // the offline sync reports its end on OkHttp's thread
    private final List<IMCore.ConnectState> states = Collections.synchronizedList(new ArrayList<IMCore.ConnectState>());

    /**
     * Only the token "momo@42__*good" is accepted, as user "momo@42". Connecting with uid "42" and
     * token "good" produces exactly that text.
     */
    private final FayeServer.Handler handler = new FayeServer.Handler() {
        @Override public String authenticate(JSONObject ext) {
            String token = ext.optString("access_token");
            authenticated.add(token);
            return token.equals("momo@42__*good") ? "momo@42" : null;
        }
        // A client may subscribe only to its own messages channel, /v1/users/<imUid>/messages.
        @Override public boolean maySubscribe(String imUid, String channel) {
            return channel.equals("/v1/users/" + imUid + "/messages");
        }
        // Every publish is recorded. It is refused with null when the ext version is not "v1" or
        // the recipient is momo@13. Otherwise it is answered with mid "m" plus the publish count,
        // so the first publish gets "m1".
        @Override public JSONObject publish(String imUid, String channel, JSONObject data, JSONObject ext) {
            published.add(data);
            if (!"v1".equals(ext.optString("version")) || data.optJSONObject("message").optString("recv_id").equals("momo@13")) {
                return null;
            }
            try {
                return new JSONObject().put("message", new JSONObject().put("mid", "m" + published.size()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };

    @Before
    public void setUp() {
        // Port 0 lets the system pick a free port, which is read back later with getPort.
        server = new FayeServer(new InetSocketAddress("127.0.0.1", 0), handler);
        server.start();

        // the IM REST base points at a closed port: the offline sync fails at once
        FayeIM.init("momo", "ws://127.0.0.1:" + server.getPort() + "/faye", "http://127.0.0.1:9");
        FayeIM.setChatMessageReceiver(new ChatMessageReceiver() {
            @Override public void newMessage(ChatMessage chatMessage) { received.add(chatMessage); }
            @Override public void oldMessages(List<ChatMessage> chatMessages) { }
            @Override public void messagesMarkAsRead(String mid, String otherUserID, ChatMessage.RecipientType type) { }
            @Override public void instantState(ChatKit.InstantState instantState, String otherUserID) { }
            @Override public void messageDeleted(String mid) { }
        });
        FayeIM.addConnectStateListener(new IMCore.ConnectStateListener() {
            @Override public void onStateChanged(IMCore.ConnectState state) { states.add(state); }
        });
    }

    @After
    public void tearDown() {
        FayeIM.destroy();
        server.stop();
    }

    @Test
    public void connectsSendsReceivesAndStops() throws Exception {
        connect();

        // a publish to /chat/messages: the reply's ext message.mid reaches the completion
        final List<String> mids = new ArrayList<>();
        // Recipient "7" goes out as recv_id "momo@7", with type 1 and the text inside
        // message.content.
        ChatKit.sendPrivateMessage(new JSONObject().put("text", "hi"), "7", new IMCore.Completion() {
            @Override public void onSuccess(String mid) { mids.add(mid); }
            @Override public void onFailure() { mids.add("failed"); }
        });
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !mids.isEmpty(); }
        });
        assertEquals("m1", mids.get(0));
        JSONObject sent = published.get(0);
        assertEquals(1, sent.getInt("type"));
        assertEquals("momo@7", sent.getJSONObject("message").getString("recv_id"));
        assertEquals("hi", sent.getJSONObject("message").getJSONObject("content").getString("text"));

        // a delivery on the personal channel reaches the receiver and is acked as received
        JSONObject message = new JSONObject().put("message_type", 1).put("mid", "m9").put("send_id", "momo@7")
                .put("recv_id", "momo@42").put("content", new JSONObject().put("text", "yo")).put("type", 1);
        server.deliver("/v1/users/momo@42/messages", new JSONObject().put("type", 1).put("message", message));
        // The wait needs both the receiver call and a second publish. That second publish is the
        // ack: its last_mid names the delivered mid and its recv_id names the sender.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !received.isEmpty() && published.size() == 2; }
        });
        assertEquals("m9", received.get(0).mid);
        JSONObject ack = published.get(1).getJSONObject("message");
        assertEquals(ChatKit.MessageType.State.rawValue(), ack.getInt("message_type"));
        assertEquals("momo@7", ack.getString("recv_id"));
        assertEquals("m9", ack.getJSONObject("content").getString("last_mid"));

        FayeIM.stop();
        // Idling lets the state change caused by stop reach the listener before the last state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FayeIM.isConnected());
        // The last recorded state, not just any earlier one, must be UnConnected after stop.
        assertEquals(IMCore.ConnectState.UnConnected, states.get(states.size() - 1));
    }

    @Test
    public void autoReconnectRestoresTheSessionAfterTheServerDrops() throws Exception {
        connect();
        int port = server.getPort();
        // Stopping the server drops the connection, and the wait requires the last reported state
        // to become UnConnected.
        server.stop();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return states.get(states.size() - 1) == IMCore.ConnectState.UnConnected; }
        });
        assertFalse(FayeIM.isConnected());

        // The new server takes the old port because the client's socket URL was fixed at init.
        server = new FayeServer(new InetSocketAddress("127.0.0.1", port), handler);
        server.start();
        FayeIM.autoReconnect();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return FayeIM.isConnected(); }
        });
        final List<String> mids = new ArrayList<>();
        // A send and a delivery after reconnecting show that both the handshake and the channel
        // subscription were restored.
        ChatKit.sendPrivateMessage(new JSONObject().put("text", "again"), "7", new IMCore.Completion() {
            @Override public void onSuccess(String mid) { mids.add(mid); }
            @Override public void onFailure() { mids.add("failed"); }
        });
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !mids.isEmpty(); }
        });
        server.deliver("/v1/users/momo@42/messages", new JSONObject().put("type", 1).put("message",
                new JSONObject().put("message_type", 1).put("mid", "m5").put("send_id", "momo@7")
                        .put("recv_id", "momo@42").put("content", new JSONObject().put("text", "back")).put("type", 1)));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !received.isEmpty(); }
        });
        // received is a fresh list for this test, so its first entry is this delivery.
        assertEquals("m5", received.get(0).mid);
    }

    @Test
    public void refusedPublishFailsTheCompletion() throws Exception {
        connect();
        final List<String> results = new ArrayList<>();
        // Recipient "13" becomes momo@13, which the handler refuses, so the completion gets
        // onFailure.
        ChatKit.sendPrivateMessage(new JSONObject().put("text", "hi"), "13", new IMCore.Completion() {
            @Override public void onSuccess(String mid) { results.add("success"); }
            @Override public void onFailure() { results.add("failed"); }
        });
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !results.isEmpty(); }
        });
        assertEquals("failed", results.get(0));
    }

    @Test
    public void refusedHandshakeIsNotConnected() throws Exception {
        // Token "bad" yields "momo@42__*bad", which authenticate rejects. Connecting is reported,
        // but Fetching never is.
        FayeIM.tryStartConnect("42", "bad");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return states.get(states.size() - 1) == IMCore.ConnectState.UnConnected; }
        });
        // Exactly one authentication attempt was made, carrying that text.
        assertEquals(Collections.singletonList("momo@42__*bad"), authenticated);
        assertTrue(states.contains(IMCore.ConnectState.Connecting));
        assertFalse(states.contains(IMCore.ConnectState.Fetching));
        assertFalse(FayeIM.isConnected());
    }

    /** connects with an accepted token and waits until the offline sync that follows has ended */
    private void connect() throws Exception {
        // Waiting until Fetching has been reported and Default is the last state means the offline
        // sync has begun and ended, not just that the socket is up.
        FayeIM.tryStartConnect("42", "good");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return FayeIM.isConnected() && states.contains(IMCore.ConnectState.Fetching)
                        && states.get(states.size() - 1) == IMCore.ConnectState.Default;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. The condition is checked before the deadline, so a
        // condition met just in time still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks posted to the main looper, which the listeners and
            // receivers fill these conditions through.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
