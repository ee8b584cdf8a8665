/*
 * Binds DiscoveredUser items to the same compact row layout used for contacts, showing a
 * circle-cropped avatar and the nickname. Views are created once per recycled row and cached in a
 * ViewHolder stored as the row's tag.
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
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

public class SimpleUserAdapter extends BaseArrayAdapter<DiscoveredUser>
{
    public SimpleUserAdapter(Context context, List<DiscoveredUser> objects)
    {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        final DiscoveredUser user = this.getItem(position);

        ViewHolder holder;
        if (convertView == null)
        {
            // With the parent passed and attachToRoot false, the row gets proper layout params
            // while the list does the attaching.
            convertView = this.mInflater.inflate(R.layout.item_simple_user_small, parent, false);
            holder = new ViewHolder();
            holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);

            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }


        // Reads the plain avatarURLString field and uses URLHelper's default size.
        String url = URLHelper.avatarURL(user.avatarURLString);
        // Glide cancels the earlier request on this ImageView, so recycled rows do not show a
        // stale avatar.
        Glide.with(this.mCtx).load(url).apply(new RequestOptions().circleCrop()).into(holder.img_avatar);

        // 设置用户名
        holder.tv_name.setText(user.nickname);

        return convertView;
    }

    private class ViewHolder
    {
        private ImageView img_avatar;
        private TextView tv_name;
    }

}
