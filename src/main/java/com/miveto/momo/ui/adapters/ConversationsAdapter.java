package com.miveto.momo.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.widget.BadgeView;
import com.miveto.momo.ui.widget.MyTextView;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Rows come from Realm results. The given Realm is queried on every bind for the latest message
 * and unread count, so it has to stay open while the list is shown.
 */
public class ConversationsAdapter extends BaseAdapter
{
    private Context context;
    private RealmResults<Conversation> conversations = null;
    private LayoutInflater inflater;
    private Realm realm;


    public ConversationsAdapter(Context c, Realm r)
    {
        context = c;
        realm = r;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This only swaps the reference; the caller has to call notifyDataSetChanged.
     */
    public void setData(RealmResults<Conversation> data)
    {
        conversations = data;
    }

    @Override
    public int getCount()
    {
        // Before setData the list shows no rows.
        if (conversations == null)
        {
            return 0;
        }
        return conversations.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        if (conversations == null)
        {
            return null;
        }
        return conversations.get(arg0);
    }

    @Override
    public long getItemId(int arg0)
    {
        // The position is used as the id.
        return arg0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup arg2)
    {
        ViewHolder vh = null;
        if (v == null)
        {
            v = inflater.inflate(R.layout.item_conversation, arg2, false);

            vh = new ViewHolder();

            vh.img_avatar = (ImageView) v.findViewById(R.id.img_avatar);
            vh.tv_name = (TextView) v.findViewById(R.id.tv_name);
            vh.tv_content = (MyTextView) v.findViewById(R.id.tv_content);
            vh.tv_time = (TextView) v.findViewById(R.id.tv_time);

            vh.layout_main = (LinearLayout) v.findViewById(R.id.layout_main);

            // The badge is attached to layout_main once per inflated row. Its position, color and
            // text size are set only here. Binds only change its text and visibility.
            vh.badger = new BadgeView(context, vh.layout_main);
            vh.badger.setBadgePosition(4);
            vh.badger.setBadgeBackgroundColor(Color.parseColor("#FFFF3600"));
            vh.badger.setTextSize(12);

            v.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) v.getTag();

        }

        final Conversation c = conversations.get(pos);

        // stuckUnixTime above 0 gives the title background, otherwise the normal one. Both
        // branches set a color, so a recycled row never keeps the other one.
        if (c.realmGet$stuckUnixTime() > 0)
        {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.layout_title_bg));
        }
        else
        {
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.layout_bg));
        }


        final User withFriend = c.realmGet$withFriend();
        // Avatar, name and the tap to open the profile are set only when a friend is attached.
        if (withFriend != null)
        {
            String withFriendAvatarURLString = withFriend.realmGet$avatarURLString();
            String url = URLHelper.avatarURL(withFriendAvatarURLString);
            Glide.with(this.context).load(url).apply(new RequestOptions().dontAnimate().circleCrop()).into(vh.img_avatar);
            vh.tv_name.setText(withFriend.realmGet$nickname());

            vh.img_avatar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    context.startActivity(ProfileActivity.createIntent(context, withFriend.realmGet$userID()));
                }
            });
        }

        // 最近一条有效消息
        Message latestMessage = c.latestValidMessage(this.realm);
        // The text content is shown first and replaced by the media type's placeholder when that
        // is not null. With no valid message, the row shows a fixed text and the conversation's
        // updatedUnixTime.
        if (latestMessage != null)
        {
            // 设置内容
            vh.tv_content.setText(latestMessage.realmGet$textContent());

            Message.MessageMediaType mediaType = Message.MessageMediaType.valueOf(latestMessage.realmGet$mediaType());
            if (mediaType != null)
            {
                String mMediaTypePlaceholder = mediaType.placeholder();
                if (mMediaTypePlaceholder != null)
                {
                    vh.tv_content.setText(mMediaTypePlaceholder);
                }
            }

            // 设置时间
            vh.tv_time.setText(AppUtil.getChatLogTime(this.context, latestMessage.realmGet$createdUnixTime()));
        }
        else
            // 没有有效消息
        {
            // 设置内容
            vh.tv_content.setText("暂无消息");

            // 设置时间
            vh.tv_time.setText(AppUtil.getChatLogTime(this.context, c.realmGet$updatedUnixTime()));
        }

        // Counted on every bind. The badge is hidden at 0 so a recycled row does not keep an old
        // count.
        final long countOfUnreadMessagesInConversation = ConversationHelper.countOfUnreadMessagesInConversation(c, this.realm);
        if (countOfUnreadMessagesInConversation > 0)
        {
            vh.badger.setText("" + countOfUnreadMessagesInConversation);
            vh.badger.show();
        }
        else
        {
            vh.badger.hide();
        }

        return v;
    }

    private class ViewHolder
    {
        private View view_black;
        private LinearLayout layout_main;
        private ImageView img_avatar;
        private TextView tv_name;
        private MyTextView tv_content;
        private TextView tv_time;
        private BadgeView badger;
    }
}
