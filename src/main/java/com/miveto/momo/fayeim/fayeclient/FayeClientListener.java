/*
 * IMCore implements these to track connection state, subscribe on connect and route incoming
 * message strings.
 */
package com.miveto.momo.fayeim.fayeclient;

public interface FayeClientListener {
    void onConnectStart();
    void onConnectedServer(FayeClient fayeClient);
    void onDisconnectedServer(FayeClient fayeClient);
    void onReceivedMessage(FayeClient fayeClient, String message);
}
