/*
 * Part of the stub backend that stands in for the app's IM server: chat messages published over
 * Faye (through FayeServer, whose Handler this is) and the /v2 IM API (sync of undelivered messages,
 * conversations' last messages, a conversation's messages, mark read, clear). Also the chat calls on
 * the main API: conversation settings (delete, stick), bot chatting and the anti-spam checks.
 *
 * IM ids are "momo@<uid>"; the IM token is "momo@<uid>__*<access token>". A message's state is
 * 2 sent, 3 received (acked by the receiver or handed out by /v2/message/sync), 4 read.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

class IM implements FayeServer.Handler {
    static final String PREFIX = "momo@";

    static class Msg {
        long mid, time;
        String sendId, recvId;
        int type, state = 2;
        JSONObject content;
        boolean deleted;
    }

    private final StubServer s;
    /** oldest first */
    private final List<Msg> msgs = new ArrayList<>();
    /** "<im uid>|<other im id>" -> messages up to this mid are cleared for that user */
    private final Map<String, Long> cleared = new HashMap<>();
    /** uid -> "private/<uid>" -> stuck at (conversation settings) */
    private final Map<String, Map<String, Long>> stuck = new HashMap<>();
    private long nextMid = 1;

    IM(StubServer s) {
        this.s = s;
    }

    void routes() {
        s.route("GET", "/v2/message/sync", r -> {
            String me = imMe(r);
            List<Object> results = new ArrayList<>();
            for (Msg m : msgs) {
                if (m.type == 1 && m.recvId.equals(me) && m.state < 3 && visible(m, me)) {
                    m.state = 3;
                    results.add(obj("type", 1, "message", json(m)));
                }
            }
            return obj("results", new org.json.JSONArray(results));
        });
        s.route("GET", "/v2/conversations_last_messages", r -> {
            String me = imMe(r);
            long max = r.lng("max_mid", Long.MAX_VALUE);
            Map<String, Msg> last = new LinkedHashMap<>();
            for (int i = msgs.size() - 1; i >= 0; i--) {
                Msg m = msgs.get(i);
                if (m.type != 1 || !visible(m, me)) continue;
                String other = m.sendId.equals(me) ? m.recvId : m.sendId;
                if (!last.containsKey(other)) last.put(other, m);
            }
            List<Msg> page = new ArrayList<>();
            for (Msg m : last.values()) if (m.mid < max && page.size() < PAGE) page.add(m);
            return obj("page_size", PAGE, "current_count", page.size(), "results", array(page, this::json));
        });
        s.route("GET", "/v2/conversation/*/*/messages", r -> {
            String me = imMe(r);
            long max = r.lng("max_mid", Long.MAX_VALUE);
            List<Msg> page = new ArrayList<>();
            for (int i = msgs.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                Msg m = msgs.get(i);
                if (m.mid < max && between(m, me, r.arg(0), r.arg(1))) page.add(m);
            }
            return obj("results", array(page, this::json));
        });
        s.route("DELETE", "/v2/conversation/*/*/messages", r -> {
            clear(imMe(r), r.arg(1));
            return obj();
        });
        s.route("POST", "/v2/conversation/*/*/batch_mark_as_read", r -> {
            String me = imMe(r);
            mark(r.arg(1), me, r.lng("last_mid", 0), 4);
            return obj();
        });

        s.route("DELETE", "/v1/users/*/conversation/*/*", r -> {
            Users.User me = s.users.mine(r);
            settings(me).remove(r.arg(1) + "/" + r.arg(2));
            clear(PREFIX + me.id, PREFIX + r.arg(2));
            return null;
        });
        s.route("PUT", "/v1/users/*/conversation/*/*", r -> {
            Users.User me = s.users.mine(r);
            boolean on = r.str("stick").equals("true") || r.str("stick").equals("1");
            settings(me).put(r.arg(1) + "/" + r.arg(2), on ? now() : 0L);
            return null;
        });
        s.route("GET", "/v1/users/*/conversations_settings", r -> {
            JSONObject page = page(new ArrayList<>(settings(s.users.mine(r)).entrySet()), r, e -> {
                String[] key = e.getKey().split("/", 2);
                return obj("recipient_type", key[0], "recipient_id", key[1], "stuck_at", e.getValue());
            });
            return put(put(page, "page_size", PAGE), "current_count", page.optJSONArray("results").length());
        });
        s.route("POST", "/v1/bot/chatting", r -> {
            r.me();
            return null;
        });
        // the anti-spam checks find nothing: the text passes (confirm false lets the app send it)
        s.route("POST", "/v1/anti/check", r -> obj("confirm", false));
        s.route("POST", "/v1/anti/chat", r -> obj("confirm", false, "ethnic", r.me().info.optString("ethnic", "normal")));
        s.route("POST", "/v1/anti/report", r -> {
            s.users.records.add(obj("kind", "anti_report", "user_id", r.me().id, "text", r.str("text"),
                    "module", r.str("module"), "at", now()));
            return null;
        });
    }

    // ---- auth ---------------------------------------------------------------------------------

    /** the user of an IM token "momo@<uid>__*<access token>", or null */
    Users.User imUser(String imToken) {
        if (imToken == null || !imToken.contains("__*")) return null;
        String imUid = imToken.substring(0, imToken.indexOf("__*"));
        Users.User u = s.users.byToken(imToken.substring(imToken.indexOf("__*") + 3));
        return u != null && imUid.equals(PREFIX + u.id) ? u : null;
    }

    private static String imMe(Req r) {
        if (r.viewer == null) throw error(401, 401, "invalid IM token");
        return PREFIX + r.viewer.id;
    }

    @Override
    public String authenticate(JSONObject ext) {
        synchronized (s) {
            Users.User u = imUser(ext.optString("access_token", null));
            return u == null ? null : PREFIX + u.id;
        }
    }

    @Override
    public boolean maySubscribe(String imUid, String channel) {
        return channel.equals(channelOf(imUid));
    }

    /**
     * A publish to /chat/messages: {"api_version":"v1","type":1,"message":{message_type, recv_id,
     * content, type}}. A message (1) is stored, delivered to the receiver's channel and answered
     * with its mid; instant (2) and state (3) messages are passed to the other side, a state also
     * updates the stored messages; a deletion (4) marks the sender's message deleted.
     */
    @Override
    public JSONObject publish(String imUid, String channel, JSONObject data, JSONObject ext) {
        synchronized (s) {
            JSONObject m = data == null ? null : data.optJSONObject("message");
            Users.User sender = s.users.byId(imUid.substring(PREFIX.length()));
            if (!"/chat/messages".equals(channel) || m == null || data.optInt("type") != 1 || sender == null) return null;
            String recvId = m.optString("recv_id");
            int type = m.optInt("type", 1);
            JSONObject content = m.optJSONObject("content");
            Users.User receiver = recvId.startsWith(PREFIX) ? s.users.byId(recvId.substring(PREFIX.length())) : null;
            if (content == null || (type == 1 && (receiver == null || receiver.system))) return null;
            switch (m.optInt("message_type")) {
                case 1: {
                    if (receiver != null && receiver.blocked.containsKey(sender.id)) return null;
                    Msg msg = new Msg();
                    msg.mid = nextMid++;
                    msg.time = now();
                    msg.sendId = imUid;
                    msg.recvId = recvId;
                    msg.type = type;
                    msg.content = content;
                    msgs.add(msg);
                    if (type == 1) s.faye.deliver(channelOf(recvId), obj("type", 1, "message", json(msg)));
                    return obj("message", obj("mid", String.valueOf(msg.mid)));
                }
                case 2:
                    forward(imUid, recvId, 2, content);
                    return obj();
                case 3:
                    mark(recvId, imUid, content.optLong("last_mid", 0), content.optInt("state"));
                    forward(imUid, recvId, 3, content);
                    return obj();
                case 4:
                    for (Msg msg : msgs) {
                        if (String.valueOf(msg.mid).equals(content.optString("mid")) && msg.sendId.equals(imUid)) msg.deleted = true;
                    }
                    forward(imUid, recvId, 4, content);
                    return obj();
                default:
                    return null;
            }
        }
    }

    // ---- messages -------------------------------------------------------------------------------

    private void forward(String from, String to, int messageType, JSONObject content) {
        s.faye.deliver(channelOf(to), obj("type", 1, "message",
                obj("message_type", messageType, "send_id", from, "recv_id", to, "content", content, "type", 1, "time", now())));
    }

    private static String channelOf(String imUid) {
        return "/v1/users/" + imUid + "/messages";
    }

    /** the messages `from` sent to `to` up to lastMid reach the state (3 received, 4 read) */
    private void mark(String from, String to, long lastMid, int state) {
        if (state < 3 || state > 4) return;
        for (Msg m : msgs) {
            if (m.sendId.equals(from) && m.recvId.equals(to) && m.mid <= lastMid && m.state < state) m.state = state;
        }
    }

    /** the key of cleared */
    private static String pair(String me, String other) {
        return me + "|" + other;
    }

    private void clear(String me, String other) {
        cleared.put(pair(me, other), nextMid - 1);
    }

    /** a message of the user's, not cleared by them */
    private boolean visible(Msg m, String me) {
        if (!m.sendId.equals(me) && !m.recvId.equals(me)) return false;
        String other = m.sendId.equals(me) ? m.recvId : m.sendId;
        return m.mid > cleared.getOrDefault(pair(me, other), 0L);
    }

    /** a message of the conversation with `other` (private: one-to-one; group: sent to the group) */
    private boolean between(Msg m, String me, String kind, String other) {
        if (kind.equals("group")) return m.type == 2 && m.recvId.equals(other) && m.mid > cleared.getOrDefault(pair(me, other), 0L);
        return m.type == 1 && visible(m, me) && (m.sendId.equals(other) || m.recvId.equals(other));
    }

    private Map<String, Long> settings(Users.User u) {
        return stuck.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
    }

    /** a ChatMessage as ChatMessage.parse and ReceivedChatMessageHandler read it */
    private JSONObject json(Msg m) {
        return obj("mid", String.valueOf(m.mid), "send_id", m.sendId, "recv_id", m.recvId, "content", m.content,
                "type", m.type, "state", m.state, "deleted", m.deleted, "time", m.time, "message_type", 1);
    }
}
