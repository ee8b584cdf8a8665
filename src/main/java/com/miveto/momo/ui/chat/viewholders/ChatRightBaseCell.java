/*
 * Shared base for outgoing message cells. It passes the sender to ChatBaseCell and shows the
 * failure icon only for messages whose send state is Failed. Tapping that icon hands the whole
 * message to the listener's tapFailed. Subclasses call this assign first, then fill their own
 * content.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;
import com.miveto.momo.realms.Message;

public abstract class ChatRightBaseCell extends ChatBaseCell {

    protected ImageView imgState;

    ChatRightBaseCell(@NonNull View itemView) {
        super(itemView);
        imgState = (ImageView) itemView.findViewById(R.id.img_state);
    }

    protected void assign(Context context, @NonNull final Message message, @NonNull final ActionListener actionListener) {
        // Calls the parent's assign overload that takes the message's fromFriend rather than the
        // message.
        super.assign(context, message.realmGet$fromFriend(), actionListener);

        Message.MessageSendState state = Message.MessageSendState.valueOf(message.realmGet$sendState());
        switch (state) {
            case Failed:
                imgState.setVisibility(View.VISIBLE);
                break;

            default:
                // INVISIBLE rather than GONE keeps the icon's space, so bubbles line up whether a
                // send failed or not.
                imgState.setVisibility(View.INVISIBLE);
                break;
        }

        imgState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapFailed(message);
            }
        });
    }
}
