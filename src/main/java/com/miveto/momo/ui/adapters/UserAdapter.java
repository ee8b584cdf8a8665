/*
 * Binds a list of DiscoveredUser records to rows inflated from item_user, reusing recycled rows
 * through a ViewHolder kept in each row's tag. For each position it loads a circle-cropped avatar
 * with Glide and fills in the name, last sign-in time, age, hometown, attractiveness and
 * introduction. Every field is written on every call, so a recycled row never keeps the previous
 * user's data.
 */
package com.miveto.momo.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

public class UserAdapter extends BaseArrayAdapter<DiscoveredUser> {

    /**
     * The base class's List constructor copies the users into its own list, so later changes to
     * the caller's list are not seen.
     */
    public UserAdapter(Context ctx, List<DiscoveredUser> users) {
        super(ctx, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscoveredUser user = getItem(position);
        ViewHolder viewHolder = null;
        // A null convertView means no row is available for reuse, so the row is inflated and its
        // child views are looked up once and cached in the tag; otherwise the cached holder is
        // read back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_user, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvAge = (TextView) convertView.findViewById(R.id.tv_age);
            viewHolder.tvHometown = (TextView) convertView.findViewById(R.id.tv_hometown);
            viewHolder.tvAttractiveness = (TextView) convertView.findViewById(R.id.tv_attractiveness);
            viewHolder.tvIntro = (TextView) convertView.findViewById(R.id.tv_intro);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Glide cancels any earlier load on a reused ImageView, so the previous user's avatar is
        // not left in place.
        String url = URLHelper.avatarURL(user.avatarURLString);
        Glide.with(mCtx).load(url)
                .apply(new RequestOptions().circleCrop())
                .into(viewHolder.imgAvatar);

        viewHolder.tvName.setText(user.nickname);
        if (user.lastSignInUnixTime != null) {
            viewHolder.tvTime.setText(AppUtil.getChatLogTime(mCtx, user.lastSignInUnixTime));
        } else {
            viewHolder.tvTime.setText("");
        }

        // A question mark stands in for the number when there is no birthday or getAge gives an
        // empty string.
        String age = "";
        if (user.birthday != null) {
            age = AppUtil.getAge(user.birthday);
        }
        if (!TextUtils.isEmpty(age)) {
            viewHolder.tvAge.setText(age + " 岁");
        } else {
            viewHolder.tvAge.setText("? 岁");
        }

        // An empty hometown is hidden with GONE, and a non-empty one is made VISIBLE again,
        // because a recycled row may have hidden it.
        if (!TextUtils.isEmpty(user.hometown())) {
            viewHolder.tvHometown.setText(user.hometown());
            viewHolder.tvHometown.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvHometown.setVisibility(View.GONE);
        }

        if (user.attractiveness != null) {
            viewHolder.tvAttractiveness.setText(user.attractiveness + " 魅力值");
        } else {
            viewHolder.tvAttractiveness.setText("");
        }

        viewHolder.tvIntro.setText(user.introduction);

        return convertView;
    }

    private class ViewHolder {
        private ImageView imgAvatar;
        private TextView tvName, tvTime;
        private TextView tvAge, tvHometown, tvAttractiveness, tvIntro;
    }
}
