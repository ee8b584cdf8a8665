/*
 * Plays one audio URL at a time through a single MediaPlayer held by a lazily created singleton,
 * and reports start and completion to one registered listener. playUrl creates the player on first
 * use, resets it and prepares it asynchronously; onPrepared then starts playback and fires
 * onStart. pause and play act on the current player, while stop releases it so the next playUrl
 * builds a new one. playState follows these calls as one of the three constants.
 */
package com.miveto.momo.core.Audio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class PlayerMeter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final int STATE_COMPLETE = 0;
    public static final int STATE_PLAYING = 1;

    public static final int STATE_PAUSE = 2;

    private OnPlayListener listener;
    private static PlayerMeter mInstance;
    private  int playState = STATE_COMPLETE;



    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PlayerMeter getInstance() {
        if (mInstance == null) {
            mInstance = new PlayerMeter();
        }
        return mInstance;
    }

    private MediaPlayer mediaPlayer = null;

    private PlayerMeter() {

    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }


    /**
     * Resumes the current player, so playUrl must have run since the last stop(), which leaves
     * mediaPlayer null.
     */
    public void play() {
        mediaPlayer.start();
        if (listener != null) {
            listener.onStart();
        }
        playState = STATE_PLAYING;
    }

    public void playUrl(String url) {
        try {
            if (mediaPlayer == null) {
                initMediaPlayer();
            }
            // reset() returns a used player to its idle state so a new data source can be set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // State is set to playing before preparation finishes, so callers see STATE_PLAYING
            // while audio is still loading.
            playState = STATE_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        mediaPlayer.pause();
        playState = STATE_PAUSE;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes the next playUrl build a fresh player, since a released one
            // can't be reused.
            mediaPlayer = null;
        }
        playState = STATE_COMPLETE;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onComplete();
        }
        playState = STATE_COMPLETE;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        if (listener != null) {
            listener.onStart();
        }
        playState = STATE_PLAYING;
    }



    public int getPlayState() {
        return playState;
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }

    public void removePlayListener() {
        this.listener = null;
    }

    public interface OnPlayListener {

        void onStart();

        void onComplete();

    }

}
