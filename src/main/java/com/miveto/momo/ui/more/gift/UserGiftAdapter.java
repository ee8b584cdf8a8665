/*
 * Binds UserGift items into list rows that show the gift image, name and price, a direction label,
 * and the other user's nickname. Inflated rows are reused through a ViewHolder kept in the view's
 * tag. The received flag, fixed at construction, chooses the label, and tapping the nickname opens
 * that user's profile.
 */
package com.miveto.momo.ui.more.gift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.List;

public class UserGiftAdapter extends BaseArrayAdapter<UserGift> {
    /**
     * Chosen by the owning list: true shows the "from" label, false shows "sent to"; it does not
     * change after the constructor.
     */
    private boolean received = true;

    public UserGiftAdapter(Context ctx, List<UserGift> data, boolean received) {
        super(ctx, data);
        this.received = received;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserGift userGift = this.getItem(position);
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the cached
        // ViewHolder avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gift_gifts_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_gift = (ImageView) convertView.findViewById(R.id.img_gift);
            viewHolder.tv_gift_name = (TextView) convertView.findViewById(R.id.tv_gift_name);
            viewHolder.tv_gift_price = (TextView) convertView.findViewById(R.id.tv_gift_price);
            viewHolder.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
            viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The gift's image path goes through URLHelper.imageURL, and Glide loads it with a circle
        // crop into the row's image view.
        String imgURLString = URLHelper.imageURL(userGift.gift.imageURLString);
        Glide.with(mCtx)
                .load(imgURLString)
                .apply(new RequestOptions().circleCrop())
                .into(viewHolder.img_gift);
        viewHolder.tv_gift_name.setText(userGift.gift.name);

        // Builds the price text from dcoinPrice, e.g. a price of 100 becomes "价值 100 金币".
        String str_gift_price = "价值 " + userGift.gift.dcoinPrice + " 金币";
        viewHolder.tv_gift_price.setText(str_gift_price);

        if (received) {
            viewHolder.tv_from.setText("来自");
        } else {
            viewHolder.tv_from.setText("送给");
        }
        viewHolder.tv_nickname.setText(userGift.withUser.nickname);
        // The listener is reset on every bind so that a recycled row opens the profile of its
        // current user, not the previous one's.
        viewHolder.tv_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCtx comes from the constructor, and both lists pass getActivity(), so the
                // profile activity starts from an activity context.
                mCtx.startActivity(ProfileActivity.createIntent(mCtx, userGift.withUser.userID));
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView img_gift;
        TextView tv_gift_name;
        TextView tv_gift_price;
        TextView tv_from;
        TextView tv_nickname;
    }
}
