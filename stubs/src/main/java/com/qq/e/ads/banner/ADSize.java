// Stand-in for the Tencent GDT ad SDK's banner ADSize.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
