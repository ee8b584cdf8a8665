package com.miveto.momo.utils;

import java.util.Calendar;

public class TimeUtil {

    /**
     * Unix seconds of today's local midnight.
     */
    public static long todayStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static final String[] zodiacs = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    // The day of each month (January first) on which the sign that month ends in begins.
    private static final int[] zodiacStartDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * The star sign of a birthday, month 1 to 12: (3, 21) gives "白羊座", (3, 20) "双鱼座".
     */
    public static String getZodiac(int month, int day) {
        int index = month - 1;
        if (day < zodiacStartDays[index]) {
            index = (index + 11) % 12;
        }
        return zodiacs[index];
    }
}
