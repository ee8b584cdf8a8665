/*
 * Tests the chat's pictures, voice and gifts. Before each test the app is granted camera, storage
 * and microphone, storage is mounted, and Robolectric's fake media provider answers MediaStore
 * queries. Each test opens a chat with ChatJobsTest.chatWith and sends media through the "+" panel
 * or the hold-to-talk button. The result is then checked at the Peer through heardContent, whose
 * attachment metadata carries sizes and durations. Sending an attachment back with Peer.publish
 * makes it arrive as an incoming left cell, which cell finds by its tag key.
 */
package com.miveto.momo.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miveto.momo.R;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.chat.ChatJobsTest.Peer;
import com.miveto.momo.ui.more.WalletActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures, voice and gifts in a chat, through the chat screen's "+" panel and hold-to-talk
 * button. The phone's gallery, camera, microphone, AMR encoder and media player are played by
 * the test (Robolectric's media store, audio record, codec and player shadows).
 */
public class ChatMediaJobsTest extends AppTestCase {

    @Before
    public void phone() {
        // Granted before each test, so the app's permission checks pass and its requests show no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the fake provider under the MediaStore authority. The insert and query calls
        // of galleryPhoto and writeJpeg then find it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void galleryPictureIsSentLoadedByTheReceiverAndShownFullScreen() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = ChatJobsTest.chatWith(me, amy);

        // the gallery holds a 400 x 300 photo; the user picks it
        Uri photo = galleryPhoto(400, 300);
        chat.findViewById(R.id.layout_media_add).performClick();
        chat.findViewById(R.id.tv_panel_picture).performClick();
        // Takes the ACTION_PICK intent the chat started for a result, so the reply goes back under
        // the same request.
        Intent pick = AppDriver.startedForResult(chat, Intent.ACTION_PICK);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        AppDriver.waitUntil("the picture at Amy's", () -> amy.heardContent("image") != null);
        JSONObject attachment = amy.heardContent("image").getJSONArray("attachments").getJSONObject(0);
        JSONObject meta = new JSONObject(attachment.getString("metadata"));
        // The sender reads the real pixel size from the picked file: 400 x 300 here.
        assertEquals("400x300", meta.getInt("image_width") + "x" + meta.getInt("image_height"));
        assertTrue(cell(chat, R.id.key_chat_right_image) != null);

        // Amy sends it back: my left cell loads it from the data files and opens it full screen
        amy.publish(me, new JSONObject().put("media_type", "image").put("attachments", new org.json.JSONArray().put(attachment)));
        AppDriver.waitUntil("the left picture", () -> cell(chat, R.id.key_chat_left_image) != null
                && ((ImageView) cell(chat, R.id.key_chat_left_image).findViewById(R.id.img_image)).getDrawable() != null);
        cell(chat, R.id.key_chat_left_image).findViewById(R.id.img_image).performClick();
        // Tapping the left picture opens the in-screen preview layer; no new activity starts.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_preview).getVisibility());

        // the user leaves the chat at once, before the full picture's load is due
        chat.finish();
        Instrumentation screens = InstrumentationRegistry.getInstrumentation();
        screens.callActivityOnPause(chat);
        screens.callActivityOnStop(chat);
        screens.callActivityOnDestroy(chat);
        chat.getWindowManager().removeViewImmediate(chat.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cameraPictureIsSent() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = ChatJobsTest.chatWith(me, amy);

        chat.findViewById(R.id.layout_media_add).performClick();
        chat.findViewById(R.id.tv_panel_camera).performClick();
        Intent capture = AppDriver.startedForResult(chat, MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera writes its photo where the app asked
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(output, 640, 480);
        // The result carries no data: the photo is found at the output the app asked for.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        AppDriver.waitUntil("the picture at Amy's", () -> amy.heardContent("image") != null);
        JSONObject attachment = amy.heardContent("image").getJSONArray("attachments").getJSONObject(0);
        assertEquals(640, new JSONObject(attachment.getString("metadata")).getInt("image_width"));
    }

    @Test
    public void voiceMessageIsRecordedSentAndPlayedByTheReceiver() throws Exception {
        Account me = newAccount("me");
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = ChatJobsTest.chatWith(me, amy);
        AppDriver.microphoneAndCodec();

        TextView tvSend = chat.findViewById(R.id.tvSend);
        // With an empty input the button switches between text and voice. After the tap its label
        // changes and the hold-to-talk button shows.
        assertEquals("语音", tvSend.getText().toString());
        tvSend.performClick();
        assertEquals("文字", tvSend.getText().toString());
        View talk = chat.findViewById(R.id.btn_audio);
        assertEquals(View.VISIBLE, talk.getVisibility());

        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_record_popup).getVisibility());
        // 2.6 seconds counts as at least two whole seconds, enough for a message.
        Thread.sleep(2600); // the screen counts whole seconds; two or more make a message
        touch(talk, MotionEvent.ACTION_UP);

        AppDriver.waitUntil("the voice at Amy's", () -> amy.heardContent("audio") != null);
        JSONObject attachment = amy.heardContent("audio").getJSONArray("attachments").getJSONObject(0);
        assertTrue(new JSONObject(attachment.getString("metadata")).getInt("audio_duration") >= 2);

        // Amy sends it back; tapping my left voice cell plays the downloaded copy
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener keeps the shadow of the next player made, so its state and source can be
        // read.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        amy.publish(me, new JSONObject().put("media_type", "audio").put("attachments", new org.json.JSONArray().put(attachment)));
        AppDriver.waitUntil("the left voice cell", () -> cell(chat, R.id.key_chat_left_audio) != null);
        // The server's copy, fetched by its file_path, gives the bytes to compare against.
        byte[] voice = download(server().baseUrl() + "/data/" + attachment.getString("file_path"));
        // the cache then holds my own recording and the downloaded copy of it
        AppDriver.waitUntil("the download", () -> copiesInCache(voice) == 2);
        cell(chat, R.id.key_chat_left_audio).findViewById(R.id.layout_audio).performClick();
        AppDriver.waitUntil("the playing", () -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        // The player's source must be a file with exactly those bytes, so playback uses a real
        // downloaded file.
        assertArrayEquals(voice, Files.readAllBytes(new File(AppDriver.pathOf(player[0].getDataSource())).toPath()));
    }

    @Test
    public void tappedGiftIsPickedAndWithoutCoinsTheWalletIsOffered() throws Exception {
        Account me = newAccount("me"); // no coins: they come only from a purchase
        Peer amy = new Peer(newAccount("Amy"));
        ChatActivity chat = ChatJobsTest.chatWith(me, amy);

        PickGiftActivity pick = openGifts(chat);
        GridView grid = pick.findViewById(R.id.contentView);
        View send = pick.findViewById(R.id.tvNavRight);
        // Send stays disabled until a gift is picked.
        assertFalse(send.isEnabled());
        AppDriver.tap(grid, "巧克力"); // the third gift, in the row below the grid's header
        AppDriver.waitUntil("the mark on the tapped gift", () -> AppDriver.texts(marked(grid)).equals(Arrays.asList("巧克力", "50 金币")));
        assertTrue(send.isEnabled());

        send.performClick();
        AppDriver.waitUntil("the wallet offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppDriver.dialog(ShadowDialog.getLatestDialog()).contains("亲，你的金币不足哦"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AppDriver.next(WalletActivity.class);
        assertEquals(0, api("GET", "/v1/user", me.token, null).getInt("dcoin_count"));
        assertNull(amy.heardContent("gift"));
    }

    // ---- the chat screen -------------------------------------------------------------------------

    private static PickGiftActivity openGifts(ChatActivity chat) {
        chat.findViewById(R.id.layout_media_add).performClick();
        chat.findViewById(R.id.tv_panel_gift).performClick();
        PickGiftActivity pick = AppDriver.next(PickGiftActivity.class);
        GridView grid = pick.findViewById(R.id.contentView);
        // Waiting for more items than columns makes sure gifts are there beyond the grid's first
        // row.
        AppDriver.waitUntil("the gifts", () -> grid.getAdapter().getCount() > grid.getNumColumns());
        return pick;
    }

    /** the one grid cell whose selection mark shows */
    private static View marked(GridView grid) {
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View mark = grid.getChildAt(i).findViewById(R.id.img_selected);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                // A second visible mark fails the test, so the answer is the only marked cell, or
                // null when none is marked.
                assertNull("two marked cells", cell);
                cell = grid.getChildAt(i);
            }
        }
        return cell;
    }

    /** the shown chat row of the cell kind (its tag key), or null */
    private static View cell(ChatActivity chat, int tagKey) {
        ListView list = chat.findViewById(R.id.content_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are told apart by a tag set under the cell kind's key. The first shown row that
            // has it is returned.
            if (list.getChildAt(i).getTag(tagKey) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** how many files of the app's message cache hold these bytes */
    private static int copiesInCache(byte[] bytes) throws Exception {
        int copies = 0;
        File[] files = new File(FileManager.messageCachesPath()).listFiles();
        // A missing cache directory counts as empty.
        for (File f : files == null ? new File[0] : files) {
            // The length check skips reading files that cannot match.
            if (f.length() == bytes.length && Arrays.equals(bytes, Files.readAllBytes(f.toPath()))) copies++;
        }
        return copies;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, at (10, 10) inside the view. The looper is idled after
        // each event so the screen reacts before the next step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        AppDriver.idle();
    }

    // ---- the phone ---------------------------------------------------------------------------------

    /** a photo in the phone's media store */
    private static Uri galleryPhoto(int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting the row makes the fake provider assign it a file path. writeJpeg then puts the
        // bytes there.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writeJpeg(uri, width, height);
        return uri;
    }

    /** writes a JPEG to the media store row's file */
    private static void writeJpeg(Uri uri, int width, int height) throws Exception {
        String path;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The row must exist, and its DATA column gives the file's path.
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        // Makes the parent directory first, since the provider gives a path but creates no file.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), jpeg(width, height, Color.rgb(0x3A, 0x8F, 0xD0)));
    }
}
