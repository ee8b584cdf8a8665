/*
 * Binds a feed row with one picture: its single view, R.id.img_picture, receives the first image
 * attachment.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;

public class FeedImageOneCell extends FeedAnyImageCell {


    public FeedImageOneCell(@NonNull View contentView) {
        super(contentView);

        ImageView imgPicture = contentView.findViewById(R.id.img_picture);

        imageViews.add(imgPicture);
    }

}
