/*
 * Four public string constants whose values are the lowercase words message, feed, photo and
 * circle.
 */
package com.miveto.momo.helpers;

public class UploadModule {
    public static final String MESSAGE = "message";
    public static final String FEED = "feed";
    public static final String PHOTO = "photo";
    public static final String CIRCLE = "circle";
}
