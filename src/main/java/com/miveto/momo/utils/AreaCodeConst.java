package com.miveto.momo.utils;

/**
 * International calling codes for the area-code pickers: areas() are the labels shown and codes()
 * the codes at the same index, mainland China first.
 */
public class AreaCodeConst {

    private static final String[][] areaCodes = {
            {"中国大陆", "+86"},
            {"中国香港", "+852"},
            {"中国澳门", "+853"},
            {"中国台湾", "+886"},
            {"美国", "+1"},
            {"加拿大", "+1"},
            {"日本", "+81"},
            {"韩国", "+82"},
            {"新加坡", "+65"},
            {"马来西亚", "+60"},
            {"泰国", "+66"},
            {"越南", "+84"},
            {"菲律宾", "+63"},
            {"印度尼西亚", "+62"},
            {"印度", "+91"},
            {"澳大利亚", "+61"},
            {"新西兰", "+64"},
            {"英国", "+44"},
            {"法国", "+33"},
            {"德国", "+49"},
            {"意大利", "+39"},
            {"西班牙", "+34"},
            {"荷兰", "+31"},
            {"俄罗斯", "+7"},
            {"巴西", "+55"},
            {"阿联酋", "+971"},
    };

    /**
     * Labels such as "中国大陆 +86".
     */
    public static String[] areas() {
        String[] areas = new String[areaCodes.length];
        for (int i = 0; i < areaCodes.length; i++) {
            areas[i] = areaCodes[i][0] + " " + areaCodes[i][1];
        }
        return areas;
    }

    /**
     * Codes such as "+86"; the screens drop the "+".
     */
    public static String[] codes() {
        String[] codes = new String[areaCodes.length];
        for (int i = 0; i < areaCodes.length; i++) {
            codes[i] = areaCodes[i][1];
        }
        return codes;
    }
}
