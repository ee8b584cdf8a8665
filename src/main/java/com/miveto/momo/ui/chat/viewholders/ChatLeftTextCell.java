/*
 * Binds an incoming text message: the base class sets the sender, and the text bubble's width is
 * capped at the screen width less 140 dp before the text is set.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.realms.Message;
import com.miveto.momo.utils.ScreenUtil;

public class ChatLeftTextCell extends ChatBaseCell {

    protected TextView tvTextContent;

    public ChatLeftTextCell(@NonNull View itemView) {
        super(itemView);
        tvTextContent = (TextView) itemView.findViewById(R.id.tv_content);
    }
    
    public void assign(Context context, @NonNull Message message, ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        int screenWidth = ScreenUtil.screenWidthPixels(context);
        // For example, a 1080 px wide screen at density 3 loses 420 px, leaving a cap of 660 px.
        int contentMaxWidth = screenWidth - ScreenUtil.dip2px(context, 140);
        tvTextContent.setMaxWidth(contentMaxWidth);
        tvTextContent.setText(message.realmGet$textContent());
    }
}
