/*
 * Binds a feed row with two pictures: img_picture1 and img_picture2 go into imageViews in that
 * order and show the first two image attachments.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;

public class FeedImageTwoCell extends FeedAnyImageCell {


    public FeedImageTwoCell(@NonNull View contentView) {
        super(contentView);
        ImageView imgPicture1 = contentView.findViewById(R.id.img_picture1);
        ImageView imgPicture2 = contentView.findViewById(R.id.img_picture2);
        imageViews.add(imgPicture1);
        imageViews.add(imgPicture2);
    }

}
