/*
 * Records with RecordMeter from fed shadow input and checks the WAV file it writes. It then
 * encodes that file with AudioUtil.wav2amr and checks the AMR output's size against the WAV data
 * size.
 */
package com.miveto.momo.core.Audio;

import android.app.Application;
import android.os.Looper;

import com.miveto.momo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A voice message as ChatBase_SendAudio makes it: record a WAV, then encode it to AMR-NB.
 * The microphone and the platform's AMR-NB encoder are Robolectric's shadows, fed here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordMeterTest {

    @Test
    public void recordsWavThenEncodesAmr() throws Exception {
        AppDriver.microphoneAndCodec();
        final List<String> paths = new ArrayList<>();
        RecordMeter meter = RecordMeter.getInstance();
        // The rate set here must reappear as the sample rate in the WAV header at byte 24.
        meter.setAudioRate(8000);
        meter.setRecordListener(new RecordMeter.RecordListener() {
            @Override
            public void onCompletion(String path) {
                paths.add(path);
            }
        });
        meter.startRecord();
        assertTrue(meter.isRecording());
        // The level is polled every 10 ms, up to 500 times (about 5 seconds), until it is no
        // longer zero.
        for (int i = 0; i < 500 && meter.averagePower() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1000.0 * 1000.0, meter.averagePower(), 0.0);
        meter.stopRecord();
        assertFalse(meter.isRecording());
        // The main looper is idled on each pass so that a completion posted to it can run.
        for (int i = 0; i < 500 && paths.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, paths.size());

        File wav = new File(paths.get(0));
        byte[] header = new byte[44];
        RandomAccessFile in = new RandomAccessFile(wav, "r");
        in.readFully(header);
        in.close();
        // WAV headers are little-endian. Offset 24 holds the sample rate and offset 40 holds the
        // data chunk size.
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals(8000, h.getInt(24));
        int dataSize = h.getInt(40);
        // The data size in the header must match the bytes actually written after the 44-byte
        // header.
        assertEquals(wav.length() - 44, dataSize);
        assertTrue(dataSize > 0);

        File amr = new File(wav.getParent(), "voice.amr");
        AudioUtil.wav2amr(wav.getPath(), amr.getPath());
        byte[] bytes = Files.readAllBytes(amr.toPath());
        assertEquals("#!AMR\n", new String(bytes, 0, 6, "US-ASCII"));
        // After the 6-byte magic there is one 32-byte frame per whole 320 bytes of WAV data, and a
        // trailing partial block adds nothing. For example, 16000 data bytes give 6 + 50 × 32 =
        // 1606.
        assertEquals(6 + dataSize / 320 * 32, bytes.length);
        assertEquals(0x3C, bytes[6]);
    }
}
