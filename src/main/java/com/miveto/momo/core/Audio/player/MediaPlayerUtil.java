/*
 * Reads the length of an audio source in seconds by preparing a temporary MediaPlayer
 * synchronously on the calling thread, and returns 0 when the source can't be opened or read.
 */
package com.miveto.momo.core.Audio.player;

import android.media.MediaPlayer;

import java.io.IOException;

public class MediaPlayerUtil {


    public static double getDuration(String url){

        MediaPlayer mediaPlayer = new MediaPlayer();

        double duration = 0;
        try{
            mediaPlayer.setDataSource(url);
            // prepare() blocks until the source is loaded, so a slow URL holds up the caller.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                }
            });

            duration = mediaPlayer.getDuration();

            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            return 0;
        }

        // getDuration gives milliseconds, so 2500 becomes 2.5 seconds.
        return duration / 1000.0;
    }

}
