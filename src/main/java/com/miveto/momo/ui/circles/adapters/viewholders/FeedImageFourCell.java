/*
 * Binds a feed row with four pictures by adding img_picture1 to img_picture4 to imageViews in
 * order; FeedAnyImageCell then loads attachment 0 into the first view through attachment 3 into
 * the fourth.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;

public class FeedImageFourCell extends FeedAnyImageCell {


    public FeedImageFourCell(@NonNull View contentView) {
        super(contentView);
        ImageView imgPicture1 = contentView.findViewById(R.id.img_picture1);
        ImageView imgPicture2 = contentView.findViewById(R.id.img_picture2);
        ImageView imgPicture3 = contentView.findViewById(R.id.img_picture3);
        ImageView imgPicture4 = contentView.findViewById(R.id.img_picture4);
        imageViews.add(imgPicture1);
        imageViews.add(imgPicture2);
        imageViews.add(imgPicture3);
        imageViews.add(imgPicture4);
    }

}
