package com.miveto.momo.ui.activitys;

import com.miveto.momo.R;

/**
 * The 我的 (Mine) tab while nobody is logged in: a short text and a button to the login screen.
 */
public class UnLoginFragmentMore extends UnLoginFragmentMessage {

    @Override
    protected int layoutId() {
        return R.layout.fragment_unlogin_more;
    }
}
