/*
 * Binds each DiscoveredUser to a card row showing avatar, name, age, hometown and introduction,
 * plus a like button and a message button. getView inflates or reuses a row through a ViewHolder
 * and sets fresh click listeners for the current user. The like button flips the icon at once,
 * then calls UserLikesAPI. If the call fails, the icon is put back. If it succeeds, the item's
 * liked flag and the cached Realm user's friend state are updated and a contacts-changed broadcast
 * is sent. The message button opens ChatActivity only after the login check and then the
 * mobile-binding check both pass.
 */
package com.miveto.momo.ui.people.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserLikesAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.chat.ChatActivity;

import io.realm.Realm;

import java.util.List;

/**
 * Uses mInflater and mCtx inherited from BaseArrayAdapter. mCtx must be an Activity, because the
 * like callbacks cast it to post work to the UI thread.
 */
public class PeopleCardBtnAdapter extends BaseArrayAdapter<DiscoveredUser> {

    public PeopleCardBtnAdapter(Context context, List<DiscoveredUser> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DiscoveredUser user = getItem(position);
        final ViewHolder holder;

        // A new row is inflated only when none is recycled, and its holder is stored as the tag.
        // Reused rows then skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nearby_item_people_btn, parent, false);

            holder = new ViewHolder();
            holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
            holder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
            holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
            holder.layout_msg = (LinearLayout) convertView.findViewById(R.id.layout_msg);
            holder.layout_like = (LinearLayout) convertView.findViewById(R.id.layout_like);
            holder.img_like = (ImageView) convertView.findViewById(R.id.img_like);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Glide replaces any earlier load bound to this ImageView, so a recycled row does not keep
        // the previous user's avatar.
        String avatarUrl=URLHelper.avatarURL(user.avatarURLString, URLHelper.AvatarSize.Big);
        Glide.with(mCtx).load(avatarUrl)
                .apply(new RequestOptions() .circleCrop() )
                .into(holder.img_avatar);

        holder.tv_name.setText(user.nickname);
        // When birthday is null the age text is cleared, so a recycled row does not show the last
        // user's age.
        if (user.birthday != null) {
            holder.tv_age.setText(AppUtil.getAge(user.birthday) + "岁");
        } else {
            holder.tv_age.setText("");
        }

        holder.tv_city.setText(user.hometown());
        holder.tv_intro.setText(user.introduction);

        // liked is a nullable Boolean, and null counts as not liked. Both branches set the icon so
        // a reused row matches the current item.
        if (user.liked != null && user.liked) {
            holder.img_like.setImageResource(R.drawable.home_liked_ic);
        } else {
            holder.img_like.setImageResource(R.drawable.home_like_ic);
        }

        // Listeners are replaced on every bind so they capture this position's user and holder,
        // not those of the row's earlier item.
        holder.layout_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like(user, holder.img_like);
            }
        });

        holder.layout_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each check returns false to stop the click. Login is checked before mobile
                // binding.
                if (!AppUtil.checkLogin(mCtx)) {
                    return;
                }

                if (!AppUtil.checkOrBindMobile(mCtx)) {
                    return;
                }

                ChatActivity.startChat(mCtx, user);
            }
        });

        return convertView;
    }

    private void like(final DiscoveredUser user, final ImageView likeImage) {
        // The request goes the opposite way from the stored state, so a null or false liked sends
        // a like. The icon is switched before the request is sent.
        boolean like = user.liked == null || !user.liked;

        if (like) {
            likeImage.setImageResource(R.drawable.home_liked_ic);
        } else {
            likeImage.setImageResource(R.drawable.home_like_ic);
        }
        final boolean doLike = like;

        // Both callbacks move to the UI thread through the Activity before touching views or
        // Realm. They return early when mCtx is null.
        UserLikesAPI.like(user.userID, like, new ResultCallback<Boolean>() {
            @Override
            public void onFailure(final RequestError e) {
                if (mCtx == null){
                    return;
                }
                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mCtx,"操作失败", Toast.LENGTH_SHORT).show();
                        // Reverts the optimistic icon: a failed unlike shows the liked icon again,
                        // and a failed like shows the plain icon.
                        if (!doLike) {
                            likeImage.setImageResource(R.drawable.home_liked_ic);
                        } else {
                            likeImage.setImageResource(R.drawable.home_like_ic);
                        }
                    }
                });
            }

            @Override
            public void onCompletion(Boolean result) {
                if (mCtx == null){
                    return;
                }
                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // liked is written only on success. Until then, getView and like() still
                        // read the old value.
                        user.liked = doLike;

                        // Liking sets the cached user's friend state to Normal, and unliking sets
                        // it to Stranger, inside one transaction. If there is no local record,
                        // nothing is written. The instance is closed afterwards either way.
                        Realm realm = Realm.getDefaultInstance();
                        if (realm == null){
                            return;
                        }
                        User localuser = UserHelper.userWithUserID(user.userID, realm);
                        if (localuser != null) {
                            realm.beginTransaction();
                            if (doLike) {
                                localuser.realmSet$friendState(User.UserFriendState.Normal.rawValue());
                            } else {
                                localuser.realmSet$friendState(User.UserFriendState.Stranger.rawValue());
                            }
                            realm.commitTransaction();
                        }
                        realm.close();

                        // Sent on every successful toggle, whether or not a local user record was
                        // found.
                        mCtx.sendBroadcast(new Intent("android.intent.action.BROADCAST_CONTACTS_CHANGED"));
                    }
                });
            }
        });
    }

    /**
     * Caches the child views of one inflated row. It lives in the row's tag.
     */
    private class ViewHolder {
        private ImageView img_avatar;
        private TextView tv_name;
        private TextView tv_age;
        private TextView tv_city;
        private TextView tv_intro;

        private LinearLayout layout_msg;
        private LinearLayout layout_like;
        private ImageView img_like;
    }

}
