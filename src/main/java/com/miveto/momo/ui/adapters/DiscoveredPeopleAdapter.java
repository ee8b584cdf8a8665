/*
 * Shows discovered users as avatar-only cells. Each call to getView reuses or inflates a row, then
 * loads the user's big-size avatar through Glide. No crop is applied, unlike the circle crop in
 * the other user adapters.
 */
package com.miveto.momo.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

public class DiscoveredPeopleAdapter extends BaseArrayAdapter<DiscoveredUser>
{
    public DiscoveredPeopleAdapter(Context c, List<DiscoveredUser> data)
    {
        super(c, data);
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent)
    {
        // Set on both branches below, so it is never null when used.
        ViewHolder vh = null;
        final DiscoveredUser du = this.getItem(pos);

        if (v == null)
        {
            v = this.mInflater.inflate(R.layout.discover_people_item_simple, null);

            vh = new ViewHolder();
            vh.imgAvatar = (ImageView) v.findViewById(R.id.img_avatar);

            v.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) v.getTag();
        }

        // 设置头像
        String avatarURLString = du.avatarURLString;
        // Asks URLHelper for the Big avatar variant, where the other user adapters use its default
        // one-argument form.
        String url = URLHelper.avatarURL(avatarURLString, URLHelper.AvatarSize.Big);
        Glide.with(this.mCtx).load(url).into(vh.imgAvatar);
        return v;
    }

    private class ViewHolder
    {
        ImageView imgAvatar;
    }
}
