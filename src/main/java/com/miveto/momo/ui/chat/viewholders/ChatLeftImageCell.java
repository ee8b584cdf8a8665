/*
 * Binds an incoming image message: sizes the image view from the image's metadata and the chat
 * cell size constants, tags the view with the message ID, and loads the cached or downloaded file
 * with rounded corners. The cache callback is passed to a Handler so the load happens on the
 * thread that ran assign, and a tap reports the message and view to the listener.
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

public class ChatLeftImageCell extends ChatBaseCell {

    protected ImageView imgIamge;

    public ChatLeftImageCell(@NonNull View itemView) {
        super(itemView);
        imgIamge = (ImageView) itemView.findViewById(R.id.img_image);
    }

    public void assign(final Context context, @NonNull final Message message, final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        float preferredWidth = Consts.ChatCell.mediaPreferredWidth;
        float preferredHeight = Consts.ChatCell.mediaPreferredHeight;
        MediaMeta mediaMeta = MessageHelper.imageMetaOfMessage(message);
        if (mediaMeta != null) {
            // Width over height, so values of 1 or more mean landscape or square.
            float aspectRation = mediaMeta.width / mediaMeta.height;
            
            // Each side is at least the preferred size and large enough to keep the other side at
            // its minimum; for example, with a preferred width of 150, a minimum height of 60 and
            // ratio 2, width is max(150, 120) = 150 and height ceil(150/2) = 75.
            double maxWidth = Math.max(preferredWidth, Math.ceil(Consts.ChatCell.mediaMinHeight * aspectRation));
            double maxHeight = Math.max(preferredHeight, Math.ceil(Consts.ChatCell.mediaMinWidth / aspectRation));
            if (aspectRation >= 1) {
                preferredWidth = (float) maxWidth;
                preferredHeight = (float) Math.ceil(maxWidth / (double) aspectRation);
            } else {
                preferredHeight = (float) maxHeight;
                preferredWidth = (float) ((double) aspectRation * maxHeight);
            }
        }
        // The sizes are in dp and are turned into pixels only here.
        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(ScreenUtil.dip2px(context, preferredWidth), ScreenUtil.dip2px(context, preferredHeight));
        imgIamge.setLayoutParams(imgParam);
        
        // The view is tagged with its message, so a late load for an earlier message does not
        // reach this reused view; the earlier picture is cleared when the message changes.
        final String messageID = message.realmGet$messageID();
        if (!messageID.equals(imgIamge.getTag(R.id.img_image))) {
            Glide.with(context).clear(imgIamge);
            imgIamge.setTag(R.id.img_image, messageID);
        }

        // A Handler built without a Looper uses the current thread's Looper, here the thread
        // running assign, so cache callbacks from any thread are handled there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Code 9 is the failure code sent below and is ignored; 10 carries the local
                // source path in obj.
                switch (msg.what) {
                    case 9:
                        break;
                    // 图片直接显示
                    case 10:
                        if (!messageID.equals(imgIamge.getTag(R.id.img_image))) {
                            break;
                        }
                        //source加载成功
                        String source = (String) msg.obj;
                        //圆角显示
                        int radius = ScreenUtil.dip2px(context, 6);
                        // Corners are rounded with a 6 dp radius, a margin of 0, on all four
                        // corners.
                        Glide.with(context).load(source).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL))).into(imgIamge);
                        break;
                }
            }
        };
        //加载缓存中的图片放入imgView用于显示
        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int status, String msg, String d) {
                if (handler == null) {
                    return;
                }
                android.os.Message m = handler.obtainMessage();
                m.what = 9;
                m.sendToTarget();
            }

            @Override
            public void onCompletion(String source) {
                if (handler == null) {
                    return;
                }
                android.os.Message m = handler.obtainMessage();
                m.what = 10;
                m.obj = source;
                m.sendToTarget();
            }
        });
        
        // The listener receives the image view itself along with the message, not just the
        // message.
        imgIamge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.tapImage(message, imgIamge);
            }
        });
    }
}
