/*
 * Exposes the IM client as static methods, each forwarding its arguments unchanged to the single
 * IMCore instance from IMCore.getInstance(), so callers never hold the core object themselves.
 * Connection control, the chat message receiver, connect-state listeners and message syncing all
 * live in that one shared instance.
 */
package com.miveto.momo.fayeim;

import com.miveto.momo.fayeim.chat.ChatMessageReceiver;
import com.miveto.momo.fayeim.core.IMCore;

public class FayeIM {

    public static void init(String appID, String imServerURL, String apiBaseURL) {
        IMCore.getInstance().init(appID, imServerURL, apiBaseURL);
    }

    public static void setChatMessageReceiver(ChatMessageReceiver receiver) {
        IMCore.getInstance().setChatMessageReceiver(receiver);
    }

    public static void tryStartConnect(String userID, String token) {
        IMCore.getInstance().tryStartConnect(userID, token);
    }

    public static void autoReconnect() {
        IMCore.getInstance().autoReconnect();
    }

    public static void stop() {
        IMCore.getInstance().stop();
    }

    /**
     * Unlike the other methods, this calls the static IMCore.destroy() rather than a method on the
     * instance.
     */
    public static void destroy() {
        IMCore.destroy();
    }

    public static boolean isConnected() {
        return IMCore.getInstance().isConnected();
    }

    public static void addConnectStateListener(IMCore.ConnectStateListener listener) {
        IMCore.getInstance().addConnectStateListener(listener);
    }


    public static void removeConnectStateListener(IMCore.ConnectStateListener listener) {
        IMCore.getInstance().removeConnectStateListener(listener);
    }

    public static void syncNewMessages() {
        IMCore.getInstance().syncNewMessages();
    }
}
