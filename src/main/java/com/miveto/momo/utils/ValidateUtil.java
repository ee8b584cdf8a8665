package com.miveto.momo.utils;

import java.util.regex.Pattern;

public class ValidateUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // A mainland China mobile number: 11 digits starting with 13 to 19.
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // Words of money changing hands, as in the chat's safety tip (red packets, loans, top-ups).
    private static final Pattern PECUNIARY = Pattern.compile("红包|转账|借钱|汇款|打钱|充值|话费|银行卡|支付宝|收款|付款");
    // QQ or WeChat named, or a run of 5 to 11 digits such as a QQ number.
    private static final Pattern QQ_OR_WX = Pattern.compile("(?i)qq|扣扣|企鹅|微信|weixin|wechat|wx|vx|v信|\\d{5,11}");

    public static boolean isEmail(String text) {
        return EMAIL.matcher(text).matches();
    }

    public static boolean isMobileNO(String text) {
        return MOBILE.matcher(text).matches();
    }

    public static boolean isPecuniary(String text) {
        return PECUNIARY.matcher(text).find();
    }

    public static boolean containsQQOrWX(String text) {
        return QQ_OR_WX.matcher(text).find();
    }
}
