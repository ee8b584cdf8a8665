/*
 * Base for the chat row holders: the constructor finds the shared name and avatar views, and
 * assign binds the sender's name, a circle-cropped avatar and an avatar tap. Subclasses call
 * super.assign first and then bind their own content. Taps in any cell are reported through
 * ActionListener to whoever owns the list.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageQuote;
import com.miveto.momo.realms.User;

public abstract class ChatBaseCell {
    protected Context context;
    protected ImageView imgAvatar;
    protected User user;
    protected TextView tvName;

    ChatBaseCell(@NonNull View itemView) {
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        imgAvatar = (ImageView) itemView.findViewById(R.id.img_avatar);
    }

    /**
     * With a null user nothing is set, so the name, avatar image and click listener are left as
     * they were before this call.
     */
    protected void assign(Context context, final User user, @NonNull final ActionListener actionListener) {
        this.context = context;
        this.user = user;
        if (user != null) {
            tvName.setText(user.chatCellCompositedName());
            String avatarURLString = URLHelper.avatarURL(user.realmGet$avatarURLString());
            Glide.with(context).load(avatarURLString).apply(new RequestOptions().circleCrop()).into(imgAvatar);
            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.tapAvatar(user);
                }
            });
        }
    }

    /**
     * GONE, unlike INVISIBLE, also frees the space the name took in the row.
     */
    public void showName(boolean show) {
        if (show) {
            tvName.setVisibility(View.VISIBLE);
        } else {
            tvName.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the list owner; cells call these methods on taps and hold no playback,
     * navigation or retry logic themselves.
     */
    public interface ActionListener {
        void tapImage(Message message, ImageView imageView);
        void tapFailed(Message message);
        void tapQuote(MessageQuote messageQuote);
        void tapPlayAudio(String path);
        void tapAvatar(User user);
    }
}
