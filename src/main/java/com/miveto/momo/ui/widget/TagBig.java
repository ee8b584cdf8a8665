/*
 * A selectable tag view built from the tag_big layout. A tap flips its selected state, which sets
 * the view's selected flag and switches the text between white and its original color, and then
 * forwards the tap to an optional listener. The caller adds the public view to its own layout.
 */
package com.miveto.momo.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.miveto.momo.R;

public class TagBig {

    public View view;
    public boolean selected = false;
    private int normalColor;
    private TextView tvTag;
    private OnClickListener listener;


    @SuppressWarnings("ResourceType")
    public TagBig(Activity context, String tag) {
        view = context.getLayoutInflater().inflate(R.layout.tag_big, null);
        tvTag = (TextView) view.findViewById(R.id.tv_tag);
        tvTag.setText(tag);
        // Captured before any change, so deselecting restores the color the layout gave the text.
        normalColor = tvTag.getCurrentTextColor();
        tvTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle runs before the listener, so the listener already sees the new
                // selected value.
                setSelected(!selected);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Can also be called directly; it does not call the listener.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            view.setSelected(true);
            tvTag.setTextColor(Color.WHITE);
        } else {
            view.setSelected(false);
            tvTag.setTextColor(normalColor);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

}
