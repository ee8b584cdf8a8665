/*
 * Binds feed comments into rows that show the author's round avatar, name, time, text and an
 * optional reply-to label. Each bind gets a recycled row's holder, fills it from the comment, and
 * sets new click listeners on the avatar and the name that open the author's profile.
 */
package com.miveto.momo.ui.circles.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.circles.models.FeedComment;

import java.util.List;

public class CommentAdapter extends BaseArrayAdapter<FeedComment> {

    public CommentAdapter(Context ctx, List<FeedComment> items) {
        super(ctx, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FeedComment item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.feed_comment_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.tvReply = (TextView) convertView.findViewById(R.id.tv_reply);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Held final so the click listeners below capture this row's author; when it is null, the
        // avatar and name are left as they are and taps do nothing.
        final DiscoveredUser creator = item.creator;
        if (creator != null) {

            String imgUrl = URLHelper.avatarURL(creator.avatarURLString);

            Glide.with(mCtx)
                    .load(imgUrl)
                    .apply(new RequestOptions().circleCrop())
                    .into(viewHolder.imgAvatar);


            viewHolder.tvName.setText(creator.nickname);
        }

        viewHolder.tvContent.setText(item.textContent);
        viewHolder.tvTime.setText(AppUtil.getChatLogTime(mCtx, item.createdUnixTime));

        // The reply label shows only when the comment answers another user, and it is reset to
        // GONE otherwise, because a recycled row may still show the label from an earlier comment.
        if (item.replyUser != null) {

            viewHolder.tvReply.setText("回复: " + item.replyUser.nickname);
            viewHolder.tvReply.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tvReply.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind instead of being set once in the holder, so a
        // reused row never opens the profile from the comment it showed before.
        viewHolder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (creator != null) {
                    mCtx.startActivity(ProfileActivity.createIntent(mCtx, creator.userID));
                }
            }
        });

        // The name opens the same profile as the avatar, which gives a second tap target.
        viewHolder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (creator != null) {
                    mCtx.startActivity(ProfileActivity.createIntent(mCtx, creator.userID));
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private ImageView imgAvatar;
        private TextView tvName;
        private TextView tvTime;
        private TextView tvContent;
        private TextView tvReply;
    }
}
