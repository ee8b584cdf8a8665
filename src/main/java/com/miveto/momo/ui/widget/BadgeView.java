package com.miveto.momo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded label (e.g. an unread count) over a corner of a target view. The constructor
 * puts the target into a new FrameLayout that takes the target's place and layout params in its
 * parent, so the target must already have a parent. The badge starts hidden: show() and hide().
 */
@SuppressWarnings("deprecation")
public class BadgeView extends TextView {

    private final GradientDrawable mBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(dp(5), 0, dp(5), 0);
        setMinWidth(dp(16));
        mBackground.setCornerRadius(dp(8));
        mBackground.setColor(Color.RED);
        setBackgroundDrawable(mBackground);
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(container, index, params);
    }

    /**
     * 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre; top left until set.
     */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (position) {
            case 1: params.gravity = Gravity.LEFT | Gravity.TOP; break;
            case 2: params.gravity = Gravity.RIGHT | Gravity.TOP; break;
            case 3: params.gravity = Gravity.LEFT | Gravity.BOTTOM; break;
            case 4: params.gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
            default: params.gravity = Gravity.CENTER; break;
        }
        int margin = position == 5 ? 0 : dp(5);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
