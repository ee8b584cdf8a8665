// Stand-in for the Tencent GDT ad SDK's NativeExpressADView. The stand-in never loads an ad, so
// none is ever made; it is an empty view.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
    }
}
