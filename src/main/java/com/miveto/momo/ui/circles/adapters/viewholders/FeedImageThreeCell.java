/*
 * Binds a feed row with three pictures by adding img_picture1 to img_picture3 to imageViews, so
 * attachments 0, 1 and 2 fill them in that order.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;

public class FeedImageThreeCell extends FeedAnyImageCell {


    public FeedImageThreeCell(@NonNull View contentView) {
        super(contentView);
        ImageView imgPicture1 = contentView.findViewById(R.id.img_picture1);
        ImageView imgPicture2 = contentView.findViewById(R.id.img_picture2);
        ImageView imgPicture3 = contentView.findViewById(R.id.img_picture3);
        imageViews.add(imgPicture1);
        imageViews.add(imgPicture2);
        imageViews.add(imgPicture3);
    }

}
