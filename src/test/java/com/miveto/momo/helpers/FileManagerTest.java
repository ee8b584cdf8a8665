/*
 * Saves a 40×30 bitmap through FileManager.saveMessageImage under Robolectric, then checks the
 * returned path, the width decoded from the written file, and that the source bitmap is recycled
 * afterwards.
 */
package com.miveto.momo.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileManagerTest {

    @Test
    public void savedMessageImageIsAJpegInTheMessageCachesAndTheBitmapIsRecycled() {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        String path = FileManager.saveMessageImage(bmp);

        assertTrue(path.startsWith(FileManager.CachesPath + "message_caches/"));
        assertTrue(path.endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reading bounds decodes only the header, so an outWidth of 40 confirms the file holds an
        // image of the source's width without loading its pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(path).getPath(), o);
        assertEquals(40, o.outWidth);
        assertTrue(bmp.isRecycled());
    }
}
