/*
 * A view holder that adds nothing to ChatBaseCell beyond its constructor.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.view.View;

public class ChatLeftTextURLCell extends ChatBaseCell {
    public ChatLeftTextURLCell(View itemView) {
        super(itemView);
    }
}
