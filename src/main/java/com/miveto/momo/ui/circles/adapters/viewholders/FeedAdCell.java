/*
 * Holds the ad container found by R.id.layout_ad in an inflated row, so a caller can put ad
 * content into it.
 */
package com.miveto.momo.ui.circles.adapters.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.miveto.momo.R;

public class FeedAdCell{

    public LinearLayout layoutAd;


    public FeedAdCell(@NonNull View contentView){
        layoutAd = (LinearLayout) contentView.findViewById(R.id.layout_ad);
    }

}
