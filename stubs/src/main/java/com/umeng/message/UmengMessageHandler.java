// Stand-in for the Umeng push SDK's UmengMessageHandler, which the app subclasses. No push service
// delivers messages here, so the defaults show nothing.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage message) {
    }

    public void dealWithCustomMessage(Context context, UMessage message) {
    }
}
