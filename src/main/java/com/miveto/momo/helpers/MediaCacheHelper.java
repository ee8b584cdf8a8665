/*
 * Gives a chat message's attachment as a local file path, downloading it first when no local copy
 * exists. While the download runs, the message's state in Realm is set to Downloading. Success
 * stores the file path and Downloaded, and failure restores the earlier state. Both outcomes are
 * passed to the optional Callback. The download callbacks find the message again by its ID in a
 * Realm instance of their own.
 */
package com.miveto.momo.helpers;

import android.text.TextUtils;

import com.miveto.momo.core.network.Downloader;
import com.miveto.momo.models.DownloadState;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;

import io.realm.Realm;

import java.io.File;

public class MediaCacheHelper {

    public interface Callback {
        void onFailure(int code, String status, String message);
        void onCompletion(String filePath);
    }

    /**
     * Returns without calling the callback when a download is already running or the attachment
     * URL is empty. A cached file is reported synchronously through onCompletion.
     */
    public static void cachedAttachmentOfMessageOrCache(Message message, Callback callback) {
        Realm realm = null;
        // Checking the Downloading state first stops a second download of the same attachment from
        // starting.
        if (message.realmGet$downloadState() == DownloadState.Downloading.rawValue()) {
            return;
        }
        // When a local name is stored but the file is gone, execution falls through and the
        // attachment is downloaded again.
        if (!TextUtils.isEmpty(message.realmGet$localAttachmentName())) {
            File file = new File(message.realmGet$localAttachmentName());
            if (file.exists()) {
                if (null != callback) {
                    callback.onCompletion(message.realmGet$localAttachmentName());
                }
                return;
            }
        }
        String url = URLHelper.dataURL(message.realmGet$attachmentURLString());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Saved so that a failed download puts the message back in its earlier state instead of
        // leaving it at Downloading.
        final int previousState = message.realmGet$downloadState();
        // Realm writes need a transaction. This instance is opened and closed just for the state
        // change.
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        message.realmSet$downloadState(DownloadState.Downloading.rawValue());
        realm.commitTransaction();
        realm.close();

        // Only the ID crosses into the download callbacks, which look the message up again in
        // their own Realm instance.
        final String messageID = message.realmGet$messageID();

        // Stays empty for media types other than image, audio and video, or when the type lookup
        // returns null.
        String filePath = "";
        Message.MessageMediaType type = Message.MessageMediaType.valueOf(message.realmGet$mediaType());
        if (null != type) {
            switch (type) {
                case Image:
                    filePath = FileManager.createUniqueMessageImageFilePath();
                    break;
                case Audio:
                    filePath = FileManager.createUniqueMessageAudioFilePath();
                    break;
                case Video:
                    filePath = FileManager.createUniqueMessageVideoFilePath();
                    break;
                default:
                    break;
            }
        }

        Downloader.downloadFile(url, filePath, new Downloader.Callback() {
            @Override
            public void onFailure(int code, String status, String message) {
                Realm callbackRealm = Realm.getDefaultInstance();
                Message storedMessage = MessageHelper.messageWithMessageID(messageID, callbackRealm);
                if (null != storedMessage) {
                    callbackRealm.beginTransaction();
                    // The message is matched by ID and may have been deleted meanwhile, so a null
                    // result skips the write but still reports failure.
                    storedMessage.realmSet$downloadState(previousState);
                    callbackRealm.commitTransaction();
                }
                callbackRealm.close();

                if (null != callback) {
                    callback.onFailure(code, status, message);
                }
            }

            @Override
            public void onCompletion(String filePath) {
                Realm callbackRealm = Realm.getDefaultInstance();
                Message storedMessage = MessageHelper.messageWithMessageID(messageID, callbackRealm);
                if (null != storedMessage) {
                    callbackRealm.beginTransaction();
                    // The path given by the downloader is stored, so the next call returns it
                    // through the file check without downloading.
                    storedMessage.realmSet$localAttachmentName(filePath);
                    storedMessage.realmSet$downloadState(DownloadState.Downloaded.rawValue());
                    callbackRealm.commitTransaction();
                }
                callbackRealm.close();

                if (null != callback) {
                    callback.onCompletion(filePath);
                }
            }
        });
    }
}
