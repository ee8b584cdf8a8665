/*
 * Base for feed rows with a fixed number of pictures. Each subclass adds its ImageViews to
 * imageViews in its constructor. After the shared text and button binding, assign loads one
 * attachment URL into each view in order. A tap on a picture reports the whole list of views along
 * with the tapped index.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import java.util.ArrayList;
import java.util.List;

abstract public class FeedAnyImageCell extends FeedBaseCell {


    protected List<ImageView> imageViews = new ArrayList<>();

    public FeedAnyImageCell(@NonNull View contentView) {
        super(contentView);
    }

    @Override
    public void assign(final Context context, final DiscoveredFeed feed, @NonNull final ActionListener actionListener) {
        super.assign(context, feed, actionListener);

        // The loop counts views, not attachments, so the feed must have at least imageViews.size()
        // image attachments, and the cell class must match the feed's image count.
        for (int i = 0; i < imageViews.size(); ++i) {
            final int loc = i;
            String url = feed.imageAttachments.get(i).URLString;
            Glide.with(context).load(URLHelper.imageURL(url)).apply(new RequestOptions().error(R.color.transparent)).into(imageViews.get(i));

            imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.tapImage(feed, imageViews, loc);
                }
            });
        }
    }



}
