/*
 * A plain holder that extends nothing. It finds one TextView once and shows the message's text
 * content in it on each assign.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.view.View;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.realms.Message;

public class ChatSafetyTipsCell {

    private TextView tvTips;

    public ChatSafetyTipsCell(View view) {
        tvTips = (TextView) view.findViewById(R.id.tv_tips);
    }

    public void assign(Message message) {
        tvTips.setText(message.realmGet$textContent());
    }

}
