package com.miveto.momo.helpers.aliyunoss;

import android.content.Context;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.OkHttpClientInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Uploads files to the object store named by the configs: an HTTP PUT of the file's bytes to
 * endpoint/bucket/objectName. The upload needs no credentials, so stsUrl and callbackURL are
 * taken as the callers pass them and not used. One instance may serve several uploads at once.
 */
public class OSSService {

    private static final String TAG = "OSSService";

    private String endpoint;
    private String bucket;

    public OSSService(Context context, String endpoint, String bucket, String stsUrl, String callbackURL) {
        this.endpoint = endpoint;
        this.bucket = bucket;
    }

    /**
     * Reports progress while sending and then onSuccess(objectName), all on OkHttp's thread. A
     * missing file, a network error or an error status gives onFailure(objectName) there; an
     * endpoint that makes no URL (configs not loaded yet) gives it at once on the caller's thread.
     */
    public void asyncUploadFile(String localPath, final String objectName, final OSSUploadCallback cb) {
        HttpUrl url = HttpUrl.parse(endpoint + "/" + bucket + "/" + objectName);
        if (url == null) {
            LogUtil.e(TAG, "bad endpoint: " + endpoint);
            cb.onFailure(objectName);
            return;
        }
        final File file = new File(localPath);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                long current = 0;
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        sink.write(buffer, 0, count);
                        current += count;
                        cb.onProgress(current, total);
                    }
                } finally {
                    in.close();
                }
            }
        };
        Request request = new Request.Builder().url(url).put(body).build();
        LogUtil.d(TAG, "[PUT] " + url);
        OkHttpClientInstance.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "upload failed: " + objectName + ", " + e);
                cb.onFailure(objectName);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean successful = response.isSuccessful();
                LogUtil.d(TAG, "upload " + objectName + ": " + response.code());
                response.close();
                if (successful) {
                    cb.onSuccess(objectName);
                } else {
                    cb.onFailure(objectName);
                }
            }
        });
    }
}
