/*
 * Routes a notification tap to the screen chosen by the integer "target_page" extra and forwards
 * all incoming extras to that screen. If the application has not finished booting it opens
 * SplashActivity instead, and if the extra is missing it shows an error toast. It finishes itself
 * in every case.
 */
package com.miveto.momo.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.chat.ChatActivity;

public class NotificationControllerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        immersive = false;
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("target_page")) {
            goToTargetPage(getIntent());
        } else {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void goToTargetPage(Intent intent) {
        Intent target = null;

        // 是否已初始化
        boolean hasBooted = MyApplication.getApplication().isBooted();
        if (hasBooted) {
            int targetPage = intent.getIntExtra("target_page", 0);
            // 120 opens ChatActivity and 121 opens NoticeListActivity. Any other value, including
            // the default 0, leaves target null, so nothing starts and the activity just finishes.
            switch (targetPage) {
                case 120: {
                    target = new Intent(context, ChatActivity.class);
                    break;
                }
                case 121: {
                    target = new Intent(context, NoticeListActivity.class);
                    break;
                }
            }
        } else {
            target = new Intent(context, SplashActivity.class);
        }

        if (target != null) {
            // Copies every extra, including target_page, so the target screen or SplashActivity
            // receives the original payload.
            target.putExtras(intent);
            startActivity(target);
        }
        finish();
    }
}
