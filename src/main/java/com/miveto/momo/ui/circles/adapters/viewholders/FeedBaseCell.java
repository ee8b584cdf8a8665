/*
 * Binds the shared parts of a feed row to a DiscoveredFeed: author, body text, like and comment
 * counts, and action buttons. Taps on these are forwarded to an ActionListener. The constructor
 * looks up every view once. assign must then be called for each feed shown; it stores the context
 * and feed and reinstalls all click listeners so they refer to that feed. Liking is toggled on the
 * feed object before the listener is told, and subclasses such as FeedAnyImageCell extend assign
 * with their own content.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import java.util.List;

public class FeedBaseCell {

    /**
     * Callbacks through which the row hands user actions to its owner; apart from updating the
     * like display, the cell carries out none of these actions itself.
     */
    public interface ActionListener {
        void tapAvatar(DiscoveredUser user);

        void tapLike(DiscoveredFeed feed, boolean like);

        void tapShare(DiscoveredFeed feed);

        void tapDel(DiscoveredFeed feed);

        void tapMoreCtrl(DiscoveredFeed feed);

        void tapImage(DiscoveredFeed feed, List<ImageView> imageViews, int location);

        void tapPlayAudio(String audioUrl);
    }


    protected TextView tvName;

    protected ImageView imgAvatar;

    protected TextView tvTime;

    protected View layoutMoreCtrl;

    protected TextView tvContent;


    protected TextView tvLoves;

    protected TextView tvComments;

    protected ImageView imgShareBtn;

    protected ImageView imgDelBtn;

    protected ImageView imgMsgBtn;

    protected ImageView imgLikeBtn;

    protected Context context;
    /**
     * The feed last passed to assign; the like listener changes the liked and likeCount fields of
     * this same object.
     */
    protected DiscoveredFeed feed;


    public FeedBaseCell(@NonNull View contentView) {
        tvName = (TextView) contentView.findViewById(R.id.tv_name);
        imgAvatar = (ImageView) contentView.findViewById(R.id.img_avatar);
        tvTime = (TextView) contentView.findViewById(R.id.tv_time);
        layoutMoreCtrl = contentView.findViewById(R.id.layout_more_ctrl);
        tvContent = (TextView) contentView.findViewById(R.id.tv_content);
        tvLoves = (TextView) contentView.findViewById(R.id.tv_loves);
        tvComments = (TextView) contentView.findViewById(R.id.tv_comments);
        imgShareBtn = (ImageView) contentView.findViewById(R.id.img_share_btn);
        imgMsgBtn = (ImageView) contentView.findViewById(R.id.img_msg_btn);
        imgLikeBtn = (ImageView) contentView.findViewById(R.id.img_like_btn);
        imgDelBtn = (ImageView) contentView.findViewById(R.id.img_del_btn);
    }

    public void assign(final Context context, final DiscoveredFeed feed, @NonNull final ActionListener actionListener) {
        this.context = context;
        this.feed = feed;

        final DiscoveredUser user = feed.creator;
        // With no creator, the name and avatar are left as they were, and taps on them do nothing.
        if (user != null) {
            tvName.setText(user.compositedName());
            String url = URLHelper.avatarURL(user.avatarURLString);
            Glide.with(context).load(url).apply(new RequestOptions().circleCrop()).into(imgAvatar);
        }


        // Both branches set visibility because a reused row may still carry the state of an
        // earlier feed.
        if (!TextUtils.isEmpty(feed.body)) {
            tvContent.setText(feed.body);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }

        tvLoves.setText(feed.likeCount + " 个赞");
        tvComments.setText(feed.commentCount + " 个评论");

        if (feed.liked) {
            setLikeState(true);
        } else {
            setLikeState(false);
        }

        // The row counts as the viewer's own when the creator's userID equals the ID stored in
        // UserSharedPreferencesUtil; then delete is shown in place of message. A missing creator
        // takes the other branch.
        if (user != null && user.userID.equals(UserSharedPreferencesUtil.getInstance().getUserID())) {
            imgDelBtn.setVisibility(View.VISIBLE);
            imgMsgBtn.setVisibility(View.GONE);
        } else {
            imgDelBtn.setVisibility(View.GONE);
            imgMsgBtn.setVisibility(View.VISIBLE);
        }

        // events
        imgAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (user != null) {
                    actionListener.tapAvatar(user);
                }
            }
        });

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {
                    actionListener.tapAvatar(user);
                }
            }
        });

        imgLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: liked false with likeCount 4 becomes liked true with likeCount 5, the
                // selected icon and the text "5 个赞". The listener receives the new state only
                // after the display has changed.
                boolean like = !feed.liked;
                setLikeState(like);
                if (like) {
                    ++feed.likeCount;
                } else {
                    --feed.likeCount;
                }
                feed.liked = like;
                tvLoves.setText(feed.likeCount + " 个赞");
                actionListener.tapLike(feed, like);
            }
        });

        imgShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapShare(feed);
            }
        });

        imgDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapDel(feed);
            }
        });

        layoutMoreCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapMoreCtrl(feed);
            }
        });


    }

    /**
     * Only swaps the heart icon; the count text and the feed's fields are left to the caller.
     */
    protected void setLikeState(boolean like) {
        if (like) {
            imgLikeBtn.setImageResource(R.drawable.icon_love_selected);
        } else {
            imgLikeBtn.setImageResource(R.drawable.icon_love);
        }
    }

}
