/*
 * Shows the three conditions a user must meet before creating a circle: a bound mobile number, an
 * account age and a creation interval. The create button is enabled only when the server response
 * and the locally saved mobile number show all three conditions hold. onCreate lays out the rows
 * hidden, wires the clicks, asks CirclesAPI for the privileges, and registers a receiver for
 * BROADCAST_CLOSE so this screen closes once the next step has created a circle. The privilege
 * callback fills the rows on the UI thread. Returning from BindMobileActivity with RESULT_OK
 * repeats the query, and the create button opens CreateInfoActivity.
 */
package com.miveto.momo.ui.circles.newcircle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.ui.account.BindMobileActivity;
import com.miveto.momo.ui.base.BaseActivity;

import org.json.JSONObject;

public class CreateCircleActivity extends BaseActivity {
    /**
     * Same action string as CreateInfoActivity.BROADCAST_CLOSE, which that activity broadcasts
     * after a successful creation, so MyReceiver finishes this screen then.
     */
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_CREATE_CHANNEL";
    private TextView tvCheckBindMobile;
    private TextView tvBind;
    private TextView tvCheckTime;
    private TextView tvCheckInterval;
    private Button btnCreate;
    /**
     * Matched in onActivityResult so that only a return from the bind screen reruns
     * checkPrivilege.
     */
    private static final int REQUEST_BIND_MOBILE = 12;
    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there guards a destroy
     * that happens before registration.
     */
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_activity_create_circle);

        initComponent();

        bindEvent();

        // Issued after the views are found and hidden so the asynchronous callback can fill them
        // in; until it succeeds the rows stay invisible and the button stays disabled.
        checkPrivilege();

        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_CLOSE);
        registerReceiver(receiver, filter);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("申请创建圈子");

        tvCheckBindMobile = (TextView) findViewById(R.id.tv_check_bind_mobile);
        tvBind = (TextView) findViewById(R.id.tv_bind);
        tvCheckTime = (TextView) findViewById(R.id.tv_check_time);
        tvCheckInterval = (TextView) findViewById(R.id.tv_check_interval);
        btnCreate = (Button) findViewById(R.id.btn_create);

        // Rows stay hidden until checkPrivilege succeeds, so no default state shows while loading;
        // INVISIBLE keeps their space in the layout, while GONE on the bind link does not.
        tvCheckBindMobile.setVisibility(View.INVISIBLE);
        tvBind.setVisibility(View.GONE);
        tvCheckTime.setVisibility(View.INVISIBLE);
        tvCheckInterval.setVisibility(View.INVISIBLE);

        // Stays disabled until checkPrivilege sees all three conditions met.
        btnCreate.setEnabled(false);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back in onActivityResult under REQUEST_BIND_MOBILE.
                startActivityForResult(new Intent(context, BindMobileActivity.class), REQUEST_BIND_MOBILE);
            }
        });

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CreateInfoActivity.class));
            }
        });
    }

    private void checkPrivilege() {
        CirclesAPI.checkCreateCirclePrivilege(new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                // The response may arrive after the activity is gone; touching views or showing a
                // toast is then skipped.
                if (activityDestroyed())
                    return;

                // Posting to the UI thread lets the toast show whichever thread the callback runs
                // on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject data) {
                if (activityDestroyed())
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or empty privilege object falls back to state 0 (not met) and
                        // the default hour text, and only state 1 counts as met; e.g.
                        // {"state":1,"point":"72"} gives a check mark and 72 in the text, while an
                        // absent key gives a cross and "3*24".
                        JSONObject timePrivilege = data.optJSONObject("time_privilege");
                        int timeState = 0;
                        String timeHours = "3*24";
                        if (timePrivilege != null && timePrivilege.length() > 0) {
                            timeState = timePrivilege.optInt("state", 0);
                            timeHours = timePrivilege.optString("point", "3*24");
                        }

                        JSONObject intervalPrivilege = data.optJSONObject("interval_privilege");
                        int intervalState = 0;
                        String intervalHours = "24";
                        if (intervalPrivilege != null && intervalPrivilege.length() > 0) {
                            intervalState = intervalPrivilege.optInt("state", 0);
                            intervalHours = intervalPrivilege.optString("point", "24");
                        }

                        Drawable drawableOk = ContextCompat.getDrawable(getActivity(), R.drawable.common_ok);
                        Drawable drawableNo = ContextCompat.getDrawable(getActivity(), R.drawable.common_no);

                        // The mobile condition is judged from the locally saved user preferences,
                        // not the server response; a missing number also reveals the bind link.
                        if (!TextUtils.isEmpty(UserSharedPreferencesUtil.getInstance().getMobile())) {
                            tvCheckBindMobile.setCompoundDrawablesWithIntrinsicBounds(drawableOk, null, null, null);
                            tvBind.setVisibility(View.GONE);
                        } else {
                            tvCheckBindMobile.setCompoundDrawablesWithIntrinsicBounds(drawableNo, null, null, null);
                            tvBind.setVisibility(View.VISIBLE);
                        }

                        if (timeState == 1) {
                            tvCheckTime.setCompoundDrawablesWithIntrinsicBounds(drawableOk, null, null, null);
                        } else {
                            tvCheckTime.setCompoundDrawablesWithIntrinsicBounds(drawableNo, null, null, null);
                        }
                        // The point string is inserted verbatim, so the default "3*24" appears as
                        // written, not computed.
                        tvCheckTime.setText("注册已经" + timeHours + "小时");

                        if (intervalState == 1) {
                            tvCheckInterval.setCompoundDrawablesWithIntrinsicBounds(drawableOk, null, null, null);
                        } else {
                            tvCheckInterval.setCompoundDrawablesWithIntrinsicBounds(drawableNo, null, null, null);
                        }
                        tvCheckInterval.setText("每" + intervalHours + "小时只能创建一个圈子");

                        tvCheckBindMobile.setVisibility(View.VISIBLE);
                        tvCheckTime.setVisibility(View.VISIBLE);
                        tvCheckInterval.setVisibility(View.VISIBLE);

                        // All three conditions must hold to enable the button and restore full
                        // opacity; otherwise only the alpha drops to 0.1 and the enabled flag is
                        // left as it was.
                        if (timeState == 1 && intervalState == 1 && !TextUtils.isEmpty(UserSharedPreferencesUtil.getInstance().getMobile())) {
                            btnCreate.setEnabled(true);
                            btnCreate.setAlpha(1.0f);
                        } else {
                            btnCreate.setAlpha(0.1f);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes this screen when a circle has been created, so going back from the new
            // circle does not return here.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bind reruns the check; a cancelled bind leaves the rows as they were.
        if (requestCode == REQUEST_BIND_MOBILE && resultCode == RESULT_OK) {
            checkPrivilege();
        }
    }
}
