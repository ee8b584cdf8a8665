/*
 * Binds an incoming gift message by parsing the message's JSON extra data for the gift image,
 * price and name, showing a circle-cropped image and two lines of text. Missing keys become empty
 * strings, and malformed JSON leaves the gift views unchanged while the stack trace is printed.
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

public class ChatLeftGiftCell extends ChatBaseCell {
    
    protected ImageView imgImage;
    protected TextView tvGiftName;
    protected TextView tvGiftInfo;
    
    public ChatLeftGiftCell(@NonNull View itemView) {
        super(itemView);
        imgImage = (ImageView) itemView.findViewById(R.id.img_image);
        tvGiftName = (TextView) itemView.findViewById(R.id.tv_gift_name);
        tvGiftInfo = (TextView) itemView.findViewById(R.id.tv_gift_info);
    }
    
    public void assign(Context context, @NonNull Message message, ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        // With no extra data only the sender part from the base class is bound.
        if (!TextUtils.isEmpty(message.realmGet$extraData())) {
            try {
                JSONObject obj = new JSONObject(message.realmGet$extraData());
                // optString returns an empty string for a missing key, so a gift without a name
                // shows just "送你 " and the image URL is built from an empty value.
                String pic = obj.optString("gift_image");
                String price = obj.optString("gift_price");
                String name = obj.optString("name");
                String url = URLHelper.imageURL(pic);
                Glide.with(context).load(url).apply(new RequestOptions().circleCrop()).into(imgImage);
                tvGiftName.setText("送你 " + name);
                tvGiftInfo.setText("价值 " + price + " 金币");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
