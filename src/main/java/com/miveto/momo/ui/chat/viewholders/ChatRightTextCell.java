/*
 * Renders an outgoing plain text message. It sets the base state, caps the bubble's text width and
 * shows the message's text content.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.realms.Message;
import com.miveto.momo.utils.ScreenUtil;

public class ChatRightTextCell extends ChatRightBaseCell {
    protected TextView tvTextContent;

    public ChatRightTextCell(@NonNull View itemView) {
        super(itemView);
        tvTextContent = (TextView) itemView.findViewById(R.id.tv_content);
    }

    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);
        // Reserves 140 dp of the screen width for avatar, margins and state icon. Example: 1080 px
        // wide at a density where 140 dp is 420 px leaves 660 px for text.
        int maxWidth = ScreenUtil.screenWidthPixels(context) - ScreenUtil.dip2px(context, 140);
        tvTextContent.setMaxWidth(maxWidth);
        tvTextContent.setText(message.realmGet$textContent());
    }
}
