/*
 * Builds its whole view tree in showMenu, each time it is called: a full-screen background view
 * and a bottom panel of buttons made from styled attributes. It then animates both in. Items,
 * cancel title, listener and the outside-tap setting are read only at that point, so they must be
 * set before showMenu. One onClick serves the background, the item buttons and the cancel button.
 * Only item buttons carry their index as a tag, which is how a selection is told from a dismissal.
 */
package com.miveto.momo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.miveto.momo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bottom-anchored dialog with one button per item above a cancel button, built in code like
 * SharePanel and styled by the same R.styleable.ActionSheet attributes, found through
 * R.attr.actionSheetStyle in the context's theme. The listener gets the 0-based position of the
 * tapped item in addItems order; cancel and background taps only dismiss.
 */
@SuppressWarnings("deprecation")
public class ActionSheet extends Dialog implements View.OnClickListener {

    public interface MenuItemClickListener {
        void onItemClick(int itemPosition);
    }

    /**
     * Milliseconds, shared by the fade-in of the background and the slide-in of the panel.
     */
    private static final int DURATION = 300;
    /**
     * Fixed resource ids let onClick recognise the background and cancel views, which carry no
     * tag.
     */
    private static final int BG_VIEW_ID = R.id.key_actionsheet_bg_view_id;
    private static final int CANCEL_BUTTON_ID = R.id.key_actionsheet_cancel_button_id;

    private final Context mContext;
    private final List<String> mItems = new ArrayList<>();
    /**
     * Empty by default, so without setCancelButtonTitle the cancel button shows no text.
     */
    private String mCancelTitle = "";
    /**
     * Off by default: background taps are ignored until setCancelableOnTouchMenuOutside(true).
     */
    private boolean mCancelableOnTouchOutside;
    private MenuItemClickListener mListener;

    public ActionSheet(Context context) {
        super(context, R.style.ActionSheetDialog);
        mContext = context;
        // Keeps the dialog window at the bottom of the screen; the panel inside is also
        // bottom-aligned in showMenu.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    public void setCancelButtonTitle(String title) {
        mCancelTitle = title;
    }

    public void addItems(String... titles) {
        // Appends, so repeated calls add items after the earlier ones, and their positions
        // continue from there.
        Collections.addAll(mItems, titles);
    }

    public void setItemClickListener(MenuItemClickListener listener) {
        mListener = listener;
    }

    public void setCancelableOnTouchMenuOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
    }

    public void showMenu() {
        // The sheet covers the soft keyboard's place, so the keyboard is closed first.
        if (mContext instanceof Activity && ((Activity) mContext).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
        }
        FrameLayout root = new FrameLayout(mContext);
        View bg = new View(mContext);
        bg.setId(BG_VIEW_ID);
        bg.setOnClickListener(this);
        // The background fills the dialog under the panel, so any tap outside the panel lands on
        // it.
        root.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = createPanel();
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(panel, panelParams);

        // A new tree is built on every call, so changes made between two showMenu calls appear the
        // next time.
        setContentView(root);
        show();
        // The background fade and the panel slide start together and last the same DURATION.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(DURATION);
        bg.startAnimation(fadeIn);
        // Slides up from one panel height below its resting place.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slideIn.setDuration(DURATION);
        panel.startAnimation(slideIn);
    }

    /**
     * A missing attribute keeps the plain default beside it.
     */
    private LinearLayout createPanel() {
        // Attributes come from the style that R.attr.actionSheetStyle points to in the theme;
        // without one, the defaults given below apply.
        TypedArray a = mContext.getTheme()
                .obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        // Already in pixels, which createButton passes on with COMPLEX_UNIT_PX; the default is 16
        // dp converted once, e.g. 48 px at density 3.
        float textSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, dp2px(16));
        int spacing = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, dp2px(2));
        int padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, dp2px(20));

        LinearLayout panel = new LinearLayout(mContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Without a background attribute, the panel gets a ColorDrawable of the fallback colour.
        panel.setBackgroundDrawable(drawable(a, R.styleable.ActionSheet_actionSheetBackground, 0x00000000));
        panel.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < mItems.size(); i++) {
            // One item alone takes the single background; otherwise top, middle..., bottom.
            int bgIndex = mItems.size() == 1 ? R.styleable.ActionSheet_otherButtonSingleBackground
                    : i == 0 ? R.styleable.ActionSheet_otherButtonTopBackground : i == mItems.size() - 1 ? R.styleable.ActionSheet_otherButtonBottomBackground : R.styleable.ActionSheet_otherButtonMiddleBackground;
            // Example with three items: positions 0, 1 and 2 take the top, middle and bottom
            // backgrounds; with two, top and bottom. Each missing drawable falls back to a
            // ColorDrawable.
            Button button = createButton(mItems.get(i), textSize, a.getColor(R.styleable.ActionSheet_otherButtonTextColor, Color.BLACK), drawable(a, bgIndex, 0xff888888));
            // The tag carries the item's position to onClick; the cancel button gets none, so it
            // never reaches the listener.
            button.setTag(i);
            LinearLayout.LayoutParams params = buttonParams();
            // Spacing goes only between item buttons, never above the first.
            params.topMargin = i > 0 ? spacing : 0;
            panel.addView(button, params);
        }
        Button cancel = createButton(mCancelTitle, textSize, a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, Color.WHITE), drawable(a, R.styleable.ActionSheet_cancelButtonBackground, 0xff000000));
        cancel.getPaint().setFakeBoldText(true);
        cancel.setId(CANCEL_BUTTON_ID);
        LinearLayout.LayoutParams params = buttonParams();
        // The cancel button's own gap above it, 10 dp unless styled, sets it apart from the items.
        params.topMargin = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, dp2px(10));
        panel.addView(cancel, params);
        // Recycled only after every attribute is read, including those read by drawable() inside
        // the loop.
        a.recycle();
        return panel;
    }

    private Button createButton(String title, float textSizePx, int textColor, Drawable background) {
        Button button = new Button(mContext);
        button.setText(title);
        // The size is already in pixels from the theme, so it must not be scaled again.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        button.setTextColor(textColor);
        button.setBackgroundDrawable(background);
        button.setOnClickListener(this);
        return button;
    }

    private static LinearLayout.LayoutParams buttonParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A new drawable on each call, since each button keeps its own pressed state.
     */
    private static Drawable drawable(TypedArray a, int index, int defaultColor) {
        Drawable d = a.getDrawable(index);
        return d != null ? d : new ColorDrawable(defaultColor);
    }

    private int dp2px(int dp) {
        // The cast truncates, e.g. 2 dp at density 1.75 is 3.5 and becomes 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        // Background taps return here without dismissing unless
        // setCancelableOnTouchMenuOutside(true) was called; cancel and item buttons fall through.
        if (v.getId() == BG_VIEW_ID && !mCancelableOnTouchOutside) {
            return;
        }
        // Dismissed before the listener runs, so the sheet is already closing when the listener is
        // called.
        dismiss();
        // Only item buttons have an Integer tag, so background and cancel taps stop after
        // dismissing.
        if (v.getTag() instanceof Integer && mListener != null) {
            mListener.onItemClick((Integer) v.getTag());
        }
    }
}
