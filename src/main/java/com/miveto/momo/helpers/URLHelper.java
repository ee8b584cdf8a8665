/*
 * Turns server-relative file paths into full URLs under the configured data base URL. Image and
 * avatar variants add "!" plus a size suffix taken from the enums. Empty input and values starting
 * with "http" are returned unchanged, so already absolute URLs never get a suffix.
 */
package com.miveto.momo.helpers;

import android.text.TextUtils;

import com.miveto.momo.configs.AppConfig;

public class URLHelper {

    static final String SEPARATOR = "!";

    /**
     * For example, "img/a.jpg" becomes dataBaseURL + "/img/a.jpg"; the base is read on every call,
     * so config changes apply at once.
     */
    public static String dataURL(String sub) {
        if (TextUtils.isEmpty(sub)) {
            return sub;
        }
        // This prefix check also matches "https", since it only looks at the first four
        // characters.
        if (sub.startsWith("http")) {
            return sub;
        }

        String baseURL = AppConfig.getInstance().dataBaseURL;
        return baseURL + "/" + sub;
    }

    public enum ImageSize {
        Original(""),
        Default("webp"),
        ThumbNormal("t_normal_w"),
        ThumbSmall("t_small_w");
        private String value;

        ImageSize(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }
    }

    /**
     * Uses Default, so "a.jpg" becomes the data URL followed by "!webp".
     */
    public static String imageURL(String sub) {
        return imageURL(sub, ImageSize.Default);
    }

    public static String imageURL(String sub, ImageSize size) {
        if (TextUtils.isEmpty(sub)) {
            return sub;
        }
        // Checked here as well as in dataURL because the size suffix would otherwise be appended
        // to absolute URLs.
        if (sub.startsWith("http")) {
            return sub;
        }

        String fileUrl = dataURL(sub);
        // Original has an empty suffix, so it yields the plain data URL with no separator.
        if (!TextUtils.isEmpty(size.rawValue())) {
            return  fileUrl + SEPARATOR + size.rawValue();
        }
        return fileUrl;

    }

    public enum AvatarSize {
        Original(""),
        Big("a_big_w"),
        Normal("a_normal_w"),
        Small("a_small_w");
        private String value;

        AvatarSize(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }
    }

    public static String avatarURL(String sub) {
        return avatarURL(sub, AvatarSize.Normal);
    }

    /**
     * For example, avatarURL("u.png") uses Normal and gives the data URL followed by
     * "!a_normal_w".
     */
    public static String avatarURL(String sub, AvatarSize so) {
        if (TextUtils.isEmpty(sub)) {
            return sub;
        }
        if (sub.startsWith("http")) {
            return sub;
        }

        String fileURL = dataURL(sub);
        // fileURL cannot be empty at this point since sub was not, so only the suffix check
        // decides.
        if (!TextUtils.isEmpty(fileURL) && !TextUtils.isEmpty(so.rawValue())) {
            return fileURL + SEPARATOR + so.rawValue();
        }
        return fileURL;
    }
}
