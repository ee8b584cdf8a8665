/*
 * Decides when to show the "rate us" dialog and records the user's answer in UsageStateUtil.
 * showNormalRateDialog is held back by a stored unix time, which is pushed 1800 seconds ahead each
 * time the user picks "下次". autoForceRateUs first checks whether the user has already rated and
 * reads two AppConfig switches. Depending on those and a sensitive-city flag, it shows either the
 * normal dialog or a stronger-worded one that ignores the time gate, telling the caller through
 * isForce which one it was. Every path ends in showRateUsDialog, which opens the app's market page
 * and turns button clicks into RateUsAction calls.
 */
package com.miveto.momo.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.miveto.momo.configs.AppConfig;

public class RateUsUtil {

    /**
     * Holds, as unix seconds, the earliest time the normal dialog may appear again; it is written
     * only by the "下次" button.
     */
    private static String keyRateUsTime = "rateus_time";
    /**
     * Running count of "下次" clicks; it is incremented and stored but never read for any decision
     * here.
     */
    private static String keyRateUsRefuses = "rateus_refuses";

    public interface RateUsAction {
        void onRate(boolean isMarketError);
        void onCancel();
    }

    public interface ForceRateUsAction {
        void onRate(boolean isForce, boolean isMarketError);
        void onCancel(boolean isForce);
    }

    /**
     * Returns whether a dialog was shown. For example, with a stored time of 1001800 the call
     * returns false while now is 1001799, and shows the dialog once now reaches 1001800.
     */
    public static boolean showNormalRateDialog(Context context, RateUsAction rateUsAction) {
        int allowTime = UsageStateUtil.getInstance().getInt(keyRateUsTime);
        int now = (int) (System.currentTimeMillis() / 1000);
        if (allowTime > now) {
            return false;
        }

        showRateUsDialog(context, "支持我们一下，给我们好评吧，让更多人来跟你抒发心事交流情感", rateUsAction);
        return true;
    }

    /**
     * Returns false without showing anything if the user has already pressed the rate button
     * before, or if the "access_rate" control is 0.
     */
    public static boolean autoForceRateUs(Context context, ForceRateUsAction forceRateUsAction) {
        boolean rateUsState = UsageStateUtil.getInstance().getRateUsState();
        if (rateUsState) {
            return false;
        }

        // Control values default to 0 when absent, so both the feature and the forced variant are
        // off unless configured.
        int rateUsConfig = AppConfig.getInstance().getControl("access_rate", 0);
        if (rateUsConfig == 0) {
            return false;
        }

        int forceConfig = AppConfig.getInstance().getControl("access_rate_force", 0);
        // With forcing disabled, the normal time-gated dialog is used, and the caller is told
        // isForce is false.
        if (forceConfig == 0) {
            RateUsAction rateUsAction = new RateUsAction() {
                @Override
                public void onRate(boolean isMarketError) {
                    if (forceRateUsAction != null) {
                        forceRateUsAction.onRate(false, isMarketError);
                    }
                }

                @Override
                public void onCancel() {
                    if (forceRateUsAction != null) {
                        forceRateUsAction.onCancel(false);
                    }
                }
            };

            return showNormalRateDialog(context, rateUsAction);
        }

        // Sensitive cities always get the normal, time-gated dialog even when forcing is enabled.
        boolean isSensitiveCity = UsageStateUtil.getInstance().isSensitiveCity();
        if (isSensitiveCity) {
            RateUsAction rateUsAction = new RateUsAction() {
                @Override
                public void onRate(boolean isMarketError) {
                    if (forceRateUsAction != null) {
                        forceRateUsAction.onRate(false, isMarketError);
                    }
                }

                @Override
                public void onCancel() {
                    if (forceRateUsAction != null) {
                        forceRateUsAction.onCancel(false);
                    }
                }
            };

            return showNormalRateDialog(context, rateUsAction);
        }

        RateUsAction rateUsAction = new RateUsAction() {
            @Override
            public void onRate(boolean isMarketError) {
                if (forceRateUsAction != null) {
                    forceRateUsAction.onRate(true, isMarketError);
                }
            }

            @Override
            public void onCancel() {
                if (forceRateUsAction != null) {
                    forceRateUsAction.onCancel(true);
                }
            }
        };

        // The forced variant skips the time-gate check entirely, so it appears on every call until
        // the rate state is set.
        showRateUsDialog(context, "亲,到应用市场给我们5星好评,即可永久免费使用此功能(大家都在免费用，你也一起来吧)", rateUsAction);
        return true;
    }

    public static void showRateUsDialog(Context context, String text, RateUsAction rateUsAction) {
        //设置可允许弹框的时间
        int now = (int) (System.currentTimeMillis() / 1000);

        // now is captured when the dialog is built, so the postponement counts from when the
        // dialog appeared, not from when the button was pressed.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("现在去好评", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The rated state is set before the market launch is attempted, so it
                        // stays true even when no market app can be opened.
                        UsageStateUtil.getInstance().setRateUsState(true);
                        try{
                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Needed because context may not be an Activity, and starting an
                            // Activity from a non-Activity context requires a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "error，未能启动应用市场", Toast.LENGTH_SHORT).show();
                            if (rateUsAction != null) {
                                rateUsAction.onRate(true);
                            }
                            return;
                        }

                        if (rateUsAction != null) {
                            rateUsAction.onRate(false);
                        }
                    }
                })
                .setNegativeButton("下次", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 3600/2 is 1800 seconds; for example, shown at 1000000, the next allowed
                        // time becomes 1001800.
                        int setTime = now + 3600/2;
                        UsageStateUtil.getInstance().setInt(keyRateUsTime, setTime);

                        int count = UsageStateUtil.getInstance().getInt(keyRateUsRefuses);
                        // Reads and writes the refusal count without locking, and each click adds
                        // exactly one.
                        UsageStateUtil.getInstance().setInt(keyRateUsRefuses, count+1);

                        if (rateUsAction != null) {
                            rateUsAction.onCancel();
                        }
                    }
                }).show();
    }
}
