package com.miveto.momo.ui.circles.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.FeedConversation;
import com.miveto.momo.realms.ImageAttachment;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.widget.MyTextView;

import java.util.List;

/**
 * Rows for feed conversations: the title is the feed body and the thumbnail is the feed's first
 * image.
 */
public class FeedConversationAdapter extends BaseArrayAdapter<FeedConversation> {

    public FeedConversationAdapter(Context context, List<FeedConversation> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        FeedConversation conversation = getItem(position);
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_conversation_feed, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
            viewHolder.img_red_point = (ImageView) convertView.findViewById(R.id.img_red_point);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_name.setText(conversation.feed.body);

        // The red point shows only while the conversation is unread.
        if (!conversation.readed) {
            viewHolder.img_red_point.setVisibility(View.VISIBLE);
        } else {
            viewHolder.img_red_point.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty covers both null and the empty string, so either shows the fixed
        // placeholder text.
        if (!TextUtils.isEmpty(conversation.lastCommentWithName)) {
            viewHolder.tv_content.setText(conversation.lastCommentWithName);
        } else {
            viewHolder.tv_content.setText("暂无消息");
        }

        // Both branches set an image, so a recycled row never keeps the previous row's thumbnail.
        // A feed without images gets the messenger icon.
        if (conversation.feed.imageAttachments.size() > 0) {
            String imageUrl = conversation.feed.imageAttachments.first().URLString;
            String thumbUrl = URLHelper.imageURL(imageUrl, URLHelper.ImageSize.ThumbSmall);
            Glide.with(mCtx).load(thumbUrl).into(viewHolder.img_avatar);
        } else {
            viewHolder.img_avatar.setImageResource(R.drawable.icon_messenger);
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView img_avatar;
        private TextView tv_name;
        private MyTextView tv_content;
        private TextView tv_time;
        private ImageView img_red_point;
        private RelativeLayout layout_main;
    }
}
