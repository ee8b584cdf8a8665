package com.miveto.momo.configs;

/**
 * Fixed values of the app. Keys of outside services are placeholders.
 */
public class Consts {

    /**
     * API bases tried in order when the configured apiBaseURL is empty or fails (no trailing
     * slash). The setting momo.api_base_url points the app at another server.
     */
    public static String[] defaultApiBaseURLs() {
        return new String[]{System.getProperty("momo.api_base_url", "http://127.0.0.1:8360")};
    }

    /**
     * Homepage base used before the configs arrive: the first default API base.
     */
    public static final String BaseURL = defaultApiBaseURLs()[0];

    /**
     * Page paths under the homepage base, also shipped under assets/www.
     */
    public static final String AgreementURL = "/agreement.html";
    public static final String PrivacyURL = "/privacy.html";

    /**
     * User ID of the sender of system notices.
     */
    public static final String NoticeUserID = "10000";

    public static class Amap {
        public static String appKey() {
            return "YOUR_AMAP_KEY";
        }
    }

    public static class Mob {
        public static final String APPKEY = "YOUR_MOB_APPKEY";
        public static final String APPSECRET = "YOUR_MOB_APPSECRET";
    }

    /**
     * Keys of the media metadata JSON of attachments.
     */
    public static class MetaData {
        public static final String imageWidth = "image_width";
        public static final String imageHeight = "image_height";
        public static final String thumbnailString = "thumbnail_string";
        public static final String audioDuration = "audio_duration";
    }

    /**
     * Sizes of image cells in the chat, in dp.
     */
    public static class ChatCell {
        public static final float mediaPreferredWidth = 150;
        public static final float mediaPreferredHeight = 150;
        public static final float mediaMinWidth = 60;
        public static final float mediaMinHeight = 60;
    }
}
