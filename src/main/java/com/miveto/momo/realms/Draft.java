/*
 * Saved unsent text and toolbar state, starting empty in the Default state.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;

public class Draft extends RealmObject {
    public int messageToolbarState;
    public String text;

    public Draft() {
        messageToolbarState = Conversation.MessageToolbarState.Default.rawValue();
        text = "";
    }
}
