/*
 * Renders an outgoing gift message from the JSON stored in the message's extra data. It reads the
 * gift image, price and name. The image is loaded as a circle with Glide, and the name and price
 * go into two labels with fixed text around them. If the extra data is empty or not valid JSON,
 * the three views keep whatever they showed before.
 */
package com.miveto.momo.ui.chat.viewholders;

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
import com.miveto.momo.realms.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRightGiftCell extends ChatRightBaseCell {

    protected ImageView imgImage;
    protected TextView tvGiftName;
    protected TextView tvGiftInfo;

    public ChatRightGiftCell(@NonNull View itemView) {
        super(itemView);
        imgImage = (ImageView) itemView.findViewById(R.id.img_image);
        tvGiftName = (TextView) itemView.findViewById(R.id.tv_gift_name);
        tvGiftInfo = (TextView) itemView.findViewById(R.id.tv_gift_info);
    }

    @Override
    public void assign(Context context,  @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // An empty or null extra data string skips the parse, leaving the previous gift's image
        // and labels on a reused view.
        if (!TextUtils.isEmpty(message.realmGet$extraData())) {
            try {
                JSONObject giftExtraData = new JSONObject(message.realmGet$extraData());
                // optString returns an empty string for a missing key, so an absent field shows as
                // a blank in the labels.
                String giftImage = giftExtraData.optString("gift_image");
                String giftPrice = giftExtraData.optString("gift_price");
                String giftName = giftExtraData.optString("name");

                String url = URLHelper.imageURL(giftImage);
                Glide.with(context).load(url).apply(new RequestOptions().circleCrop()).into(imgImage);
                // The name and price are put between fixed label strings. A missing price still
                // prints both labels around an empty value.
                tvGiftName.setText("送出 " + giftName);
                tvGiftInfo.setText("价值 " + giftPrice + " 金币");

            } catch (JSONException e) {
                // A parse error is only logged, so the cell shows the parent's state plus stale or
                // empty gift views.
                e.printStackTrace();
            }
        }
    }
}
