/*
 * Binds a feed row with five pictures: after the base lookups, it adds img_picture1 to
 * img_picture5 to imageViews in that order, so attachment i is shown in, and reported for, the ith
 * view.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.miveto.momo.R;

public class FeedImageFiveCell extends FeedAnyImageCell {


    public FeedImageFiveCell(@NonNull View contentView) {
        super(contentView);
        ImageView imgPicture1 = contentView.findViewById(R.id.img_picture1);
        ImageView imgPicture2 = contentView.findViewById(R.id.img_picture2);
        ImageView imgPicture3 = contentView.findViewById(R.id.img_picture3);
        ImageView imgPicture4 = contentView.findViewById(R.id.img_picture4);
        ImageView imgPicture5 = contentView.findViewById(R.id.img_picture5);
        // The order of these adds decides which attachment index each view displays.
        imageViews.add(imgPicture1);
        imageViews.add(imgPicture2);
        imageViews.add(imgPicture3);
        imageViews.add(imgPicture4);
        imageViews.add(imgPicture5);
    }

}
