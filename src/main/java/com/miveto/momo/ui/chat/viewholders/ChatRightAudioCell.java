/*
 * Renders an outgoing voice message. The bar width grows with the clip's duration, and the
 * playable path starts as the remote data URL. If the media cache reports a stored file while the
 * holder still shows the same message, the path is swapped for that file. Tapping the bar hands
 * the current path to the listener. setPlayState drives the play icon's frame animation.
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

public class ChatRightAudioCell extends ChatRightBaseCell {

    /**
     * Only PLAY_STATE_PLAYING changes behaviour in setPlayState. The other two values both stop
     * the animation and reset it.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_LOADING = 1;
    public static final int PLAY_STATE_PLAYING = 2;

    private RelativeLayout layoutAudio;
    private TextView tvDuration;
    private ImageView imgAudioPlay;

    /**
     * Read by the click listener at tap time, so a later cache result can still change what plays.
     */
    public String audioFilePath = "";

    public ChatRightAudioCell(@NonNull View itemView) {
        super(itemView);

        layoutAudio = (RelativeLayout) itemView.findViewById(R.id.layout_audio);
        tvDuration = (TextView) itemView.findViewById(R.id.tv_duration);
        imgAudioPlay = (ImageView) itemView.findViewById(R.id.img_audio_play);
    }

    @Override
    public void assign(Context context, @NonNull final Message message, @NonNull final ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // Used for the width when the message has no audio metadata. The duration label is then
        // left unchanged.
        double duration = 10;

        MediaMeta audioMeta = MessageHelper.audioMetaOfMessage(message);
        if (audioMeta != null) {
            duration = audioMeta.duration;
            tvDuration.setText(CommonUtil.formatDuration((long)duration, "″"));
        }

        int screenWidth = ScreenUtil.screenWidthPixels(context);

        ViewGroup.LayoutParams layoutParams = layoutAudio.getLayoutParams();
        // Example on a 1080 px screen: minWidth is 194 and maxWidth is 810. That gives (810 - 194)
        // / 60 ≈ 10.27 px per second. A 30 s clip is about 502 px wide and a 60 s clip reaches
        // 810. The width is not capped, so longer clips grow past maxWidth.
        int minWidth = (int)((float)screenWidth * 0.18f);
        int maxWidth = (int)((float)screenWidth * 0.75f);
        int finalWidth = (int) ((double) minWidth + (double) ((maxWidth - minWidth) / 60.0f) * duration);
        layoutParams.width = finalWidth;

        audioFilePath = URLHelper.dataURL(message.realmGet$attachmentURLString());
        // Captures the URL this call asked for. If the holder is reassigned before the cache
        // answers, audioFilePath differs, and the stale result is dropped.
        final String requestedPath = audioFilePath;

        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int code, String info, String fileURLString) {

            }

            @Override
            public void onCompletion(String fileURLString) {
                if (TextUtils.equals(audioFilePath, requestedPath)) {
                    audioFilePath = fileURLString;
                }
            }
        });

        layoutAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty path means nothing to play, so the tap is ignored.
                if (!TextUtils.isEmpty(audioFilePath)) {
                    actionListener.tapPlayAudio(audioFilePath);
                }
            }
        });
    }

    public void setPlayState(int state) {

        // The cast requires img_audio_play to hold an AnimationDrawable. Any other drawable throws
        // ClassCastException here.
        AnimationDrawable drawable = (AnimationDrawable)imgAudioPlay.getDrawable();

        switch (state) {
            case PLAY_STATE_PLAYING:
                drawable.start();
                break;

            default:
                drawable.stop();
                // Resetting to frame 0 makes a stopped or loading cell show the idle icon, not
                // whichever frame was last drawn.
                drawable.selectDrawable(0);
                break;
        }
    }
}
