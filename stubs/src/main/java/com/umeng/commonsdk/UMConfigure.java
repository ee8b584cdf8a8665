// Stand-in for the Umeng common SDK's UMConfigure. Analytics are a service with no place here:
// the calls do nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
