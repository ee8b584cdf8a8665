// Stand-in for the Umeng push SDK's TagManager: adding tags reports success to the callback, on
// the main looper.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.common.inter.ITagManager;

public class TagManager {
    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    public TagManager() {
    }

    public void addTags(final TCallBack callBack, final String... tags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onMessage(true, new ITagManager.Result(tags));
            }
        });
    }
}
