/*
 * Binds an incoming voice message: sets the sender through the base class, shows the duration,
 * widens the bubble in proportion to the duration, and works out which path to play. The path
 * starts as the remote URL and is replaced by a cached local path once the cache helper reports
 * one. A bubble tap hands the current path to the listener, and setPlayState starts or resets the
 * speaker animation.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.helpers.MediaCacheHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.MediaMeta;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.ScreenUtil;

public class ChatLeftAudioCell extends ChatBaseCell {

    /**
     * Play states for setPlayState; only PLAY_STATE_PLAYING starts the animation, and both other
     * values stop it.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_LOADING = 1;
    public static final int PLAY_STATE_PLAYING = 2;
    /**
     * Holds whatever a bubble tap will play: the remote URL from assign, or the cached local path
     * once that arrives.
     */
    public String audioFilePath = "";
    private RelativeLayout layoutAudio;
    private TextView tvDuration;
    private ImageView imgAudioPlay;

    public ChatLeftAudioCell(@NonNull View itemView) {
        super(itemView);
        layoutAudio = (RelativeLayout) itemView.findViewById(R.id.layout_audio);
        tvDuration = (TextView) itemView.findViewById(R.id.tv_duration);
        imgAudioPlay = (ImageView) itemView.findViewById(R.id.img_audio_play);
    }

    public void assign(Context context, Message message, @NonNull final ActionListener actionListener) {
        super.assign(context, message.realmGet$fromFriend(), actionListener);
        
        // With no audio metadata the width uses 10 seconds and the duration label is not set by
        // this call.
        double duration = 10;
        MediaMeta mediaMeta = MessageHelper.audioMetaOfMessage(message);
        if (mediaMeta != null) {
            duration = mediaMeta.duration;
            tvDuration.setText(CommonUtil.formatDuration((long) duration, "″"));
        }
        int totalWidth = ScreenUtil.screenWidthPixels(context);
        ViewGroup.LayoutParams layoutParams = layoutAudio.getLayoutParams();
        int minWidth = (int) (totalWidth * 0.18f);
        int maxWidth = (int) (totalWidth * 0.75f);
        //根据时间长度调节音频条的长度
        // 假设以最大长度60s算
        double width = minWidth + ((maxWidth-minWidth)/60.f)*duration;
        // Width grows linearly from 18% to 75% of screen width over 60 seconds; on a 1080 px
        // screen min is 194 and max 810, so a 30 s clip gives 194 + 616/60*30 = 502 px.
        layoutParams.width = (int) width;
        
        audioFilePath = URLHelper.dataURL(message.realmGet$attachmentURLString());
        // Remembers the URL of this binding so the cache callback can tell whether the holder has
        // since been bound to another message.
        final String remoteURL = audioFilePath;

        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onCompletion(String path) {
                // The cached path replaces audioFilePath only while it still holds this message's
                // URL, so a late callback for an earlier message cannot change a reused cell.
                if (TextUtils.equals(remoteURL, audioFilePath)) {
                    audioFilePath = path;
                }
            }

            @Override
            public void onFailure(int errorCode, String msg, String obj) {

            }
        });

        layoutAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any usable path exists does nothing.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    actionListener.tapPlayAudio(audioFilePath);
                }
            }
        });

    }

    public void setPlayState(int state) {
        // The play icon's drawable must be an AnimationDrawable; on stop, selectDrawable(0)
        // returns it to its first frame so it looks idle.
        AnimationDrawable frmAnimation = (AnimationDrawable) imgAudioPlay.getDrawable();
        if (state == PLAY_STATE_PLAYING) {
            frmAnimation.start();
        } else {
            frmAnimation.stop();
            frmAnimation.selectDrawable(0);
        }
    }
}
