/*
 * Abstract base for client events that keeps the FayeClient given at construction and makes each
 * subclass supply its own description.
 */
package com.miveto.momo.fayeim.fayeclient.rx;

import com.miveto.momo.fayeim.fayeclient.FayeClient;

public abstract class RxEvent {
    private final FayeClient mClient;

    public RxEvent(FayeClient client) {
        mClient = client;
    }

    @Override
    public abstract String toString();
}
