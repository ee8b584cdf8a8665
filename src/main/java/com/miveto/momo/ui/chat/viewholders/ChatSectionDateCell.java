/*
 * A plain holder for date separators. assign fills its one TextView with the time string AppUtil
 * builds from the message's creation Unix time.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.view.View;
import android.widget.TextView;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.realms.Message;

public class ChatSectionDateCell {

    private TextView tvTime;

    public ChatSectionDateCell(View view) {
        tvTime = (TextView) view.findViewById(R.id.tv_time);
    }

    public void assign(Message message) {
        // Uses the application context from MyApplication, since assign receives no context.
        tvTime.setText(AppUtil.getChatLogTime(MyApplication.getContext(), message.realmGet$createdUnixTime()));
    }

}
