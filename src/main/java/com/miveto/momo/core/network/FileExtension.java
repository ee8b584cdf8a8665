/*
 * Pairs each supported media type with its file extension text and its MIME type; for example M4A
 * gives "m4a" and "audio/m4a".
 */
package com.miveto.momo.core.network;

public enum FileExtension {
    JPEG("jpg"),MP4("mp4"),M4A("m4a"),AMR("amr"),WAV("wav"),MP3("mp3");
    private String value;
    FileExtension(String value) {
        this.value = value;
    }
    public String rawValue() { return value; }
    /**
     * Every constant has its own case, so "" is not returned for any of them.
     */
    public String mimeType() {
        switch (this) {
            case JPEG:
                return "image/jpeg";
            case MP4:
                return "video/mp4";
            case M4A:
                return "audio/m4a";
            case AMR:
                return "audio/amr";
            case WAV:
                return "audio/wav";
            case MP3:
                return "audio/mp3";
            default:
                return "";
        }
    }
}
