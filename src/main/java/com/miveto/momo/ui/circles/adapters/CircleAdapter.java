/*
 * Binds discovered circles into list rows, reusing each row's ViewHolder from its tag, and picks
 * the intro line from the circle's post count and age.
 */
package com.miveto.momo.ui.circles.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;

import java.util.List;

public class CircleAdapter extends BaseArrayAdapter<DiscoveredCircle> {

    public CircleAdapter(Context ctx, List<DiscoveredCircle> items) {
        super(ctx, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DiscoveredCircle item = getItem(position);
        ViewHolder viewHolder;

        // A new row stores its holder as the tag and a recycled row reads it back; both paths
        // rebind the item, so a recycled row never keeps stale text.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.circles_circle_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            viewHolder.assign(item);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.assign(item);
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView img_icon;
        private TextView tv_title;
        private TextView tv_intro;
        private ImageView img_type_icon;

        public ViewHolder(View v) {
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_intro = (TextView) v.findViewById(R.id.tv_description);
        }

        protected void assign(DiscoveredCircle item) {

            tv_title.setText(item.name);

            String intro = item.intro;
            // With ten posts or fewer, the stored intro stays unless the circle is under a day
            // old; createdUnixTime is compared in seconds against the current time in seconds.
            if (item.postCount <= 10) {
                // Circles created within the last day get a promotional intro
                if (item.createdUnixTime > (System.currentTimeMillis() / 1000) - (60 * 60 * 24)) {
                    intro = "新鲜话题，快来参与，涨魅力值";
                }
            }
            else {
                // Circles with more than ten posts show participant and post counts instead; for
                // example, posterCount 8 and postCount 25 give 8 人参与  25 条内容.
                intro = item.posterCount + " 人参与  "+ item.postCount + " 条内容";
            }
            tv_intro.setText(intro);
        }
    }
}
