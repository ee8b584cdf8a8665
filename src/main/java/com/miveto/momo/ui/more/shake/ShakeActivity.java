/*
 * Listens to the accelerometer only between onResume and onPause and turns a strong enough reading
 * into a ShakeAPI request. At most one request is in flight, guarded by isShaking and a time
 * window in lastShakeTime. shakeTimes, isShaking and the views are shared by the sensor callback
 * and the request callbacks. The callbacks move back to the UI thread before touching them.
 * showUser stores shakedUser before making the result card visible, and the card's click reads it.
 */
package com.miveto.momo.ui.more.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ShakeAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.people.adapter.PeopleCardAdapter;

/**
 * 摇一摇: a shake of the phone (acceleration beyond SHAKE_THRESHOLD on any axis) asks ShakeAPI for
 * a user; the one found shows as a card (avatar, nickname, distance) that opens their profile.
 */
public class ShakeActivity extends BaseActivity implements SensorEventListener {

    /**
     * m/s² on one axis; gravity alone gives about 9.8.
     */
    private static final float SHAKE_THRESHOLD = 17f;
    /**
     * Shakes closer together than this (ms) count once.
     */
    private static final long SHAKE_INTERVAL = 1500;

    /**
     * Put back in tvTips after every request, on success and on failure alike.
     */
    private static final String TIPS = "摇一摇手机，找到有缘人";

    private SensorManager sensorManager;

    private TextView tvTips;
    private View layoutResult;
    private ImageView imgAvatar;
    private TextView tvName;
    private TextView tvDistance;

    /**
     * Shakes sent so far on this screen; ShakeAPI sends it as curr_times.
     */
    private int shakeTimes = 0;
    /**
     * True while a shake request is in flight; shakes meanwhile are ignored.
     */
    private boolean isShaking = false;
    /**
     * Wall-clock time in ms of the last accepted shake; the initial 0 lets the first shake
     * through.
     */
    private long lastShakeTime = 0;
    private DiscoveredUser shakedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);

        initComponent();
        bindEvent();

        // Fetched here because onResume, which runs after onCreate, registers with it.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("摇一摇");

        tvTips = (TextView) findViewById(R.id.tv_tips);
        layoutResult = findViewById(R.id.layout_result);
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvDistance = (TextView) findViewById(R.id.tv_distance);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ProfileActivity.createIntent(context, shakedUser.userID));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so no readings, and no shakes, arrive while the
        // screen is not in the foreground.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Example: a reading of (3, 18.5, 4) counts as a shake on y alone, since any single axis
        // above 17 is enough.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (Math.abs(x) > SHAKE_THRESHOLD || Math.abs(y) > SHAKE_THRESHOLD || Math.abs(z) > SHAKE_THRESHOLD) {
            long now = System.currentTimeMillis();
            // Example: a shake at 10000 ms after one accepted at 9000 ms is dropped (1000 < 1500).
            // One at 10600 ms passes if no request is in flight. Dropped readings leave
            // lastShakeTime alone, so a long shake does not keep extending the window.
            if (isShaking || now - lastShakeTime < SHAKE_INTERVAL) {
                return;
            }
            lastShakeTime = now;
            shake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void shake() {
        // Set here and cleared only in the two callbacks, so at most one request is outstanding.
        isShaking = true;
        tvTips.setText("正在寻找有缘人...");
        LogUtil.d(TAG, "shake: " + shakeTimes);

        // The count is sent before the increment below, so the first shake sends 0, the second 1,
        // and so on.
        ShakeAPI.shake(ShakeAPI.Type.User, shakeTimes, new ResultCallback<ShakeAPI.ShakeResult>() {
            @Override
            public void onFailure(RequestError error) {
                // Returns early, before any view or field is touched, when activityDestroyed()
                // reports the screen gone.
                if (activityDestroyed()) return;
                // The fields and views are changed on the UI thread because the callback's thread
                // is not assumed to be it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isShaking = false;
                        tvTips.setText(TIPS);
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final ShakeAPI.ShakeResult result) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isShaking = false;
                        tvTips.setText(TIPS);
                        // An ad result, or one that does not parse, has no user.
                        if (result != null && result.user != null) {
                            showUser(result.user);
                        } else {
                            Toast.makeText(context, "没有摇到人，再摇一次试试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Incremented once the request is issued, not on its result, so failed shakes are counted
        // too.
        shakeTimes++;
    }

    private void showUser(DiscoveredUser user) {
        shakedUser = user;
        layoutResult.setVisibility(View.VISIBLE);

        // circleCrop crops the loaded avatar to a circle before it goes into imgAvatar.
        Glide.with(context).load(URLHelper.avatarURL(user.avatarURLString))
                .apply(new RequestOptions().circleCrop()).into(imgAvatar);
        tvName.setText(user.nickname);

        // distance is boxed, so a null value, and 0 or below, show empty text instead of a
        // formatted distance.
        tvDistance.setText(user.distance != null && user.distance > 0 ? PeopleCardAdapter.distanceText(user.distance) : "");
    }
}
