// Stand-in for the Tencent GDT ad SDK's native ADSize (width and height in dp).
package com.qq.e.ads.nativ;

public class ADSize {
    public ADSize(int width, int height) {
    }
}
