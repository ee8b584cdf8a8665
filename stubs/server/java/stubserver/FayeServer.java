/*
 * Part of the stub backend: stands in for the app's IM server (a Faye/Bayeux endpoint) at
 * ws://<host>:<port>/faye. It speaks the server side of Bayeux over WebSocket (handshake, connect,
 * subscribe, unsubscribe, disconnect, publish) and leaves authentication, channel rights and what a
 * publish does to its Handler.
 */
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FayeServer {
    public interface Handler {
        /** the handshake's ext (e.g. {"version":"v1","access_token":"momo@<uid>__*<token>"}): the IM uid it authenticates ("momo@<uid>"), or null to refuse */
        String authenticate(JSONObject ext);
        /** may this IM uid subscribe to the channel (the server allows only its own /v1/users/<imUid>/messages) */
        boolean maySubscribe(String imUid, String channel);
        /** a publish from imUid to channel with its data (the JSON object the client sent as data) and ext; returns the reply's ext object, or null to answer unsuccessful */
        JSONObject publish(String imUid, String channel, JSONObject data, JSONObject ext);
    }

    static final String PATH = "/faye";
    /** how long a /meta/connect is held before it is answered */
    static final long CONNECT_TIMEOUT = 30000;

    private static class Client {
        final String id;
        final String imUid;
        volatile WebSocket conn;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        volatile String heldConnectId;

        Client(String id, String imUid, WebSocket conn) {
            this.id = id;
            this.imUid = imUid;
            this.conn = conn;
        }
    }

    private final Handler handler;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "faye-connect");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final WebSocketServer server;

    public FayeServer(InetSocketAddress address, Handler handler) {
        this.handler = handler;
        this.server = new WebSocketServer(address) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
                if (!hs.getResourceDescriptor().startsWith(PATH)) conn.close(1008, "no such path");
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                clients.values().removeIf(c -> c.conn == conn);
            }
            @Override public void onMessage(WebSocket conn, String text) {
                FayeServer.this.onMessage(conn, text);
            }
            @Override public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    startError = ex;
                    started.countDown();
                }
            }
            @Override public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
    }

    /** returns when listening */
    public void start() {
        server.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (startError != null) throw new IllegalStateException("Faye server did not start", startError);
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        timer.shutdownNow();
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** sends data to every client subscribed to channel */
    public void deliver(String channel, JSONObject data) {
        String text;
        try {
            text = new JSONArray().put(new JSONObject().put("channel", channel).put("data", data)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        for (Client c : clients.values()) {
            if (c.channels.contains(channel) && c.conn.isOpen()) c.conn.send(text);
        }
    }

    private void onMessage(WebSocket conn, String text) {
        JSONArray replies = new JSONArray();
        try {
            JSONArray messages = text.trim().startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject reply = answer(conn, messages.getJSONObject(i));
                if (reply != null) replies.put(reply);
            }
        } catch (JSONException e) {
            return; // not Bayeux: ignored
        }
        if (replies.length() > 0 && conn.isOpen()) conn.send(replies.toString());
    }

    /** the reply to one message, or null while a /meta/connect is held */
    private JSONObject answer(WebSocket conn, JSONObject msg) throws JSONException {
        String channel = msg.optString("channel");
        JSONObject reply = new JSONObject().put("channel", channel);
        if (msg.has("id")) reply.put("id", msg.get("id"));

        if (channel.equals("/meta/handshake")) {
            JSONObject ext = msg.optJSONObject("ext");
            String imUid = ext == null ? null : handler.authenticate(ext);
            // Only websocket is offered, where a Faye server also lists polling transports such as
            // long-polling and callback-polling.
            reply.put("version", "1.0").put("supportedConnectionTypes", new JSONArray().put("websocket"));
            if (imUid == null) {
                return reply.put("successful", false).put("error", "401::Authentication failed")
                        .put("advice", new JSONObject().put("reconnect", "none"));
            }
            Client client = new Client(UUID.randomUUID().toString().replace("-", ""), imUid, conn);
            clients.put(client.id, client);
            return reply.put("successful", true).put("clientId", client.id).put("advice", advice());
        }

        String clientId = msg.optString("clientId");
        Client client = clients.get(clientId);
        if (client == null) {
            return reply.put("successful", false).put("error", "401:" + clientId + ":Unknown client")
                    .put("advice", new JSONObject().put("reconnect", "handshake").put("interval", 0));
        }
        client.conn = conn;
        reply.put("clientId", clientId);

        switch (channel) {
            case "/meta/connect": {
                String id = msg.optString("id");
                client.heldConnectId = id;
                timer.schedule(() -> answerConnect(client, id), CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
                return null;
            }
            case "/meta/subscribe": {
                String subscription = msg.optString("subscription");
                reply.put("subscription", subscription);
                if (!handler.maySubscribe(client.imUid, subscription)) {
                    return reply.put("successful", false).put("error", "403:" + subscription + ":Forbidden channel");
                }
                client.channels.add(subscription);
                return reply.put("successful", true);
            }
            case "/meta/unsubscribe": {
                String subscription = msg.optString("subscription");
                client.channels.remove(subscription);
                return reply.put("subscription", subscription).put("successful", true);
            }
            case "/meta/disconnect": {
                clients.remove(clientId);
                return reply.put("successful", true);
            }
            default: {
                JSONObject ext = channel.startsWith("/meta/") ? null
                        : handler.publish(client.imUid, channel, msg.optJSONObject("data"), msg.optJSONObject("ext"));
                if (ext == null) {
                    return reply.put("successful", false).put("error", "405:" + channel + ":Publish refused");
                }
                return reply.put("successful", true).put("ext", ext);
            }
        }
    }

    private void answerConnect(Client client, String id) {
        if (!id.equals(client.heldConnectId) || clients.get(client.id) != client || !client.conn.isOpen()) return;
        client.heldConnectId = null;
        try {
            JSONObject reply = new JSONObject().put("channel", "/meta/connect").put("id", id)
                    .put("clientId", client.id).put("successful", true).put("advice", advice());
            client.conn.send(new JSONArray().put(reply).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject advice() throws JSONException {
        return new JSONObject().put("reconnect", "retry").put("interval", 0).put("timeout", CONNECT_TIMEOUT);
    }
}
