/*
 * Handles a push-notification click delivered through Umeng's UmengNotifyClickActivity. It logs
 * the "body" extra, parses it as JSON to read body.custom.type, using an empty string if either
 * object is missing, then opens SplashActivity and finishes.
 */
package com.miveto.momo.ui.activitys;

import android.content.Intent;

import com.miveto.momo.core.LogUtil;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotifyClickActivity extends UmengNotifyClickActivity {

    private static String TAG=OSNotifyClickActivity.class.getName();

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String s = intent.getStringExtra("body");
        LogUtil.d(TAG,"payload: "+s);
        // A JSONException from a malformed payload is only printed, and the SplashActivity launch
        // below still runs.
        try {
            JSONObject obj=new JSONObject(s);
            JSONObject body=obj.optJSONObject("body");
            JSONObject custom=body==null?null:body.optJSONObject("custom");
            String type=custom==null?"":custom.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }
}
