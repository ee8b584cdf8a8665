/*
 * Session state (socket, clientId, subscribed channels) is guarded by the instance's monitor.
 * Socket callbacks and delayed tasks check that they still belong to the current socket before
 * acting. connectServer opens a socket, onOpen sends the handshake, and the handshake reply stores
 * clientId, resubscribes, and starts the connect loop. After that, each connect reply schedules
 * the next request. publish records a callback under the message id; a reply, the timeout or
 * connectionLost completes it. Every way a session ends goes through connectionLost.
 */
package com.miveto.momo.fayeim.fayeclient;

import android.os.Handler;
import android.os.Looper;

import com.miveto.momo.core.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bayeux (Faye) client over one WebSocket: handshake with the MetaMessage's ext, then a
 * /meta/connect loop paced by the server's advice, subscriptions and publishes.
 * The listener and every RequestCallback are called on the main thread.
 */
public class FayeClient {
    private static final String TAG = "FayeIM_" + FayeClient.class.getSimpleName();
    // a publish whose reply has not come by then fails
    private static final long REQUEST_TIMEOUT = 30 * 1000;

    /**
     * onSuccess receives the reply's ext as JSON text, or null when the reply had none. onFailure
     * covers a refusal, an unsent message, a timeout or a lost session. finishRequest guarantees
     * at most one call per publish.
     */
    public interface RequestCallback {
        void onSuccess(String ext);
        void onFailure();
    }

    private final String serverUrl;
    private final MetaMessage metaMessage;
    /**
     * A client of its own, not the shared OkHttpClientInstance.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FayeClientListener listener;

    // the current socket, null when there is none; events of older sockets are ignored
    private WebSocket webSocket;
    /**
     * Set by a successful handshake reply and put into every later connect, subscribe and publish;
     * null outside a session.
     */
    private String clientId;
    /**
     * volatile so isConnectedServer can read it without the lock. It is true from a successful
     * handshake until connectionLost or re-handshake advice.
     */
    private volatile boolean connectedServer = false;
    /**
     * Milliseconds to wait after a connect reply before sending the next connect. It stays 0 until
     * the server's advice gives an interval, and keeps the last value when a later advice omits
     * it.
     */
    private long connectInterval = 0;
    // subscribed again after every handshake
    private final Set<String> channels = new LinkedHashSet<>();
    /**
     * All message ids of this client share one counter; only replies to publishes are matched back
     * by id.
     */
    private final AtomicInteger messageId = new AtomicInteger();
    /**
     * Concurrent because timeout tasks call finishRequest on the main thread without holding the
     * lock.
     */
    private final Map<String, RequestCallback> requests = new ConcurrentHashMap<>();

    public FayeClient(String serverUrl, MetaMessage metaMessage) {
        this.serverUrl = serverUrl;
        this.metaMessage = metaMessage;
    }

    public void setListener(FayeClientListener listener) {
        this.listener = listener;
    }

    public boolean isConnectedServer() {
        return connectedServer;
    }

    /**
     * Closing the old socket first makes its late events fail the current-socket check. The
     * connect-start event is posted before the new socket opens.
     */
    public synchronized void connectServer() {
        closeSocket();
        Request request = new Request.Builder().url(serverUrl).build();
        LogUtil.d(TAG, "connectServer " + serverUrl);
        notifyConnectStart();
        webSocket = okHttpClient.newWebSocket(request, new SocketListener());
    }

    /**
     * Connects again unless connected or a connection is under way.
     */
    public synchronized void autoReconnect() {
        // A socket without a session means a handshake is still under way.
        if (!connectedServer && webSocket == null) {
            connectServer();
        }
    }

    public synchronized void disconnectServer() {
        // A disconnect is only sent when a session exists. OkHttp transmits it before the close
        // frame that connectionLost then starts.
        if (webSocket != null && clientId != null) {
            try {
                send(metaMessage.disconnect(nextId(), clientId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        connectionLost();
    }

    public synchronized void subscribeChannel(String channel) {
        // A channel already held sends nothing again. While not connected, the channel is only
        // remembered and gets subscribed after the next handshake.
        if (channels.add(channel) && connectedServer) {
            sendSubscribe(channel);
        }
    }

    /**
     * @param data JSON object text, sent as the message's data
     * @param ext  JSON object text, sent as the message's ext
     */
    public synchronized void publish(String channel, String data, String ext, RequestCallback callback) {
        final String id = nextId();
        // Registered before any sending, so every outcome below, including a JSON error, ends in
        // finishRequest.
        requests.put(id, callback);
        boolean sent = false;
        try {
            JSONObject msg = new JSONObject();
            msg.put("channel", channel);
            msg.put("clientId", clientId);
            msg.put("id", id);
            // data must be JSON object text; anything else throws, the message is not sent and the
            // publish fails at once.
            msg.put("data", new JSONObject(data));
            if (ext != null) {
                msg.put("ext", new JSONObject(ext));
            }
            // Nothing is sent outside a session; send also returns false when there is no socket
            // or OkHttp refuses the message.
            sent = connectedServer && send(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (sent) {
            // Fails the request unless a reply came first. finishRequest removes the id, so
            // whichever of the reply and the timeout comes second finds nothing.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRequest(id, false, null);
                }
            }, REQUEST_TIMEOUT);
        } else {
            LogUtil.e(TAG, "publish to " + channel + " not sent");
            finishRequest(id, false, null);
        }
    }

// Socket ==============================

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (FayeClient.this) {
                if (ws != webSocket) return;
                try {
                    // A new socket's first message is always the handshake.
                    send(metaMessage.handshake(nextId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (FayeClient.this) {
                if (ws != webSocket) return;
                try {
                    // The server may send a single object or an array batch; a single object is
                    // wrapped. A bad entry stops the rest of the batch.
                    JSONArray messages = text.trim().startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
                    for (int i = 0; i < messages.length(); i++) {
                        handleMessage(messages.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "not a Bayeux message: " + text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the server's close with the normal code 1000, so onClosed follows.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            socketEnded(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            LogUtil.e(TAG, "socket failure: " + t);
            socketEnded(ws);
        }

        private void socketEnded(WebSocket ws) {
            synchronized (FayeClient.this) {
                if (ws != webSocket) return;
                // Cleared before connectionLost, so closeSocket does not close the socket again
                // and autoReconnect can start a new one.
                webSocket = null;
                connectionLost();
            }
        }
    }

    private void handleMessage(JSONObject msg) throws JSONException {
        String channel = msg.optString("channel");
        // A missing successful flag reads as false.
        boolean successful = msg.optBoolean("successful");
        switch (channel) {
            case MetaMessage.HANDSHAKE: {
                if (!successful) {
                    LogUtil.e(TAG, "handshake refused: " + msg.optString("error"));
                    connectionLost();
                    break;
                }
                // A successful reply without clientId throws, which drops the rest of the batch.
                clientId = msg.getString("clientId");
                readAdvice(msg);
                connectedServer = true;
                // Subscriptions belong to a clientId, so every remembered channel is subscribed
                // again under the new one.
                for (String c : channels) {
                    sendSubscribe(c);
                }
                // Starts the connect loop; each connect reply schedules the next connect.
                send(metaMessage.connect(nextId(), clientId));
                notifyConnected();
                break;
            }
            case MetaMessage.CONNECT: {
                readAdvice(msg);
                JSONObject advice = msg.optJSONObject("advice");
                // With no advice this is "retry". "handshake" drops the session and handshakes
                // again on the same socket without a disconnect event; "none" ends the session;
                // anything else sends the next connect after connectInterval.
                String reconnect = advice == null ? "retry" : advice.optString("reconnect", "retry");
                if ("handshake".equals(reconnect)) {
                    clientId = null;
                    connectedServer = false;
                    send(metaMessage.handshake(nextId()));
                } else if ("none".equals(reconnect)) {
                    connectionLost();
                } else {
                    scheduleConnect();
                }
                break;
            }
            case MetaMessage.SUBSCRIBE: {
                if (!successful) {
                    LogUtil.e(TAG, "subscribe " + msg.optString("subscription") + " failed: " + msg.optString("error"));
                }
                break;
            }
            case MetaMessage.DISCONNECT:
                break;
            default: {
                // Publish replies carry successful; a missing id becomes "", which matches no
                // request. Pushed data is passed on only for a channel this client holds.
                if (msg.has("successful")) {
                    JSONObject ext = msg.optJSONObject("ext");
                    finishRequest(msg.optString("id"), successful, ext == null ? null : ext.toString());
                } else if (msg.has("data") && channels.contains(channel)) {
                    notifyReceived(msg.get("data").toString());
                }
            }
        }
    }

    private void readAdvice(JSONObject msg) {
        JSONObject advice = msg.optJSONObject("advice");
        if (advice != null) {
            connectInterval = advice.optLong("interval", connectInterval);
        }
    }

    private void scheduleConnect() {
        // Captured so a delayed connect is dropped if the socket was replaced or the session ended
        // in the meantime.
        final WebSocket ws = webSocket;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (FayeClient.this) {
                    if (ws != webSocket || clientId == null) return;
                    try {
                        send(metaMessage.connect(nextId(), clientId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, connectInterval);
    }

    private void sendSubscribe(String channel) {
        try {
            send(metaMessage.subscribe(nextId(), clientId, channel));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean send(JSONObject msg) {
        // Every message goes out as a one-element array.
        return webSocket != null && webSocket.send(new JSONArray().put(msg).toString());
    }

    private String nextId() {
        // Ids start at "1".
        return String.valueOf(messageId.incrementAndGet());
    }

    private void closeSocket() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    /**
     * Ends the session: the socket is closed, pending publishes fail and the listener hears of the
     * disconnection.
     */
    private void connectionLost() {
        closeSocket();
        clientId = null;
        connectedServer = false;
        // Loops over a copy of the ids, since finishRequest removes entries as it goes.
        for (String id : new ArrayList<>(requests.keySet())) {
            finishRequest(id, false, null);
        }
        notifyDisconnected();
    }

// Main thread calls ===================

    private void finishRequest(String id, final boolean success, final String ext) {
        // Removing before posting means a second completion for the same id finds nothing.
        final RequestCallback callback = requests.remove(id);
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(ext);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    private void notifyConnectStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, so one set after posting still hears
                // the event.
                if (listener != null) listener.onConnectStart();
            }
        });
    }

    private void notifyConnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConnectedServer(FayeClient.this);
            }
        });
    }

    private void notifyDisconnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDisconnectedServer(FayeClient.this);
            }
        });
    }

    private void notifyReceived(final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onReceivedMessage(FayeClient.this, data);
            }
        });
    }
}
