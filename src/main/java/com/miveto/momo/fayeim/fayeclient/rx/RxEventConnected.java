/*
 * Event marking that the Faye client has connected to the server; its only behaviour is a fixed
 * description string.
 */
package com.miveto.momo.fayeim.fayeclient.rx;

import com.miveto.momo.fayeim.fayeclient.FayeClient;

public class RxEventConnected extends RxEvent {
    public RxEventConnected(FayeClient client) {
        super(client);
    }

    @Override
    public String toString() {
        return "Faye client is connected to server";
    }
}
