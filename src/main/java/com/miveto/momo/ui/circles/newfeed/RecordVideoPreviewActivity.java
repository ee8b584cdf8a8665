/*
 * Merges a video file and an audio file into one MP4 named "output.mp4" under the app temp path as
 * soon as the activity opens. onCreate reads both paths from the extras written by createIntent
 * and finishes early if either is empty. combineVideo picks the first video track and the first
 * audio track, and measures the video frame interval from two samples. It then copies all video
 * samples with evenly spaced rebuilt timestamps, followed by all audio samples with their original
 * timestamps. On IOException it releases whatever was opened, shows a toast and finishes.
 */
package com.miveto.momo.ui.circles.newfeed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.ui.base.BaseActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RecordVideoPreviewActivity extends BaseActivity {

    private static final String KEY_VIDEO_FILE = "videoFile";
    private static final String KEY_AUDIO_FILE = "audioFile";

    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();

    private String videoFile = "";
    private String audioFile = "";

    private MediaExtractor mediaExtractor;
    private MediaMuxer mediaMuxer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoFile = getIntent().getStringExtra(KEY_VIDEO_FILE);
        audioFile = getIntent().getStringExtra(KEY_AUDIO_FILE);
        if (TextUtils.isEmpty(videoFile) || TextUtils.isEmpty(audioFile)) {
            Toast.makeText(context, "次数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        combineVideo();
    }

    public static Intent createIntent(Context context, String videoFile, String audioFile) {
        Intent intent = new Intent(context, RecordVideoPreviewActivity.class);
        intent.putExtra(KEY_VIDEO_FILE, videoFile);
        intent.putExtra(KEY_AUDIO_FILE, audioFile);
        return intent;
    }

    /**
     * MediaMuxer needs API level 18.
     */
    @TargetApi(18)
    private void combineVideo() {
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoFile);
            int videoIndex;
            int audioIndex;
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;

            // Picks the first track whose MIME type starts with "video/". videoIndex stays -1 when
            // there is none.
            int count = videoExtractor.getTrackCount();
            videoIndex = -1;
            for (int i = 0; i < count; i++) {
                videoFormat = videoExtractor.getTrackFormat(i);
                if (videoFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    videoIndex = i;
                    break;
                }
            }

            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioFile);
            int audioTrackCount = audioExtractor.getTrackCount();
            audioIndex = -1;
            for (int i = 0; i < audioTrackCount; i++) {
                audioFormat = audioExtractor.getTrackFormat(i);
                if (audioFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    audioIndex = i;
                    break;
                }
            }

            videoExtractor.selectTrack(videoIndex);//选择通道
            audioExtractor.selectTrack(audioIndex);//选择通道

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();


            muxer = new MediaMuxer(FileManager.appTempPath() + "output.mp4",
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks must be added before muxer.start. v and a are the muxer's own track indices,
            // separate from the extractor indices.
            int v = muxer.addTrack(videoFormat);
            int a = muxer.addTrack(audioFormat);
            muxer.start();

            // One 500 KB buffer is reused for every video and audio sample, and each read fills it
            // from offset 0.
            ByteBuffer inputBuffer = ByteBuffer.allocate(500 * 1024);

            videoExtractor.readSampleData(inputBuffer, 0);
            //skip first I frame

            if (videoExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                videoExtractor.advance();
            }
            videoExtractor.readSampleData(inputBuffer, 0);
            long first_sampletime = videoExtractor.getSampleTime();
            videoExtractor.advance();
            long secondsampletime = videoExtractor.getSampleTime();
            long frameIntervalUs = Math.abs(secondsampletime - first_sampletime);
            // The track is unselected and then selected again before the copy loop.
            videoExtractor.unselectTrack(videoIndex);

            //获取视轨
            videoExtractor.selectTrack(videoIndex);
            while (true) {
                int chunkSize = videoExtractor.readSampleData(inputBuffer, 0);
                // readSampleData returns a negative size once no samples are left.
                if (chunkSize < 0) {
                    break;
                }
                videoBufferInfo.size = chunkSize;
                // Each timestamp is the previous one plus the interval, so with 33333 µs the
                // samples are stamped 33333, 66666 and so on. The original flags are copied so key
                // frames stay marked.
                videoBufferInfo.presentationTimeUs += frameIntervalUs;
                videoBufferInfo.offset = 0;
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                muxer.writeSampleData(v, inputBuffer, videoBufferInfo);
                videoExtractor.advance();
            }

            //获取音轨
            while (true) {
                // Audio is written only after all video samples, with the times taken from the
                // audio file.
                int audioChunkSize = audioExtractor.readSampleData(inputBuffer, 0);
                if (audioChunkSize < 0) {
                    break;
                }
                audioBufferInfo.size = audioChunkSize;
                // Audio samples keep the sample times read from the audio file.
                audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                audioBufferInfo.offset = 0;
                audioBufferInfo.flags = audioExtractor.getSampleFlags();
                muxer.writeSampleData(a, inputBuffer, audioBufferInfo);
                audioExtractor.advance();
            }
            // stop completes the output file before the resources are released.
            muxer.stop();
            muxer.release();
            videoExtractor.release();
            audioExtractor.release();

        } catch (IOException e) {
            // Only IOException is handled here. Each object is released only if it was created
            // before the failure.
            if (muxer != null) {
                muxer.release();
            }
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }

            e.printStackTrace();
            Toast.makeText(context, "视频合成失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

}
