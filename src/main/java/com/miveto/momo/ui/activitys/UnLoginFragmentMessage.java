/*
 * Inflates whatever layout layoutId() names and sends a tap on its btn_login to LoginActivity;
 * UnLoginFragmentMore overrides only layoutId() to reuse the same wiring with its own layout.
 */
package com.miveto.momo.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.R;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.ui.base.BaseFragment;

/**
 * The 聊天 (Message) tab while nobody is logged in: a short text and a button to the login screen.
 */
public class UnLoginFragmentMessage extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View mView = inflater.inflate(layoutId(), container, false);

        // Any layout that layoutId() returns must contain a view with id btn_login.
        mView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        });

        return mView;
    }

    protected int layoutId() {
        return R.layout.fragment_unlogin_message;
    }
}
