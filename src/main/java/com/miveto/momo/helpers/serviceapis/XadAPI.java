/*
 * Fetches ad entries from a fixed ad endpoint and downloads ad files to local storage. bannerAD
 * and diyAD send placement parameters and parse the response's "results" array into Xad objects;
 * bannerAD delivers only the first, diyAD the whole list. download runs an AsyncTask whose
 * transfer happens in doInBackground, while listener calls go through the task's pre, progress and
 * post hooks. Whether a download succeeded is decided only by whether mErrMsg was set.
 */
package com.miveto.momo.helpers.serviceapis;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class XadAPI {
    /**
     * A full URL, used as the request url by both ad calls.
     */
    private static String API = "https://ads.example/AI/Xad/ads";

    /**
     * For one download the order is onPreExecute, then zero or more onProgress, then exactly one
     * of onCompletion or onFailure.
     */
    public interface OnDownloadXadListener {
        void onPreExecute();
        void onProgress(long current, long total);
        void onCompletion(String file);
        void onFailure();
    }

    public static class Xad {
        public enum Action {
           Install,
           Webview
        }

        public String ID;
        public String name;
        public String intro;
        public String logo;
        public String image;
        public String packageName;
        public String targetUrl;
        public String type;
        public Action action;

        /**
         * optString returns "" for missing keys, so every field is non-null and the string switch
         * cannot throw. Any action other than "install", including a missing one, becomes Webview.
         */
        public static Xad parse(JSONObject object) {
            Xad xad = new Xad();
            xad.ID = object.optString("id");
            xad.name = object.optString("name");
            xad.intro = object.optString("intro");
            xad.logo = object.optString("logo");
            xad.image = object.optString("image");
            xad.packageName = object.optString("package_name");
            xad.targetUrl = object.optString("target_url");
            xad.type = object.optString("type");

            String actionString = object.optString("action");
            switch (actionString) {
                case "install":
                    xad.action = Action.Install;
                    break;
                case "webview":
                    xad.action = Action.Webview;
                    break;
                default:
                    xad.action = Action.Webview;
            }

            return xad;
        }

        /**
         * A null or empty array yields an empty list, never null, and entries that are not JSON
         * objects are skipped.
         */
        public static ArrayList<Xad> parse(JSONArray array) {
            ArrayList<Xad> xads = new ArrayList<>();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) continue;
                    Xad xad = Xad.parse(object);
                    if (xad == null) continue;
                    xads.add(xad);
                }
            }

            return xads;
        }
    }

    /**
     * Exactly one callback method runs per response.
     */
    public static void bannerAD(String mediumID, String placementID, @Nullable String ext, final ResultCallback<Xad> callback) {
        String url = API;

        RequestParams params = new RequestParams();
        params.put("medium_id", mediumID);
        params.put("placement_id", placementID);
        params.put("placement_type", "banner");
        if (!TextUtils.isEmpty(ext)) {
            params.put("ext", ext);
        }

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray results = obj.optJSONArray("results");
                ArrayList<Xad> xads = Xad.parse(results);
                // No parsable ads, including a missing "results" array, is reported as a failure
                // with an empty RequestError rather than as a null completion.
                if (xads.isEmpty()) {
                    callback.onFailure(new RequestError(0, "", ""));
                } else {
                    // Only the first ad is used even when the server returns several.
                    Xad xad = xads.get(0);
                    callback.onCompletion(xad);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void diyAD(String mediumID, String placementID, @Nullable String ext, int adCount, final ResultsCallback<Xad> callback) {
        String url = API;

        // adCount is clamped to 1..20, so 0 becomes 1 and 35 becomes 20.
        if (adCount < 1) adCount = 1;
        if (adCount > 20) adCount = 20;

        RequestParams params = new RequestParams();
        params.put("medium_id", mediumID);
        params.put("placement_id", placementID);
        params.put("placement_type", "diy");
        params.put("count", adCount);
        if (!TextUtils.isEmpty(ext)) {
            params.put("ext", ext);
        }

        ApiRequest.request(ApiRequest.Method.GET, url, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray results = obj.optJSONArray("results");
                ArrayList<Xad> xads = Xad.parse(results);
                // An empty list is delivered as a success, unlike bannerAD.
                callback.onCompletion(xads);
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void download(final String saveName, final String adURL, final OnDownloadXadListener listener) {
        // execute() passes no arguments; everything the task needs is captured from the method
        // parameters.
        new AsyncTask<Object, Object, Object>() {
            // Set only when the background transfer throws; empty means success in onPostExecute.
            String mErrMsg = "";

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onPreExecute();
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                long startMilliSeconds = System.currentTimeMillis();

                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(adURL);
                    conn = (HttpURLConnection) url.openConnection();
                    // The connection times out after 10 s and each read after 20 s.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    conn.setInstanceFollowRedirects(true);

                    // getContentLength reports the server's declared size. When it is 0 the loop
                    // is skipped, leaving an empty file that still counts as success.
                    int len = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    // saveName is used as a file path, and FileOutputStream creates or truncates
                    // that file.
                    File file = new File(saveName);
                    fos = new FileOutputStream(file);
                    byte data[] = new byte[8 * 1024];
                    int rlen;
                    // lastPercent stores the byte count at the last report, not a percentage; both
                    // counts are turned into percentages below.
                    int lastPercent = 0, downloadedLen = 0;
                    if (len != 0)
                    while ((rlen = is.read(data)) > 0) {
                        fos.write(data, 0, rlen);
                        downloadedLen += rlen;
                        // The 100L makes the product a long, since 100 times an int byte count
                        // overflows int past about 21 MB. For len=1,000,000 with the last report
                        // at 90,112 bytes (p=9), 98,304 bytes gives c=9 and no report, and 106,496
                        // bytes gives c=10, which reports.
                        final long c = 100L * downloadedLen / len;
                        final long p = 100L * lastPercent / len;

                        // report progress once at least one more percent has been downloaded
                        if (c - p >= 1) {
                            long currentMillSeconds = System.currentTimeMillis();
                            // The int counts are boxed as Integer, which onProgressUpdate casts
                            // back.
                            publishProgress(downloadedLen, len);
                            lastPercent = downloadedLen;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // never empty, unlike a message, so onPostExecute reports the failure
                    mErrMsg = e.toString();
                } finally {
                    // The connection and file are released even after an exception; errors while
                    // closing are only logged and do not set mErrMsg.
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The result is unused; the outcome travels through mErrMsg.
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if (listener != null) {
                    // values[0] is the downloaded byte count and values[1] the declared total,
                    // widened to long.
                    listener.onProgress((Integer) values[0], (Integer) values[1]);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // On success the listener receives saveName, the path the bytes were written to.
                if (TextUtils.isEmpty(mErrMsg)) {
                    if (listener != null) {
                        listener.onCompletion(saveName);
                    }
                } else if (listener != null) {
                    listener.onFailure();
                }
            }
        }.execute();
    }
}
