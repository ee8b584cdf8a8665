/*
 * Shows an in-app update prompt driven by a JSON record cached under "latest_updates", then either
 * opens the app-store page or downloads the package itself. autoShowNoticeDialog parses the
 * record, limits non-forced prompts to one per day and compares version codes before showing the
 * first dialog. Its positive button can lead to showDownloadDialog, which starts mdownApkRunnable
 * on a worker thread. The worker shares progress and cancelFlag with the UI and reports through
 * mHandler, which moves the bar, installs on completion or shows a toast on failure. forceUpdate
 * is set by autoShowNoticeDialog, and showDownloadDialog reads it to decide whether a cancel
 * button exists.
 */
package com.miveto.momo.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.CoreConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.utils.CommonUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    private Context mContext;

    //返回的安装包url
    private String apkUrl = "";

    private AlertDialog alertDialog1;
    private AlertDialog alertDialog2;

    //进度条
    private ProgressBar mProgress;
    /**
     * Message codes posted from the download thread to mHandler; each one selects a single UI
     * reaction.
     */
    private static final int DOWNLOADING = 1;
    private static final int DOWNLOADED = 2;
    private static final int DOWNLOAD_FAILED = 3;
    // 下载包安装路径
    private static final String savePath = CoreConfig.getInstance().tempPath();
    /**
     * The file name is appended with no separator of its own, so it lands inside savePath only
     * when that path ends with one; each download overwrites it.
     */
    private static final String saveFileName = savePath + "latest.apk";
    //进度值
    private int progress;
    //终止标记
    private boolean cancelFlag = false;

    /**
     * Starts as true, so a download dialog opened without an earlier autoShowNoticeDialog call
     * gets no cancel button.
     */
    private boolean forceUpdate = true;

    public UpdateManager(Context context) {
        this.mContext = context;
    }


    /**
     * Returns without showing anything in four cases: the record has fewer than three keys or
     * fails to parse; a non-forced prompt was shown within the last day; or the record offers no
     * newer version code.
     */
    public void autoShowNoticeDialog() {
        String latest_updates = UsageStateUtil.getInstance().getString("latest_updates");

        int versionCode;
        String version, update_tips;
        boolean force_update;
        int update_type;

        String url;

        try {
            JSONObject jsonObject = new JSONObject(latest_updates);

            if (jsonObject.length() < 3) {
                LogUtil.d("UpdateManager", "not data");
                return;
            }

            // optInt and optString give 0 and an empty string for missing keys, so a record
            // without version_code cannot pass the version check below.
            versionCode = jsonObject.optInt("version_code");
            version = jsonObject.optString("version");
            update_tips = jsonObject.optString("update_tips");
            force_update = jsonObject.optInt("force_update") == 1;
            update_type = jsonObject.optInt("update_type");
            url = jsonObject.optString("url");

            // Server tips use <br/> as line breaks, while AlertDialog messages need real newlines.
            update_tips = update_tips.replaceAll("<br/>", "\n");

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.d("UpdateManager", "not data");
            return;
        }

        // N久只显示一次
        if ( ! force_update) {
            int showed_at = UsageStateUtil.getInstance().getInt("keyShowUpdateAt");
            // Times are in seconds. For example, shown at 1,000,000 and checked at 1,050,000 gives
            // 50,000, which is within 86,400, so the prompt is skipped; forced updates bypass this
            // window.
            if ((System.currentTimeMillis() / 1000) - showed_at <= 86400) {
                LogUtil.d("UpdateManager", "N久只显示一次");
                return;
            }
        }

        // Stored before the version check, so these fields take the record's values even when no
        // dialog follows.
        forceUpdate = force_update;
        apkUrl = url;

        if (versionCode <= CommonUtil.getVersionCode(mContext)) {
            LogUtil.d("UpdateManager", "versionCode <");
            return;
        }

        // only one
        int now = (int) (System.currentTimeMillis() / 1000);
        // Stamped only after every check has passed, so the one-day window counts from the last
        // prompt actually shown.
        UsageStateUtil.getInstance().setInt("keyShowUpdateAt", now);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本 ："+version);
        builder.setMessage(update_tips);
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Type 0 opens the store listing for this package, and type 1 downloads directly;
                // any other value just closes the dialog.
                switch (update_type) {
                    case 0:
                        try {
                            Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, "error，未能启动应用市场", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        showDownloadDialog();
                        break;
                }
            }
        });

        // Forced updates get no dismiss button, and setCancelable(false) below also blocks
        // back-key dismissal, so the update action is the only way out.
        if ( ! force_update) {
            builder.setNegativeButton("待会更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        alertDialog1 = builder.create();
        alertDialog1.setCancelable(false);
        alertDialog1.show();
    }

    public void showDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在更新");

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // Kept in a field because mHandler updates this bar from later messages.
        View v = inflater.inflate(R.layout.layout_softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);

        // Cancel only raises cancelFlag, which the worker checks after writing its current chunk.
        if ( ! forceUpdate) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    cancelFlag = true;
                }
            });
        }

        alertDialog2 = builder.create();
        alertDialog2.setCancelable(false);
        alertDialog2.show();

        // Reset before the thread starts, so a cancel from an earlier download does not stop this
        // one at once.
        cancelFlag = false;
        downloadAPK();
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                int length = conn.getContentLength();
                is = conn.getInputStream();

                File file = new File(savePath);
                if (!file.exists()) {
                    // mkdir creates only the last directory level, so the parent of savePath must
                    // already exist.
                    file.mkdir();
                }
                String apkFile = saveFileName;
                File ApkFile = new File(apkFile);
                fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte buf[] = new byte[1024];

                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Percent of the content length read so far; for example, 512,000 of 1,024,000
                    // bytes gives 50.
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    mHandler.sendEmptyMessage(DOWNLOADING);
                    // A read of zero or fewer bytes marks the end of the stream. Only this path
                    // posts DOWNLOADED and so triggers installation; leaving the loop through
                    // cancelFlag installs nothing.
                    if (numread <= 0) {
                        //下载完成通知安装
                        mHandler.sendEmptyMessage(DOWNLOADED);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!cancelFlag);

                fos.close();
                is.close();
            } catch (Exception e) {
                // Any failure while connecting, reading or writing ends up here, and mHandler
                // reports it as a toast.
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                e.printStackTrace();
            } finally {
                // Repeats the closes above so the streams are also released when an exception
                // skipped them.
                closeQuietly(fos);
                closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Does nothing for null, and discards any exception from close, so cleanup in finally cannot
     * replace the outcome already reported.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void downloadAPK() {
        new Thread(mdownApkRunnable).start();
    }

    private void installAPK() {
        AppUtil.installApk(mContext, saveFileName);
    }

    /**
     * Created without a looper argument, so it handles messages on the thread that constructed
     * this object; the bar, dialog and toast it touches belong to that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING:
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOADED:
                    if (alertDialog2 != null) {
                        alertDialog2.dismiss();
                    }
                    installAPK();
                    break;
                case DOWNLOAD_FAILED:
                    Toast.makeText(mContext, "网络断开，请稍候再试", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
}
