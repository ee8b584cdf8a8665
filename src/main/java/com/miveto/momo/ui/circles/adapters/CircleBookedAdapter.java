/*
 * Renders the user's booked circles as compact rows with a rounded icon, the name and an unread
 * badge, caching each row's views in a holder kept as the view tag.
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
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class CircleBookedAdapter extends BaseArrayAdapter<CircleBooked> {

    public CircleBookedAdapter(Context mCtx, List<CircleBooked> items) {
        super(mCtx, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        CircleBooked item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.circle_item_simple, parent, false);

            holder = new ViewHolder();
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_info);
            holder.tvNewCount = (TextView) convertView.findViewById(R.id.tv_new_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon URL is built at thumbnail size from the stored icon value, and Glide draws it
        // with 5-pixel rounded corners on all four sides and no margin.
        String imgUrl = URLHelper.imageURL(item.realmGet$icon(), URLHelper.ImageSize.ThumbNormal);

        // 圆角矩形
        Glide.with(mCtx)
                .load(imgUrl)
                .apply(RequestOptions.bitmapTransform(new  RoundedCornersTransformation(5, 0, RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.imgIcon);

        holder.tvName.setText(item.realmGet$name());

        holder.tvInfo.setText(item.realmGet$intro());

        // Visibility is set in both branches because rows are recycled; INVISIBLE, unlike GONE,
        // keeps the badge's layout space.
        if (item.realmGet$newCount() < 1) {

            holder.tvNewCount.setVisibility(View.INVISIBLE);
        }
        else {
            holder.tvNewCount.setVisibility(View.VISIBLE);

            String str;
            // Counts above 99 collapse to a fixed marker, so 150 shows N and 42 shows 42, each
            // with a trailing space.
            if (item.realmGet$newCount() > 99){
                str = "N ";
            }
            else {
                str = item.realmGet$newCount() + " ";
            }
            holder.tvNewCount.setText(str);
        }

        // The intro line is filled above but hidden in every row.
        holder.tvInfo.setVisibility(View.GONE);

        return convertView;
    }

    private class ViewHolder {
        ImageView imgIcon;
        TextView tvName;
        TextView tvInfo;
        TextView tvNewCount;
    }
}
