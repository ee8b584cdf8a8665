/*
 * Callback with no arguments; IMCore hands one to MessagesAPI.newMessages to set its state.
 */
package com.miveto.momo.fayeim.core;

public interface FurtherAction {
    void execute();
}
