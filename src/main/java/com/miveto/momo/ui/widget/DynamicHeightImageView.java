/*
 * Image view whose height follows its width times a height/width ratio, read from the heightRatio
 * styled attribute with a default of 1. A ratio of zero or less hands measuring back to the normal
 * ImageView logic. In the layout editor the attribute is not read, so the ratio stays 0.0 there.
 */
package com.miveto.momo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.miveto.momo.R;

public class DynamicHeightImageView extends AppCompatImageView {
    private double heightRatio; //image height/width ratio

    public DynamicHeightImageView(Context context) {
        super(context);
        init(context, null);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(heightRatio > 0.0){
            // set the image views size
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Uses the spec's size whatever its mode, and the cast truncates. For example, width
            // 300 at ratio 0.75 gives a height of 225.
            int height = (int) (width * heightRatio);

            setMeasuredDimension(width,height);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (!isInEditMode()){
            // The TypedArray is recycled in finally, so it is returned even if reading the float
            // fails.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicHeightImageView);
            try {
                heightRatio = a.getFloat(R.styleable.DynamicHeightImageView_heightRatio, 1f);
            } finally {
                a.recycle();
            }
        }
    }

    public void setHeightRatio(double heightRatio) {
        // A new layout is requested only when the ratio actually changes.
        if(heightRatio != this.heightRatio){
            this.heightRatio = heightRatio;
            requestLayout();
        }
    }

    public double getHeightRatio() {
        return heightRatio;
    }
}
