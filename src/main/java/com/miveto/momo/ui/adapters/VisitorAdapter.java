/*
 * Binds Visitor records to rows inflated from item_visitor, caching the avatar, name and time
 * views in a ViewHolder stored in the row's tag. Each row shows the nested DiscoveredUser's
 * circle-cropped avatar and nickname, plus the visit's update time formatted by
 * AppUtil.getChatLogTime.
 */
package com.miveto.momo.ui.adapters;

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
import com.miveto.momo.models.Visitor;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

public class VisitorAdapter extends BaseArrayAdapter<Visitor> {

    public VisitorAdapter(Context ctx, List<Visitor> visitors) {
        super(ctx, visitors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Visitor visitor = getItem(position);
        ViewHolder viewHolder = null;
        // Inflation and view lookup happen only when no recycled row is passed in; a reused row
        // gets its holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_visitor, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // With no nested user, the avatar and name are cleared.
        DiscoveredUser user = visitor.visitor;
        if (user != null) {
            String url = URLHelper.avatarURL(user.avatarURLString);
            Glide.with(mCtx).load(url)
                    .apply(new RequestOptions().circleCrop())
                    .into(viewHolder.img_avatar);
            viewHolder.tv_name.setText(user.nickname);
        } else {
            // Clearing the Glide target cancels any load still pending for a recycled row and
            // removes the image it showed.
            Glide.with(mCtx).clear(viewHolder.img_avatar);
            viewHolder.tv_name.setText("");
        }

        // The time comes from the Visitor itself, not the nested user, so it is set even when the
        // user is missing.
        viewHolder.tvTime.setText(AppUtil.getChatLogTime(mCtx, visitor.updatedUnixTime));

        return convertView;
    }

    private class ViewHolder {
        private ImageView img_avatar;
        private TextView tv_name, tvTime;
    }
}
