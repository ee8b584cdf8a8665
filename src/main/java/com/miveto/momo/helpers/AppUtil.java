/*
 * Static helpers used across the app's screens. There are gates that check login, a bound mobile
 * or email, and a stored record-audio flag; each shows a dialog and returns false when its check
 * fails. The rest are an APK installer, a report flow, image and video metadata JSON, and
 * formatters that turn timestamps, codes and place names into display strings. Login and binding
 * state come from UserSharedPreferencesUtil, the audio flag from UsageStateUtil, and the
 * registration order from AppConfig's "reg_order" control, which regOrder parses and
 * checkBindAccount uses to pick a binding screen. The gates return at once; the user's choice in a
 * dialog only starts another activity later.
 */
package com.miveto.momo.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.OthersAPI;
import com.miveto.momo.ui.account.BindEmailActivity;
import com.miveto.momo.ui.account.BindMobileActivity;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.ui.account.OtherBindEmailActivity;
import com.miveto.momo.ui.account.OtherBindMobileActivity;
import com.miveto.momo.ui.activitys.NeedLoginDialogActivity;
import com.miveto.momo.ui.widget.ActionSheet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    /**
     * Opens the need-login dialog activity from the application context, passing in the "relogin"
     * extra whether a stored access token exists. With a token, the dialog is shown at most once,
     * guarded by the ReLoginShowed flag; without one, it is shown on every call.
     */
    public static void showNeedLogin() {
        UserSharedPreferencesUtil spUtil = UserSharedPreferencesUtil.getInstance();
        boolean relogin = !TextUtils.isEmpty(spUtil.getAccessToken());
        if (relogin) {
            if (spUtil.getReLoginShowed()) {
                return;
            }
            spUtil.setReLoginShowed(true);
        }
        Context context = MyApplication.getContext();
        Intent intent = new Intent(context, NeedLoginDialogActivity.class);
        intent.putExtra("relogin", relogin);
        // The application context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the stored login state at once; when not logged in, it also shows a dialog whose
     * confirm button opens LoginActivity. So false means the caller should stop, not that the user
     * declined, and the context must be one that can host an AlertDialog.
     */
    public static boolean checkLogin(final Context context) {
        boolean logined = UserSharedPreferencesUtil.getInstance().isLogined();
        if (!logined) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("您还未登录哦，请先登录")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes when either an email or a mobile number is stored. Otherwise it shows a dialog and
     * returns false. On confirm, whichever of "mobile" and "email" comes first in regOrder() picks
     * the binding screen, and getPwVersion() above zero chooses the Bind screen over the OtherBind
     * one.
     */
    public static boolean checkBindAccount(final Context context) {
        final UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        boolean bindEmail = !TextUtils.isEmpty(userSpUtil.getEmail());
        boolean bindMobile = !TextUtils.isEmpty(userSpUtil.getMobile());
        if (!bindEmail && !bindMobile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("要先绑定账号才能进行此操作，现在去绑定?")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] regOrder = AppUtil.regOrder();

                            // 100 marks a name that is not listed. If neither name appears, both
                            // stay 100, the comparison below is false and email is chosen; the
                            // default {"email"} gives mobile 100 and email 0, again email.
                            // Example: ["mobile","email"] gives 0 and 1, so mobile. If a name
                            // repeats, its last position wins.
                            int mobileIndex = 100;  // mobile
                            int emailIndex = 100;  // email

                            for (int i = 0; i < regOrder.length; i++) {
                                String item = regOrder[i];
                                if ("mobile".equals(item)) {
                                    mobileIndex = i;
                                }
                                if ("email".equals(item)) {
                                    emailIndex = i;
                                }
                            }

                            if (mobileIndex < emailIndex) {
                                // mobile > email
                                if (userSpUtil.getPwVersion() > 0) {
                                    context.startActivity(new Intent(context, BindMobileActivity.class));
                                } else {
                                    context.startActivity(new Intent(context, OtherBindMobileActivity.class));
                                }
                            } else {
                                // email > mobile
                                if (userSpUtil.getPwVersion() > 0) {
                                    context.startActivity(new Intent(context, BindEmailActivity.class));
                                } else {
                                    context.startActivity(new Intent(context, OtherBindEmailActivity.class));
                                }
                            }

                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Same gate as checkBindAccount but only for a stored mobile number; on confirm, the password
     * version picks between the two mobile screens the same way.
     */
    public static boolean checkOrBindMobile(final Context context) {
        final UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        boolean bindMobile = !TextUtils.isEmpty(userSpUtil.getMobile());
        if (!bindMobile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("要先绑定手机号才能进行此操作，现在去绑定?")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (userSpUtil.getPwVersion() > 0) {
                                context.startActivity(new Intent(context, BindMobileActivity.class));
                            } else {
                                context.startActivity(new Intent(context, OtherBindMobileActivity.class));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Email counterpart of checkOrBindMobile, with the same false-at-once return and the same
     * password-version choice of screen.
     */
    public static boolean checkOrBindEmail(final Context context) {
        final UserSharedPreferencesUtil userSpUtil = UserSharedPreferencesUtil.getInstance();
        boolean bindEmail = !TextUtils.isEmpty(userSpUtil.getEmail());
        if (!bindEmail) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("要先绑定邮箱才能进行此操作，现在去绑定?")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (userSpUtil.getPwVersion() > 0) {
                                context.startActivity(new Intent(context, BindEmailActivity.class));
                            } else {
                                context.startActivity(new Intent(context, OtherBindEmailActivity.class));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the stored flag was set by an earlier call, so it reflects whether
     * this dialog was answered, not the system permission state. Both buttons set the flag, so
     * after either is pressed later calls pass without a dialog; dismissing the dialog without a
     * button leaves the flag unset.
     */
    public static boolean determinateRecordAudioPermission(final Context context) {
        final UsageStateUtil usageStateUtil = UsageStateUtil.getInstance();
        boolean determinate = usageStateUtil.getDeterminateRecordAudio();
        if (!determinate) {
            String message = context.getString(R.string.app_name) + "需要获取录音权限才能继续此次操作,您同意吗？";
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            usageStateUtil.setDeterminateRecordAudio(true);

                            // Opens the microphone as 8000 Hz mono 16-bit PCM and stops it again
                            // without reading any audio. Each step has its own try, so a failure
                            // in starting or stopping still lets release() run and free the
                            // recorder.
                            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                            try {
                                audioRecord.startRecording();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                audioRecord.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                audioRecord.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining also sets the flag, so this follow-up notice is the last
                            // prompt this method shows.
                            usageStateUtil.setDeterminateRecordAudio(true);

                            new AlertDialog.Builder(context)
                                    .setMessage("请一定要授予录音权限才能正常使用哦")
                                    .setNegativeButton("知道了", null)
                                    .show();
                        }
                    })
                    .show();

            return false;
        } else {
            return true;
        }
    }


    /**
     * Starts the system installer for the file at apkPath and returns silently when that file does
     * not exist.
     */
    public static void installApk(Context context, String apkPath) {
        File apk = new File(apkPath);
        if (!apk.exists()) {
            return;
        }

        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri apkUri = FileProvider.getUriForFile(context, "com.miveto.momo.fileprovider", apk);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Holds what report() sends: the target's ID and one of the Type strings, passed unchanged to
     * OthersAPI.report.
     */
    public static class ReportObject {
        public static class Type {
            public final static String USER = "user";
            public final static String FEED = "feed";
            public final static String CIRCLE = "circle";
        }

        public String targetID;
        public String type;

        public ReportObject(String targetID, String type) {
            this.targetID = targetID;
            this.type = type;
        }
    }

    /**
     * Shows a cancelable action sheet of four report reasons and sends a report for the chosen
     * one. The switch positions 0 to 3 must stay in the same order as the addItems arguments, and
     * any other position does nothing.
     */
    public static void report(final Activity activity, final ReportObject reportObject) {
        ActionSheet actionSheet = new ActionSheet(activity);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems(OthersAPI.ReportReason.Porno.description(),
                OthersAPI.ReportReason.Advertising.description(),
                OthersAPI.ReportReason.Scams.description(),
                OthersAPI.ReportReason.Other.description());
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                switch (itemPosition) {
                    case 0:
                        reportWithReason(activity, reportObject, OthersAPI.ReportReason.Porno);
                        break;
                    case 1:
                        reportWithReason(activity, reportObject, OthersAPI.ReportReason.Advertising);
                        break;
                    case 2:
                        reportWithReason(activity, reportObject, OthersAPI.ReportReason.Scams);
                        break;
                    case 3:
                        reportWithReason(activity, reportObject, OthersAPI.ReportReason.Other);
                        break;
                    default:
                        break;
                }
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    private static void reportWithReason(final Activity activity, final ReportObject reportObject, OthersAPI.ReportReason reason) {
        // Both outcomes show a toast through runOnUiThread, so the toast appears on the main
        // thread whichever thread the API calls back on; a null activity skips it.
        ApiRequest.RequestCallback callback = new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "举报成功，感谢有你", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // type and targetID come straight from the ReportObject, and reason is the enum value
        // matching the tapped row.
        OthersAPI.report(reportObject.type, reportObject.targetID, reason, callback);
    }

    /**
     * Reads only the image header, because inJustDecodeBounds makes decodeFile fill outWidth and
     * outHeight without allocating a bitmap. Returns those sizes as a JSON string under the
     * Consts.MetaData keys.
     */
    public static String metaDataStringOfImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        JSONObject metaDataObject = new JSONObject();
        try {
            metaDataObject.put(Consts.MetaData.imageWidth, width);
            metaDataObject.put(Consts.MetaData.imageHeight, height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaDataObject.toString();
    }

    /**
     * videoPath is not read; the result always holds width 0, height 0 and an empty thumbnail
     * string, under the same keys as for images.
     */
    public static String metaDataStringOfVideo(String videoPath) {
        JSONObject metaDataObject = new JSONObject();
        try {
            metaDataObject.put(Consts.MetaData.imageWidth, 0);
            metaDataObject.put(Consts.MetaData.imageHeight, 0);
            metaDataObject.put(Consts.MetaData.thumbnailString, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaDataObject.toString();
    }

    /**
     * 根据时间戳生成聊天记录中的时间
     *
     * @param time       单位：秒
     */
    public static String getChatLogTime(Context context, long time) {

        // time is in seconds, hence the multiplication by 1000. Both times use the same pattern in
        // the device's default time zone, and fields are cut out by fixed positions: 0-4 year, 5-7
        // month, 8-10 day, 11-16 hours and minutes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeJava = formatter.format(time * 1000);
        String timeNowJava = formatter.format(new Date());

        int timeJavaYear = Integer.parseInt(timeJava.substring(0, 4));
        int timeJavaMonth = Integer.parseInt(timeJava.substring(5, 7));
        int timeJavaDay = Integer.parseInt(timeJava.substring(8, 10));

        int timeNowJavaYear = Integer.parseInt(timeNowJava.substring(0, 4));
        int timeNowJavaMonth = Integer.parseInt(timeNowJava.substring(5, 7));
        int timeNowJavaDay = Integer.parseInt(timeNowJava.substring(8, 10));

        // A different year gives the date only, and the same month and day gives HH:mm. The same
        // month with today's day exactly one greater gives the localized yesterday string, and
        // anything else gives the date. Example: a time on day 14 viewed on day 15 of the same
        // month shows yesterday; viewed on day 16 it shows its date.
        if (timeNowJavaYear != timeJavaYear) {
            return timeJava.substring(0, 10);
        } else if (timeNowJavaMonth == timeJavaMonth && timeNowJavaDay == timeJavaDay) {
            return timeJava.substring(11, 16);
        } else if (timeNowJavaMonth == timeJavaMonth && (timeNowJavaDay - timeJavaDay == 1)) {
            return context.getString(R.string.yesterday);
        } else {
            return timeJava.substring(0, 10);
        }
    }

    /**
     * 根据时间戳生成时间
     *
     * @param time       单位：秒
     * @return HH:mm, yesterday HH:mm or yyyy-MM-dd HH:mm
     */
    public static String getChatTime(Context context, long time) {
        // Same parsing and branches as getChatLogTime, but each result keeps the time.
        // substring(0, 16) is the date with hours and minutes, and the yesterday case appends
        // HH:mm after a space.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeJava = formatter.format(time * 1000);
        String timeNowJava = formatter.format(new Date());

        int timeJavaYear = Integer.parseInt(timeJava.substring(0, 4));
        int timeJavaMonth = Integer.parseInt(timeJava.substring(5, 7));
        int timeJavaDay = Integer.parseInt(timeJava.substring(8, 10));

        int timeNowJavaYear = Integer.parseInt(timeNowJava.substring(0, 4));
        int timeNowJavaMonth = Integer.parseInt(timeNowJava.substring(5, 7));
        int timeNowJavaDay = Integer.parseInt(timeNowJava.substring(8, 10));

        if (timeNowJavaYear != timeJavaYear) {
            return timeJava.substring(0, 16);
        } else if (timeNowJavaMonth == timeJavaMonth && timeNowJavaDay == timeJavaDay) {
            return timeJava.substring(11, 16);
        } else if (timeNowJavaMonth == timeJavaMonth && (timeNowJavaDay - timeJavaDay == 1)) {
            return context.getString(R.string.yesterday) + " " + timeJava.substring(11, 16);
        } else {
            return timeJava.substring(0, 16);
        }
    }

    /**
     * timestamp is in seconds; 0, 1 and -1 return an empty string instead of an age.
     */
    public static String getAge(long timestamp) {
        if (timestamp == 1 || timestamp == -1 || timestamp == 0) {
            return "";
        } else {
            Calendar cal = Calendar.getInstance();
            Calendar birthDay = Calendar.getInstance();
            cal.setTime(new Date());
            birthDay.setTime(new Date(timestamp * 1000));

            // Year difference, minus one while today's month and day come before the birthday's.
            // Example: today is May 30, the birthday is July 19, and a difference of 30 gives 29.
            int age = cal.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, but multiplying by 100 still orders month before day
            // because a day never exceeds 31, so both sides compare as month-day numbers.
            int nowMonthDay = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            int birthMonthDay = birthDay.get(Calendar.MONTH) * 100 + birthDay.get(Calendar.DAY_OF_MONTH);
            if (nowMonthDay < birthMonthDay) {
                age--;
            }
            return age + "";
        }
    }

    /**
     * Joins the non-empty parts, leaving the country out when it equals the literal in the check.
     * Country and province each carry a trailing space, so ("", "P", "C") gives "P C", ("X", "P",
     * null) gives "X P ", and all empty gives "".
     */
    public static String hometown(String country, String province, String city) {
        String str = "";
        if (!TextUtils.isEmpty(country) && !country.equals("中国")) {
            str += country + " ";
        }
        if (!TextUtils.isEmpty(province)) {
            str += province  + " ";
        }
        if (!TextUtils.isEmpty(city)) {
            str += city;
        }
        return str;
    }

    /**
     * Codes 1 and 2 map to their labels; any other value, including 0, gives an empty string.
     */
    public static String genderStr(int gender) {
        if (gender == 1) {
            return "男";
        } else if (gender == 2) {
            return "女";
        } else {
            return "";
        }
    }

    /**
     * Codes 1 to 3 map to labels; anything else gives an empty string.
     */
    public static String orientation(int orientation) {
        if (orientation == 1) {
            return "异性恋";
        } else if (orientation == 2){
            return "同性恋";
        } else if (orientation == 3) {
            return "双性恋";
        } else {
            return "";
        }
    }

    /**
     * Codes 1 and 2 map to labels; anything else gives an empty string.
     */
    public static String relationship(int relationship) {
        if (relationship == 1) {
            return "单身";
        } else if (relationship == 2) {
            return "已有对象";
        } else {
            return "";
        }
    }

    /**
     * Parses the "reg_order" control as a JSON array of strings and returns its items in order. An
     * empty array, or text that is not a JSON array (the "" default makes the JSONArray
     * constructor throw), falls back to {"email"}, so the result is never empty.
     */
    public static String[] regOrder() {
        String regOrder = AppConfig.getInstance().getControl("reg_order", "");
        try {
            JSONArray array = new JSONArray(regOrder);
            if (array.length() > 0) {
                ArrayList<String> list = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    String aObj = array.optString(i);
                    list.add(aObj);
                }

                String[] data = new String[list.size()];
                list.toArray(data);
                return data;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new String[]{ "email" };
    }

}
