/*
 * Fills a list with two kinds of rows taken from one list of RecommendItem: section headings for
 * circle collections and rows for single circles. getItemViewType reads isTitle to pick type 0 or
 * 1. getView inflates the layout for that type, keeps a holder in the view's tag, and rebinds the
 * holder when the view is reused. A heading's more label opens CircleCollectionActivity for its
 * collection. A circle row shows the circle's name and an intro line chosen from its post count
 * and age.
 */
package com.miveto.momo.ui.circles.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.helpers.serviceapis.CirclesDiscoverAPI;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.circles.CircleCollectionActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;

import java.util.List;

public class RecommendCirclesAdapter extends BaseArrayAdapter<RecommendCirclesAdapter.RecommendItem> {

    public RecommendCirclesAdapter(Context ctx, List<RecommendItem> dataset) {
        super(ctx, dataset);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 and 1), so the list keeps separate
        // reuse pools for heading rows and circle rows.
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendItem item = getItem(position);
        int type = getItemViewType(position);

        // A reused convertView comes from the pool for the same view type, which is why its tag
        // can be cast to the holder class chosen by type.
        if (convertView == null) {
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.circles_discover_section_title, parent, false);
                ViewHolderTitle holder = new ViewHolderTitle(convertView);
                holder.assign(item.collection);
                convertView.setTag(holder);
            } else {
                convertView = mInflater.inflate(R.layout.circles_circle_item, parent, false);
                ViewHolderItem holder = new ViewHolderItem(convertView);
                holder.assign(item.circle);
                convertView.setTag(holder);
            }
        } else {
            if (type == 0) {
                ViewHolderTitle holder = (ViewHolderTitle) convertView.getTag();
                holder.assign(item.collection);
            } else {
                ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
                holder.assign(item.circle);
            }
        }

        return convertView;
    }


    public int getItemViewType(int position) {
        RecommendItem item = getItem(position);
        // Heading rows read only collection and circle rows read only circle, so the other field
        // of an item may stay null.
        return item.isTitle ? 0 : 1;
    }


    // private

    private class ViewHolderTitle {
        private TextView tv_section_title;
        private TextView tv_section_more;

        public ViewHolderTitle(View convertView) {
            tv_section_title = (TextView) convertView.findViewById(R.id.tv_section_title);
            tv_section_more = (TextView) convertView.findViewById(R.id.tv_section_more);
        }

        protected void assign(final CirclesDiscoverAPI.CircleCollection collection) {
            tv_section_title.setText(collection.name);
            // The listener is replaced on every bind so that it captures the collection of the row
            // now shown, not one from an earlier use of the view.
            tv_section_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecommendCirclesAdapter.this.mCtx.startActivity(CircleCollectionActivity.createIntent(RecommendCirclesAdapter.this.mCtx, collection));
                }
            });
        }
    }

    private class ViewHolderItem {
        private ImageView img_icon;
        private TextView tv_title;
        private TextView tv_intro;
        private ImageView img_type_icon;

        public ViewHolderItem(View convertView) {
            this.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            this.tv_intro = (TextView) convertView.findViewById(R.id.tv_description);
        }

        protected void assign(DiscoveredCircle circle) {
            this.tv_title.setText(circle.name);

            String intro = circle.intro;
            // Worked cases: postCount 5 and created two hours ago gives the fixed new-circle text;
            // postCount 5 and created three days ago keeps circle.intro; postCount 12 with
            // posterCount 3 gives "3 人参与  12 条内容".
            if (circle.postCount <= 10) {
                long sec = System.currentTimeMillis() / 1000;
                // createdUnixTime is compared in seconds against now minus 86400, so only circles
                // newer than one day count as fresh.
                if (circle.createdUnixTime > (sec - 24 * 60 * 60)) {
                    intro = "新鲜圈子，快来参与，涨魅力值";
                }
            } else {
                intro = circle.posterCount + " 人参与  " + circle.postCount + " 条内容";
            }
            this.tv_intro.setText(intro);
        }
    }

    // model

    public static class RecommendItem {
        public boolean isTitle = false;
        public CirclesDiscoverAPI.CircleCollection collection;
        public DiscoveredCircle circle;
    }
}
