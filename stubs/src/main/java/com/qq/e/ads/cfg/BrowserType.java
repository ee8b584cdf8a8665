// Stand-in for the Tencent GDT ad SDK's BrowserType: where a clicked ad would open.
package com.qq.e.ads.cfg;

public enum BrowserType {
    Inner
}
