/*
 * Produces the JSON bodies for the four Bayeux meta channels. Each public builder first calls
 * message() for the fields they share: channel, id, clientId when given, and the ext from allExt.
 * It then adds the fields its own channel needs. handshake passes no clientId, because in Bayeux
 * the client receives that id in the handshake reply.
 */
package com.miveto.momo.fayeim.fayeclient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Bayeux meta messages (/meta/handshake, connect, subscribe, disconnect) that a
 * FayeClient sends. Every one of them carries the ext set by setAllExt.
 */
public class MetaMessage {
    public static final String HANDSHAKE = "/meta/handshake";
    public static final String CONNECT = "/meta/connect";
    public static final String SUBSCRIBE = "/meta/subscribe";
    public static final String DISCONNECT = "/meta/disconnect";

    /**
     * Kept as raw JSON text and parsed again for every message, so each message gets its own ext
     * object; null leaves out the ext key.
     */
    private String allExt;

    /**
     * @param ext JSON object text, e.g. {"version":"v1","access_token":"..."}
     */
    public void setAllExt(String ext) {
        this.allExt = ext;
    }

    JSONObject handshake(String id) throws JSONException {
        JSONObject msg = message(HANDSHAKE, id, null);
        // Declares Bayeux protocol 1.0 and offers websocket as the only connection type.
        msg.put("version", "1.0");
        msg.put("supportedConnectionTypes", new JSONArray().put("websocket"));
        return msg;
    }

    JSONObject connect(String id, String clientId) throws JSONException {
        JSONObject msg = message(CONNECT, id, clientId);
        msg.put("connectionType", "websocket");
        return msg;
    }

    JSONObject subscribe(String id, String clientId, String channel) throws JSONException {
        JSONObject msg = message(SUBSCRIBE, id, clientId);
        msg.put("subscription", channel);
        return msg;
    }

    JSONObject disconnect(String id, String clientId) throws JSONException {
        return message(DISCONNECT, id, clientId);
    }

    private JSONObject message(String channel, String id, String clientId) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("channel", channel);
        msg.put("id", id);
        // Only handshake passes null here, so only its message lacks a clientId key.
        if (clientId != null) {
            msg.put("clientId", clientId);
        }
        if (allExt != null) {
            // Text that is not a JSON object makes this throw JSONException, so every builder
            // would then fail.
            msg.put("ext", new JSONObject(allExt));
        }
        return msg;
    }
}
