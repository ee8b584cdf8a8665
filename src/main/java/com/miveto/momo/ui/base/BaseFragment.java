/*
 * Base fragment that merges resume, pause, hidden changes and user-visible hints into one active
 * state, and fires onFragmentResume or onFragmentPause only when that state flips. The fragment
 * counts as active only when both isResume and isVisibleToUser are true. Each change passes
 * through updateIsActive, which also forwards the callbacks to child BaseFragments that are
 * themselves active. Destruction is tracked so activityDestroyed also works below API 17.
 */
package com.miveto.momo.ui.base;

import android.os.Build;
import android.support.v4.app.Fragment;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.xlog.XLogSystem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    private boolean isResume = true;
    private boolean isVisibleToUser = true;

    /**
     * 0 means inactive and 1 means active; the value changes only inside updateIsActive, so
     * repeated resumes or visibility hints don't fire the callbacks twice.
     */
    protected int _activeState = 0;
    private boolean mIsDestroyed = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints given before the fragment is attached are dropped, and the new visibility is not
        // stored.
        if (getFragmentManager() == null) {
            LogUtil.d(TAG, "getFragmentManager null");
            return;
        }
        this.isVisibleToUser = isVisibleToUser;
        updateIsActive();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getFragmentManager() == null) {
            LogUtil.d(TAG, "getFragmentManager null");
            return;
        }
        isVisibleToUser = !hidden;
        updateIsActive();
    }


    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        updateIsActive();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
        updateIsActive();
    }

    private void updateIsActive() {
        if (getActivity() == null) {
            return;
        }

        // The order is symmetric: on activation the fragment resumes before its children, and on
        // deactivation the children pause first.
        if (isResume && isVisibleToUser) {
            if (_activeState == 0) {
                _activeState = 1;
                onFragmentResume();
                updateChild(_activeState);
            }
        } else {
            if (_activeState == 1) {
                _activeState = 0;
                updateChild(_activeState);
                onFragmentPause();
            }
        }
    }

    public void onFragmentResume() {
        LogUtil.d(TAG, "onFragmentResume");
        MobclickAgent.onPageStart(TAG);
        XLogSystem.onResume(this);
    }

    public void onFragmentPause() {
        LogUtil.d(TAG, "onFragmentPause");
        MobclickAgent.onPageEnd(TAG);
        XLogSystem.onPause(this);
    }

    private void updateChild(int state) {
        if (activityDestroyed()) {
            return;
        }
        if (getChildFragmentManager() == null) {
            return;
        }
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment childFragment = (BaseFragment) fragment;
                // Only children that consider themselves active get the call, and their own
                // _activeState is left as is; for example, a parent pausing with an active child
                // calls the child's onFragmentPause while the child stays at 1.
                if (childFragment._activeState == 1) {
                    if (state == 0) {
                        childFragment.onFragmentPause();
                    } else {
                        childFragment.onFragmentResume();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    public boolean activityDestroyed() {
        if (getActivity() == null) {
            return true;
        }
        if (getActivity().isFinishing()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            return getActivity().isDestroyed();
        }
        return mIsDestroyed;
    }
}
