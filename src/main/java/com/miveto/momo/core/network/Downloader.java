/*
 * Downloads a URL to a local path through the OkHttp client from OkHttpClientInstance and reports
 * the outcome to a Callback on OkHttp's background thread. The response body is copied to the file
 * in 2048-byte chunks while a running byte count is logged. On success onCompletion receives the
 * same path that was passed in.
 */
package com.miveto.momo.core.network;

import android.util.Log;

import com.miveto.momo.core.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {
    /**
     * onFailure gets -1 for a transport error, the HTTP status and message for an error response,
     * and 0 for a missing body or an I/O error while saving.
     */
    public interface Callback {
        void onCompletion(String path);
        void onFailure(int errorCode, String error, String description);
    }
    private static final String TAG = Downloader.class.getSimpleName();
    public static void downloadFile(final String url, final String saveFilePath, final Callback callback) {
        final File file = new File(saveFilePath);
        Request request = new Request.Builder().url(url).build();
        OkHttpClientInstance.getInstance().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "downLoadFile onFailure, call: " + call.toString());
                if (callback != null) {
                    callback.onFailure(-1, "", "");
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // A response with no body ends with failure code 0 before any file is opened.
                if (responseBody == null) {
                    callback.onFailure(0, "", "");
                    return;
                }
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    byte[] buffer = new byte[2048];
                    // contentLength is -1 when the server sends no length; here it is only logged,
                    // never compared with the bytes written.
                    long total = responseBody.contentLength();
                    Log.e(TAG, "total------>" + total);
                    long current = 0;
                    inputStream = responseBody.byteStream();
                    // An error status is reported as failure and the file is left untouched.
                    if (!response.isSuccessful()) {
                        if (callback != null) {
                            callback.onFailure(response.code(), response.message(), "");
                        }
                        return;
                    }
                    // Opening the stream creates the file or truncates an existing one; a missing
                    // parent directory makes this throw, which is reported as code 0.
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        current += read;
                        fileOutputStream.write(buffer, 0, read);
                        Log.e(TAG, "current------>" + current);
                    }
                    // onCompletion runs after flush but before the streams are closed in finally.
                    fileOutputStream.flush();
                    if (callback != null) {
                        callback.onCompletion(saveFilePath);
                    }
                } catch (IOException e) {
                    // Covers failures opening the file and reading or writing mid-transfer; the
                    // callback gets code 0 with empty messages.
                    e.printStackTrace();
                    LogUtil.d(TAG, "downLoadFile onFailure, call: " + call.toString());
                    if (callback != null) {
                        callback.onFailure(0, "", "");
                    }
                } finally {
                    // Errors while closing are only logged, because the callback has already been
                    // told the outcome.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });
    }
}
