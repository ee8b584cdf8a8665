/*
 * Base activity on top of ImmersiveActivity that reports resume and pause to MobclickAgent
 * analytics and XLogSystem. It gives subclasses optional navigation bar views and tracks
 * destruction, so callers can check whether the activity is still usable.
 */
package com.miveto.momo.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.helpers.xlog.XLogSystem;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends ImmersiveActivity {

    /**
     * getClass() is the runtime subclass, so each screen logs under its own name.
     */
    public final String TAG = getClass().getSimpleName();

    protected View layoutNav;
    protected TextView tvNavTitle;
    protected ImageView ivNavLeft;
    protected TextView tvNavRight;
    protected ImageView ivNavRight;

    private boolean mIsDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This must run after the layout is set; before that, or when the layout lacks an id, the
     * fields stay null.
     */
    protected void initNavigationBar() {
        layoutNav = findViewById(R.id.layoutNav);
        tvNavTitle = (TextView) findViewById(R.id.tvNavTitle);
        ivNavLeft = (ImageView) findViewById(R.id.ivNavLeft);
        tvNavRight = (TextView) findViewById(R.id.tvNavRight);
        ivNavRight = (ImageView) findViewById(R.id.ivNavRight);
    }

    /**
     * The disabled state is also shown by halving the alpha; nothing happens if the right text
     * view was never found.
     */
    protected void setNavRightEnable(boolean enable) {
        if (tvNavRight != null) {
            tvNavRight.setEnabled(enable);
            if (enable) {
                tvNavRight.setAlpha(1f);
            } else {
                tvNavRight.setAlpha(0.5f);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        XLogSystem.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        XLogSystem.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    /**
     * On API 17 and above the platform value is used; below that, the flag set in onDestroy gives
     * the answer.
     */
    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= 17) {
            return super.isDestroyed();
        } else {
            return mIsDestroyed;
        }
    }

    public boolean activityDestroyed() {
        return getActivity() == null || isDestroyed() || getActivity().isFinishing();
    }
}
