package com.miveto.momo.ui.widget.photoview;

import android.graphics.RectF;

/**
 * Where an image view was on screen: the view's own rect, and the rect its image took up (larger
 * than the view where the image is cropped). Made by PhotoView.getImageViewInfo(); PhotoView
 * animates from and to it.
 */
public class Info {
    final RectF viewRect;
    final RectF imageRect;

    Info(RectF viewRect, RectF imageRect) {
        this.viewRect = viewRect;
        this.imageRect = imageRect;
    }
}
