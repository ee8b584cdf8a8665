// Stand-in for the Umeng push SDK's PushAgent. register reports this process's device token (a
// random UUID made once per process) and alias calls report success, each on the main looper.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.tag.TagManager;

import java.util.UUID;

public class PushAgent {
    private static final String DEVICE_TOKEN = UUID.randomUUID().toString();
    private static PushAgent instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TagManager tagManager = new TagManager();

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** No push service delivers messages here, so the handler is never called. */
    public void setMessageHandler(UmengMessageHandler messageHandler) {
    }

    public void register(final IUmengRegisterCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(DEVICE_TOKEN);
            }
        });
    }

    public void onAppStart() {
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        succeed(callBack);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        succeed(callBack);
    }

    private void succeed(final UTrack.ICallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(true, "");
            }
        });
    }
}
