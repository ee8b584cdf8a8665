/*
 * Plain holder for a media item's duration, dimensions and sample values.
 */
package com.miveto.momo.models;

public class MediaMeta {
    public double duration;
    public float width;
    public float height;
    public float[] samples;
}
