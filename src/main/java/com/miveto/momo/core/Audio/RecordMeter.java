package com.miveto.momo.core.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.miveto.momo.helpers.FileManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * One process-wide recorder. It records 16-bit mono PCM from the microphone on a worker thread
 * into a WAV file under the app's temp folder, and hands the file's path to the listener on the
 * main thread once the recording has stopped.
 */
public class RecordMeter {

    public interface RecordListener {
        void onCompletion(String path);
    }

    private static RecordMeter mInstance;

    public static synchronized RecordMeter getInstance() {
        if (mInstance == null) {
            mInstance = new RecordMeter();
        }
        return mInstance;
    }

    private int audioRate = 8000;
    private RecordListener recordListener;
    private volatile boolean recording = false;
    // the thread of the current recording; an older worker stops once this no longer names it
    private volatile Thread worker;
    // mean of the squared samples of the last buffer read
    private volatile double averagePower = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RecordMeter() {
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public boolean isRecording() {
        return recording;
    }

    public double averagePower() {
        return averagePower;
    }

    /**
     * Does nothing while a recording runs.
     */
    public void startRecord() {
        if (recording) {
            return;
        }
        final int rate = audioRate;
        final int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final String path = FileManager.appTempPath() + UUID.randomUUID().toString() + ".wav";

        averagePower = 0;
        recording = true;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    record(audioRecord, bufferSize, rate, path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recordListener != null) {
                                recordListener.onCompletion(path);
                            }
                        }
                    });
                } catch (Exception e) {
                    // e.g. no microphone or no permission: no file is reported
                    e.printStackTrace();
                    if (worker == Thread.currentThread()) {
                        recording = false;
                    }
                } finally {
                    audioRecord.release();
                }
            }
        });
        worker = thread;
        thread.start();
    }

    /**
     * The listener hears of the file once the worker has written it. Does nothing when idle.
     */
    public void stopRecord() {
        recording = false;
    }

    private void record(AudioRecord audioRecord, int bufferSize, int rate, String path) throws IOException {
        short[] samples = new short[bufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        try {
            file.setLength(0);
            file.write(new byte[44]); // the header is written once the data size is known
            int dataSize = 0;

            audioRecord.startRecording();
            while (recording && worker == Thread.currentThread()) {
                int read = audioRecord.read(samples, 0, samples.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read error " + read);
                }
                if (read == 0) {
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += samples[i] * samples[i];
                    bytes[i * 2] = (byte) samples[i];
                    bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                }
                averagePower = sum / read;
                file.write(bytes, 0, read * 2);
                dataSize += read * 2;
            }
            audioRecord.stop();

            file.seek(0);
            file.write(wavHeader(rate, dataSize));
        } finally {
            file.close();
        }
    }

    /**
     * The 44-byte header of a 16-bit mono PCM WAV file holding dataSize bytes of samples.
     */
    private static byte[] wavHeader(int rate, int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
