/*
 * Singleton that keeps one FayeClient connection to an IM server, configured by init and opened by
 * tryStartConnect with an IM uid and token derived from the caller's ids. As the client's
 * listener, it subscribes the user's personal channel on connect, then syncs new messages through
 * MessagesAPI, moving the state to Fetching and then to Default or UnConnected. Incoming chat-type
 * JSON bodies go to ReceivedChatMessageHandler. sendChatMessage publishes only while connected.
 * init must come before tryStartConnect, since an empty server URL aborts the connect.
 */
package com.miveto.momo.fayeim.core;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatMessageReceiver;
import com.miveto.momo.fayeim.chat.ReceivedChatMessageHandler;
import com.miveto.momo.fayeim.fayeclient.FayeClient;
import com.miveto.momo.fayeim.fayeclient.FayeClientListener;
import com.miveto.momo.fayeim.fayeclient.MetaMessage;
import com.miveto.momo.fayeim.serverapis.MessagesAPI;
import com.miveto.momo.fayeim.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCore implements FayeClientListener {
    /**
     * Sent as "version" in the extension JSON and as "api_version" inside each published chat
     * message.
     */
    public static final String VERSION = "v1";
    public static final int VERSION_CODE = 101;

    /**
     * Message kind carried in the integer "type" field: rawValue writes it when sending, and parse
     * reads it back on receipt.
     */
    public enum DataType {
        Chat(1),
        ChatRoom(2);
        int value = 0;
        DataType(int value) { this.value = value; }
        public int rawValue() {
            return value;
        }
        /**
         * Any value other than 1 or 2 gives null; a missing "type" reads as 0 through optInt, so
         * such messages are dropped as unknown.
         */
        public static DataType parse(int val) {
            switch (val) {
                case 1: return Chat;
                case 2: return ChatRoom;
                default: return null;
            }
        }
    }

    public interface ConnectStateListener {
        void onStateChanged(ConnectState state);
    }

    /**
     * onSuccess gets the server's message id from the publish reply, or null when the reply has
     * none.
     */
    public interface Completion {
        void onSuccess(@Nullable String message);
        void onFailure();
    }

    /**
     * Default is both the starting state and the state after a connect or after a sync that ends
     * while still connected.
     */
    public enum ConnectState {
        Connecting,
        Default,
        UnConnected,
        Fetching,
    }

// Settings ================================

    public static final String TAG = "FayeIM";

    private FayeClient fayeClient;

    public String appID;
    public String imAccessToken;
    public String imUid;

    private String imServerURL;
    public String apiBaseURL;
    /**
     * Lets stop disconnect only once; onConnectStart and onConnectedServer clear it, so a later
     * stop reaches the current client.
     */
    private boolean isDisconnected = false;

// Singleton =============================

    private static IMCore instance;
    /**
     * Builds the instance on first use; after destroy, the next call makes a fresh one with no
     * init settings, listeners or receiver.
     */
    public static IMCore getInstance() {
        if (instance == null) {
            instance = new IMCore();
        }
        return instance;
    }

    private IMCore() {
    }

// Startup ===============================

    public void init(String appID, String fayeWs, String apiBase) {
        this.appID = appID;
        this.imServerURL = fayeWs;
        this.apiBaseURL = apiBase;
    }

    /**
     * Each call replaces any earlier client: the old one is stopped, the IM uid and token are
     * derived, and a new FayeClient is built and connected.
     */
    public void tryStartConnect(String momoUid, String momoToken) {
        this.stop();// 没有用 IF，而是 replace 的方式。所以需要先把之前的停了

        String uid = Utils.convertToIMUID(momoUid);
        String token = Utils.createIMAccessToken(momoUid, momoToken);

        this.imUid = uid;
        this.imAccessToken = token;

        // With no server URL, the uid and token are still saved, but fayeClient keeps whatever
        // earlier client it held, if any.
        if (TextUtils.isEmpty(this.imServerURL)) {
            LogUtil.d(TAG, "tryStartConnect, but imServerURL isEmpty, NO");
            return;
        }

        MetaMessage metaMsg = new MetaMessage();
        // extensionStr reads imAccessToken, so the token must be stored above before the meta
        // message is built.
        metaMsg.setAllExt(extensionStr());
        this.fayeClient = new FayeClient(this.imServerURL, metaMsg);

        try {
            LogUtil.d(TAG, "tryStartConnect");
            // The listener is set before connectServer so the connect callbacks reach this object.
            this.fayeClient.setListener(this);
            this.fayeClient.connectServer();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void autoReconnect() {
        if (this.fayeClient != null) {
            this.fayeClient.autoReconnect();
        }
    }

    public void stop() {
        // The flag is set first, so repeated calls do nothing until a connect callback clears it.
        if (this.isDisconnected) return;
        this.isDisconnected = true;

        // A client still connecting is stopped too, or it would connect and sync after the stop.
        if (this.fayeClient != null) {
            this.fayeClient.disconnectServer();
        }
    }

    /**
     * Stops the shared instance and drops it, so its listeners, receiver and settings go with it.
     */
    public static void destroy() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public boolean isConnected() {
        if (this.fayeClient == null) {
            return false;
        }
        return this.fayeClient.isConnectedServer();
    }

// Channel =============================

    private void subscribeMyPersonalChannel(FayeClient client) {
        // For imUid "42" this subscribes "/v1/users/42/messages".
        client.subscribeChannel(personalChannel(this.imUid));
    }

    /**
     * Gives {"version":"v1","access_token":<token>}; a null token leaves the key out, since
     * JSONObject.put with null removes it.
     */
    private String extensionStr() {
        JSONObject extension = new JSONObject();
        try {
            extension.put("version", VERSION);
            extension.put("access_token", this.imAccessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extension.toString();
    }

    private String personalChannel(String uid) {
        String channel = "/v1/users/" + uid + "/messages";
        return channel;
    }

    private String chatRoomChannel(String chatRoom) {
        String channel = "/v1/chatrooms/" + chatRoom + "/messages";
        return channel;
    }

// Send message ========================

    public void sendChatMessage(JSONObject msg, String filterUid, final Completion completion) {
        // The message goes out as {"api_version":"v1","type":1,"message":msg} on "/chat/messages".
        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("api_version", IMCore.VERSION);// api_version
            msgObj.put("type", IMCore.DataType.Chat.rawValue());// chat:1 chatroom:2
            msgObj.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.isConnected()) {
            this.fayeClient.publish("/chat/messages", msgObj.toString(), extensionStr(), new FayeClient.RequestCallback() {
                @Override public void onSuccess(String ext) {
                    LogUtil.d(TAG, "sendChatMessage onSuccess ext: " + ext);

                    // The id comes from ext's "message" object, e.g. {"message":{"mid":"m1"}}
                    // gives "m1"; unparsable ext or a missing object or "mid" leaves it null.
                    String messageID = null;
                    try {
                        JSONObject extj = new JSONObject(ext);
                        JSONObject messageJson = extj.optJSONObject("message");

                        if (messageJson != null) {
                            messageID = messageJson.optString("mid", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    completion.onSuccess(messageID);
                }
                @Override public void onFailure() {
                    LogUtil.e(TAG, "onFailure");
                    completion.onFailure();
                }
            });
        } else {
            LogUtil.d(TAG, "sendChatMessage, isConnected == false, use api");
            // Without a connection, nothing is sent and the completion fails at once.
            completion.onFailure();
        }
    }

// Handle New messages ===============

    public void syncNewMessages() {
        // Listeners see Fetching first; the callback below then picks the final state.
        this.setConnectState(ConnectState.Fetching);
        MessagesAPI.newMessages(new FurtherAction() {
            @Override
            public void execute() {
                // The connection may have dropped during the fetch, so the state is rechecked
                // rather than set to Default.
                if (isConnected()) {
                    setConnectState(ConnectState.Default);
                } else {
                    setConnectState(ConnectState.UnConnected);
                }
            }
        });
    }

// Chat Interface ======================

    public ChatMessageReceiver chatMessageReceiver = null;

    /**
     * Holds one receiver; each call replaces the previous one.
     */
    public void setChatMessageReceiver(ChatMessageReceiver receiver) {
        this.chatMessageReceiver = receiver;
    }

// FayeClientListener ==================

    @Override
    public void onConnectStart() {
        this.setConnectState(ConnectState.Connecting);
        this.isDisconnected = false;
    }

    @Override
    public void onConnectedServer(FayeClient client) {
        LogUtil.d(TAG, (client.toString() + " Connected"));
        this.isDisconnected = false;
        // Subscribing comes first, then Default is reported, then the sync starts and reports
        // Fetching next.
        this.subscribeMyPersonalChannel(client);
        this.setConnectState(ConnectState.Default);
        this.syncNewMessages();
    }

    @Override
    public void onDisconnectedServer(FayeClient client) {
        LogUtil.d(TAG, (client.toString() + " Disconnected"));
        // Only the state changes; fayeClient is kept, so autoReconnect can still use it.
        this.setConnectState(ConnectState.UnConnected);
    }

    @Override
    public void onReceivedMessage(FayeClient client, String msgString) {
        LogUtil.d(TAG, (client.toString() + " ReceivedMessage, Message: " + msgString));

        try {
            JSONObject message = new JSONObject(msgString);
            JSONObject messageBody = message.optJSONObject("message");
            // E.g. {"type":1,"message":{…}} parses as Chat, and its body goes to handleNewMessage
            // with true.
            int messageTypeInt = message.optInt("type");

            DataType type = DataType.parse(messageTypeInt);
            if (type == null) {
                LogUtil.e(TAG, "onReceivedMessage unknown type");
                return;
            }

            // ChatRoom (2) parses but has no case, so such messages are ignored without a log.
            switch (type) {
                case Chat: {
                    ReceivedChatMessageHandler.handleNewMessage(messageBody, true);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

// Connect State Observable ============

    private ConnectState connectState = ConnectState.Default;

    /**
     * A HashSet, so registering the same listener twice keeps one entry, though each add still
     * calls it with the current state.
     */
    private Set<ConnectStateListener> stateListeners = new HashSet<>();

    /**
     * Listeners are notified on every call, even when the state has not changed.
     */
    private void setConnectState(ConnectState state) {
        this.connectState = state;
        for (ConnectStateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    public void addConnectStateListener(ConnectStateListener listener) {
        this.stateListeners.add(listener);

        // The new listener hears the current state at once instead of waiting for the next change.
        listener.onStateChanged(this.connectState);
    }

    public void removeConnectStateListener(ConnectStateListener listener) {
        if (this.stateListeners.contains(listener)) {
            this.stateListeners.remove(listener);
        }
    }

}
