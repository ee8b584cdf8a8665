/*
 * Takes the channel count and sample rate from the 44-byte WAV header and configures the platform
 * AMR-NB encoder with them. It then runs one loop that alternates between feeding PCM chunks into
 * the encoder and draining encoded frames to the output file. The loop ends when the encoder
 * passes back the end-of-stream flag. The codec and both streams are released even when a step
 * throws.
 */
package com.miveto.momo.core.Audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtil {

    private static final String AMR_NB = "audio/3gpp";
    /**
     * 12.2 kbit/s, the highest AMR-NB mode.
     */
    private static final int AMR_NB_BIT_RATE = 12200;
    // one AMR-NB frame: 20 ms of 8 kHz 16-bit mono
    private static final int FRAME_BYTES = 320;
    /**
     * Each dequeue waits at most 10 ms; on a timeout it returns a negative index and the loop
     * simply tries again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Encodes a 16-bit PCM WAV file (as RecordMeter writes it; AMR-NB takes 8 kHz mono) into an
     * AMR-NB file ("#!AMR\n" and the frames) with the platform's encoder. Runs for the length of
     * the file, so not on the UI thread.
     */
    public static void wav2amr(String wavPath, String amrPath) throws IOException {
        InputStream in = new FileInputStream(wavPath);
        OutputStream out = new FileOutputStream(amrPath);
        MediaCodec codec = null;
        try {
            // Assumes the canonical layout, with the samples starting right after 44 header bytes;
            // a file shorter than that is rejected.
            byte[] header = new byte[44];
            if (in.read(header) != header.length) {
                throw new IOException("not a WAV file: " + wavPath);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian RIFF fields: the channel count sits at offset 22 and the sample rate
            // at offset 24.
            int channels = wav.getShort(22);
            int sampleRate = wav.getInt(24);

            MediaFormat format = MediaFormat.createAudioFormat(AMR_NB, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AMR_NB_BIT_RATE);
            codec = MediaCodec.createEncoderByType(AMR_NB);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The magic line that AMR readers expect before the raw frames.
            out.write("#!AMR\n".getBytes());

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Grown only when an input buffer is larger than the current chunk, then reused.
            byte[] chunk = new byte[0];
            long presentationTimeUs = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffer(index);
                        // whole frames only, so that no frame is split between two buffers
                        int size = input.remaining() - input.remaining() % FRAME_BYTES;
                        if (chunk.length < size) {
                            chunk = new byte[size];
                        }
                        int read = in.read(chunk, 0, size);
                        // At the end of the file, read returns -1 or 0, so an empty buffer flagged
                        // end of stream is queued and no more input is requested.
                        if (read <= 0) {
                            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.put(chunk, 0, read);
                            codec.queueInputBuffer(index, 0, read, presentationTimeUs, 0);
                            // Bytes / 2 gives 16-bit samples, converted to microseconds: 3840
                            // bytes at 8000 Hz give 1920 samples, or 240000 µs.
                            presentationTimeUs += read / 2 * 1000000L / sampleRate;
                        }
                    }
                }

                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Codec-config buffers carry no audio frames, so they are not written.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        byte[] frames = new byte[info.size];
                        output.position(info.offset);
                        output.get(frames);
                        out.write(frames);
                    }
                    // Every output buffer must go back to the codec, or the encoder runs out of
                    // buffers.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            codec.stop();
        } finally {
            if (codec != null) {
                codec.release();
            }
            in.close();
            out.close();
        }
    }
}
