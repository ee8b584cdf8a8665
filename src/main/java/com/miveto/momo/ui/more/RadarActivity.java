/*
 * Shows the current user's avatar and, after six seconds, opens LuckyUserActivity and closes
 * itself. This happens only if the screen was not paused in the meantime and the login check
 * passes. The avatar URL comes from the locally stored user record.
 */
package com.miveto.momo.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.base.BaseActivity;

import io.realm.Realm;

public class RadarActivity extends BaseActivity
{
    /**
     * Cleared in onPause, so leaving the screen before the six-second delay ends cancels the jump
     * to LuckyUserActivity.
     */
    boolean validate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_radar);
        initComponent();
        validate = true;

        new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A message that arrives after destruction does nothing.
                if(activityDestroyed()) return;
                showLucky();
            }
        }.sendEmptyMessageDelayed(0, 6000);
    }

    private void initComponent()
    {
        ImageView imageView = findViewById(R.id.img_avatar);
        String avatarURL = null;
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (userID != null)
        {
            // The Realm instance is opened and closed here, so only the URL string, not the User
            // object, is used after close.
            Realm realm = Realm.getDefaultInstance();
            User user = UserHelper.userWithUserID(userID, realm);
            if (user != null)
            {
                avatarURL = URLHelper.avatarURL(user.avatarURLString);
            }
            realm.close();
        }
        // With no stored user or avatar, the image keeps its layout default.
        if (avatarURL != null)
        {
            Glide.with(context).load(avatarURL).apply(new RequestOptions().circleCrop()).into(imageView);
        }

        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void showLucky()
    {
        if (validate && AppUtil.checkLogin(context))
        {
            startActivity(new Intent(context, LuckyUserActivity.class));
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        validate = false;
    }
}
