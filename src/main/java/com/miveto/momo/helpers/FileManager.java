/*
 * Builds file paths under a folder on the external storage root, creates cache subfolders when
 * they are asked for, and writes bitmaps there as JPEG files. CachesPath is fixed once when the
 * class loads, while the root and the image and audio getters are computed again on each call.
 * Only the temp, message-cache and goodnight-cache getters create their folders, and the
 * unique-path builders go through them, so the folder exists before a file is written.
 */
package com.miveto.momo.helpers;

import android.graphics.Bitmap;
import android.os.Environment;

import com.miveto.momo.core.network.FileExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileManager {

    /**
     * Set from appRootPath in the static block. messageCachesPath and goodnightCachesPath build on
     * whatever value it holds when they run.
     */
    public static String CachesPath;

    static {
        CachesPath = appRootPath() + "caches/";
    }

    public static void cleanCaches() {

    }

    /**
     * 应用根目录
     */
    public static String appRootPath() {
        // Recomputed on every call from the external storage directory; the folder is not created
        // here.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/mf_momo/";
    }

    /**
     * 应用图片目录
     */
    public static String appImagePath() {
        return appRootPath() + "image/";
    }

    /**
     * 应用录音目录
     */
    public static String appAudioPath() {
        return appRootPath() + "audio/";
    }

    /**
     * 应用临时文件目录
     */
    public static String appTempPath() {
        // mkdirs also creates any missing parents, so the root folder appears on the first call.
        // Its result is not checked.
        String path = appRootPath() + "_temp/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 信息暂存目录
     */
    public static String messageCachesPath() {
        String path = CachesPath + "message_caches/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    public static String createUniqueMessageImageFilePath() {
        // A random UUID makes each name distinct, in the form message_caches/<uuid>.<jpeg
        // extension>. Calling it also makes sure the folder exists.
        return messageCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.JPEG.rawValue();
    }

    public static String createUniqueMessageAudioFilePath() {
        return messageCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.AMR.rawValue();
    }

    public static String createUniqueMessageVideoFilePath() {
        return messageCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.MP4.rawValue();
    }

    /**
     * Writes bmp as JPEG at quality 80 and then recycles it, so the caller must not draw the
     * bitmap afterwards. The path is returned even when the file could not be opened.
     */
    public static String saveMessageImage(Bitmap bmp) {
        String fileName = createUniqueMessageImageFilePath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    System.gc();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

    /**
     * 晚安目录
     */
    public static String goodnightCachesPath() {
        String path = CachesPath + "goodnight_caches/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    public static String createUniqueGoodnightImageFilePath() {
        return goodnightCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.JPEG.rawValue();
    }

    public static String createUniqueGoodnightAudioFilePath() {
        return goodnightCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.AMR.rawValue();
    }

    public static String createUniqueGoodnightVideoFilePath() {
        return goodnightCachesPath() + UUID.randomUUID().toString() + "." + FileExtension.MP4.rawValue();
    }

    /**
     * Here the caller chooses the name, so an existing file with that name is deleted first and
     * replaced. The bitmap is recycled the same way as in saveMessageImage.
     */
    public static String saveTempImage(Bitmap bmp, String name) {
        String fileName = appTempPath() + name;
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    System.gc();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }
}
