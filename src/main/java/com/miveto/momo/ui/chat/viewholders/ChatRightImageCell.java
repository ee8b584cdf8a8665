/*
 * Renders an outgoing picture message. assign sizes the image view from the image's width and
 * height metadata and clears the old picture when the holder moves to another message. It then
 * asks the media cache for the attachment. Cache callbacks are posted to a Handler, which loads
 * the file with rounded corners only if the view is still tagged with the same message ID. A tap
 * passes the message and the view to the listener.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.helpers.MediaCacheHelper;
import com.miveto.momo.models.MediaMeta;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;
import com.miveto.momo.utils.ScreenUtil;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ChatRightImageCell extends ChatRightBaseCell {
    /**
     * The same view serves as Glide target and as the tag holder that ties the view to one message
     * ID.
     */
    protected ImageView imgIamge;

    public ChatRightImageCell(@NonNull View itemView) {
        super(itemView);
        imgIamge = (ImageView) itemView.findViewById(R.id.img_image);
    }

    @Override
    public void assign(final Context context, final @NonNull Message message, @NonNull final ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // Starting size in dp, used unchanged when the message has no image metadata.
        float maxW = Consts.ChatCell.mediaPreferredWidth;
        float maxH = Consts.ChatCell.mediaPreferredHeight;

        MediaMeta imageMeta = MessageHelper.imageMetaOfMessage(message);
        if (imageMeta != null) {
            float w = imageMeta.width;
            float h = imageMeta.height;

            float ratio = w / h;
            double minW = Consts.ChatCell.mediaMinWidth;
            double minH = Consts.ChatCell.mediaMinHeight;

            double fixW = maxW;
            double fixH = maxH;

            // Wide images keep at least the preferred width and take their height from the ratio.
            // Width is raised when needed so height never falls below minH. Example, with
            // preferred width 150 and minH 60, a 400×200 image (ratio 2): fixW = max(150, 120) =
            // 150, fixH = 75.
            if (ratio >= 1) {
                fixW = Math.max(fixW, Math.ceil((double) minH * ratio));
                fixH = Math.ceil((double) fixW / (double) ratio);
            } else {
                fixH = Math.max(fixH, Math.ceil(minW / ratio));
                fixW = (double) fixH * (double) ratio;
            }

            maxW = (float) fixW;
            maxH = (float) fixH;
        }

        // The dp sizes are converted with dip2px and set as fresh LinearLayout params.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtil.dip2px(context, maxW), ScreenUtil.dip2px(context, maxH));
        imgIamge.setLayoutParams(layoutParams);

        // The view is tagged with its message, so a late load for an earlier message does not
        // reach this reused view; the earlier picture is cleared when the message changes.
        final String messageID = message.realmGet$messageID();
        if (!messageID.equals(imgIamge.getTag(R.id.img_image))) {
            Glide.with(context).clear(imgIamge);
            imgIamge.setTag(R.id.img_image, messageID);
        }

        // The no-argument Handler binds to the looper of the thread running assign. The cache
        // result is therefore applied to the view on that thread, whichever thread the callback
        // ran on.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // A cache failure leaves the view empty, because the old picture was cleared
                    // above.
                    case 9:
                        break;

                    case 10:
                        // Rechecks the tag when the result arrives, since the holder may have been
                        // rebound to another message while the file was loading.
                        if (!messageID.equals(imgIamge.getTag(R.id.img_image))) {
                            break;
                        }
                        String url = (String)msg.obj;

                        int radius = ScreenUtil.dip2px(context, 6);

                        // Rounds all four corners with a dp-based radius and no margin.
                        Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL))).into(imgIamge);
                        break;
                }
            }
        };

        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int code, String info, String fileURLString) {
                if (handler == null) {
                    return;
                }

                android.os.Message msg = handler.obtainMessage();
                msg.what = 9;
                msg.sendToTarget();
            }

            @Override
            public void onCompletion(String fileURLString) {
                if (handler == null) {
                    return;
                }

                android.os.Message msg = handler.obtainMessage();
                msg.what = 10;
                msg.obj = fileURLString;
                msg.sendToTarget();
            }
        });

        imgIamge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapImage(message, imgIamge);
            }
        });
    }
}
