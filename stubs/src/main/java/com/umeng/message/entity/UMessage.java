// Stand-in for the Umeng push SDK's UMessage: a pushed message's custom payload and extras.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String custom;
    public Map<String, String> extra;
}
