/*
 * A bottom-anchored dialog that offers a row of share targets and a cancel button. The constructor
 * builds a full-window frame holding a tappable background view and a bottom panel, then starts
 * the entry animations on both. Each showMenu call fills the panel with the share layout and a
 * cancel button, and shows the dialog only when it is not already showing. Every tap goes to
 * onClick, which dismisses the dialog and passes a share target's view id to the listener.
 * mDismissed is shared by showMenu, dismissMenu and dismiss to track whether the dialog is on
 * screen.
 */
package com.miveto.momo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.miveto.momo.R;

@SuppressWarnings("deprecation")
public class SharePanel extends Dialog implements View.OnClickListener {

    /**
     * The constants equal the view ids in the share layout, and onItemClick receives the clicked
     * view's id, so compare the argument with these constants rather than treating it as a
     * position.
     */
    public interface ShareItemClickListener {
        public static final int ITEM_QZONE    = R.id.img_qzone;
        public static final int ITEM_QQ_FRIEND = R.id.img_qq_friend;
        public static final int ITEM_WECHAT_FRIENDS   = R.id.img_wechat_friends;
        public static final int ITEM_WECHAT = R.id.img_wechat;
        public static final int ITEM_WEIBO = R.id.img_weibo;
        public static final int ITEM_SMS = R.id.img_sms;
        public void onItemClick(int itemPosition);
    }

    private static final int ALPHA_DURATION = 300;
    private static final int TRANSLATE_DURATION = 300;

    private Context mContext;

    /**
     * Starts true so that the first showMenu call shows the dialog; it is false only between a
     * show and the next dismissal.
     */
    private boolean mDismissed = true;
    /**
     * False by default, so background taps are ignored until setCancelableOnTouchMenuOutside(true)
     * is called.
     */
    private boolean mCancelableOnTouchOutside;
    /**
     * Read only when createItems builds the cancel button, so the title must be set before
     * showMenu.
     */
    private String cancelTitle = "";
    private boolean isCancel = true;
    
    private Attributes mAttrs;
    /**
     * These ids let onClick tell the background and the cancel button apart from the share
     * targets.
     */
    private static final int BG_VIEW_ID = R.id.key_actionsheet_bg_view_id;
    private static final int CANCEL_BUTTON_ID = R.id.key_actionsheet_cancel_button_id;

    private View  mView;
    private View  mBg;
    private LinearLayout mPanel;
    private ShareItemClickListener mListener;

    public SharePanel(Context context) {
        super(context, R.style.ActionSheetDialog);
        // Applied to the caller's context before initViews, so readAttribute resolves
        // actionSheetStyle against this theme.
        context.setTheme(R.style.ActionSheetStyleIOS7);
        mContext = context;
        initViews();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
    }

    private void initViews() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // When the input method is active, mContext is cast to Activity, so the context must then
        // be an Activity.
        if (inputMethodManager.isActive()) {
            View focusView = ((Activity) mContext).getCurrentFocus();
            if (focusView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        focusView.getWindowToken(),
                        0);
            }
        }

        // createView assigns mBg and mPanel, which the two animation calls below need.
        mAttrs = readAttribute();
        mView = createView();
        mBg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createTranslationInAnimation());
    }

    private Animation createTranslationInAnimation() {
        int type = TranslateAnimation.RELATIVE_TO_SELF;
        // The Y offset goes from one panel height to zero, so the panel slides up from just below
        // its resting place.
        TranslateAnimation translateAnimation = new TranslateAnimation(type, 0, type, 0,
                type, 1, type, 0);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        return translateAnimation;
    }

    private Animation createAlphaInAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(ALPHA_DURATION);
        return alphaAnimation;
    }

    private Animation createTranslationOutAnimation() {
        int type = TranslateAnimation.RELATIVE_TO_SELF;
        TranslateAnimation translateAnimation = new TranslateAnimation(type, 0, type, 0, type, 0, type, 1);
        // Fill-after keeps the end state, offscreen and transparent, so the views do not jump back
        // when the animation ends.
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        return translateAnimation;
    }

    private Animation createAlphaOutAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(ALPHA_DURATION);
        return alphaAnimation;
    }


    /**
     * mBg is added before mPanel, so the panel draws on top and taps on it do not reach the
     * background.
     */
    private View createView() {
        FrameLayout parent = new FrameLayout(mContext);
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        parentParams.gravity = Gravity.BOTTOM;
        parent.setLayoutParams(parentParams);

        mBg = new View(mContext);
        ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mBg.setLayoutParams(bgParams);
        mBg.setId(BG_VIEW_ID);
        // A background tap goes to onClick, where BG_VIEW_ID decides whether it closes the dialog.
        mBg.setOnClickListener(this);

        mPanel = new LinearLayout(mContext);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.BOTTOM;
        mPanel.setLayoutParams(panelParams);
        mPanel.setOrientation(LinearLayout.VERTICAL);

        parent.addView(mBg);
        parent.addView(mPanel);
        return parent;
    }


    /**
     * Appends the cancel button below the share layout that addPannel has just added.
     */
    private void createItems() {

            Button cancelButton = new Button(mContext);
            cancelButton.getPaint().setFakeBoldText(true);
            // The size is already in pixels from readAttribute, so COMPLEX_UNIT_PX stops it being
            // scaled a second time; for example the 16dp default at density 2 is 32 px.
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.actionSheetTextSize);
            cancelButton.setId(CANCEL_BUTTON_ID);
            cancelButton.setBackgroundDrawable(mAttrs.cancelButtonBackground);
            cancelButton.setText(cancelTitle);
            cancelButton.setTextColor(mAttrs.cancelButtonTextColor);
            cancelButton.setOnClickListener(this);
            LinearLayout.LayoutParams params = createButtonLayoutParams();
            params.topMargin = mAttrs.cancelButtonMarginTop;
            mPanel.addView(cancelButton, params);

        // The defaults are a transparent background and 20dp padding on all four sides.
        mPanel.setBackgroundDrawable(mAttrs.background);
        mPanel.setPadding(mAttrs.padding, mAttrs.padding, mAttrs.padding, mAttrs.padding);
    }

    /**
     * Every call replaces mPanel's content with a new share layout and a new cancel button.
     */
    private void addPannel(){
        // Without this, repeated showMenu calls would stack extra share layouts and cancel buttons
        // in the panel.
        mPanel.removeAllViews();
        View panel = getLayoutInflater().inflate(R.layout.layout_share_panel,null);
        // All six targets use this dialog's onClick, which forwards their ids to the listener.
        panel.findViewById(R.id.img_qzone).setOnClickListener(this);
        panel.findViewById(R.id.img_qq_friend).setOnClickListener(this);
        panel.findViewById(R.id.img_wechat_friends).setOnClickListener(this);
        panel.findViewById(R.id.img_wechat).setOnClickListener(this);
        panel.findViewById(R.id.img_weibo).setOnClickListener(this);
        panel.findViewById(R.id.img_sms).setOnClickListener(this);
        mPanel.addView(panel);
        createItems();
    }

    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void showMenu() {
        // This runs before the mDismissed check, so it rebuilds the content on every call.
        addPannel();

        // When the dialog is already showing, the content was set earlier, so the rebuilt panel
        // appears in place and nothing else is needed.
        if (!mDismissed) {
            return;
        }
        show();
        Window dialogWindow = getWindow();
        // The window content is set after show(), using the frame built in the constructor.
        dialogWindow.setContentView(mView);
        mDismissed = false;
    }

    /**
     * Does nothing when already dismissed; otherwise closes the dialog and then starts the exit
     * animations.
     */
    public void dismissMenu() {
        if (mDismissed) {
            return;
        }
        dismiss();
        onDismiss();

        // The dismiss override has already set this; setting it again keeps the flag true.
        mDismissed = true;
    }

    /**
     * Back and any other dismissal also count as dismissed, so that showMenu() shows the panel
     * again.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mDismissed = true;
    }

    private void onDismiss() {
        // These run after dismiss() has been called on the dialog.
        mPanel.startAnimation(createTranslationOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
    }

    /**
     * Returns this, so the setters can be chained before showMenu.
     */
    public SharePanel setCancelButtonTitle(String title) {
        cancelTitle = title;
        return this;
    }

    /**
     * Resolves the string through mContext, then uses the String overload.
     */
    public SharePanel setCancelButtonTitle(int resId) {
        return setCancelButtonTitle(mContext.getString(resId));
    }


    public SharePanel setCancelableOnTouchMenuOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return this;
    }

    public SharePanel setItemClickListener(ShareItemClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Each value starts from the Attributes default and is replaced by the theme's value when
     * there is one: a drawable only when non-null, and a color or dimension through the default
     * argument.
     */
    private Attributes readAttribute() {
        Attributes attrs = new Attributes(mContext);

        TypedArray a = mContext.getTheme()
                .obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
        Drawable background = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        if (background != null) {
            attrs.background = background;
        }
        Drawable cancelButtonBackground = a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground);
        if (cancelButtonBackground != null) {
            attrs.cancelButtonBackground = cancelButtonBackground;
        }
        Drawable otherButtonTopBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonTopBackground);
        if (otherButtonTopBackground != null) {
            attrs.otherButtonTopBackground = otherButtonTopBackground;
        }
        Drawable otherButtonMiddleBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
        if(otherButtonMiddleBackground != null) {
            attrs.otherButtonMiddleBackground = otherButtonMiddleBackground;
        }
        Drawable otherButtonBottomBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonBottomBackground);
        if( otherButtonBottomBackground != null) {
            attrs.otherButtonBottomBackground = otherButtonBottomBackground;
        }
        Drawable otherButtonSingleBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonSingleBackground);
        if(otherButtonSingleBackground != null) {
            attrs.otherButtonSingleBackground = otherButtonSingleBackground;
        }
        attrs.cancelButtonTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor,attrs.cancelButtonTextColor);
        attrs.otherButtonTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor,attrs.otherButtonTextColor);
        // getDimension returns a float in pixels, and the cast truncates it, so 20.7 px becomes
        // 20.
        attrs.padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding,attrs.padding);
        attrs.otherButtonSpacing = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, attrs.otherButtonSpacing);
        attrs.cancelButtonMarginTop = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, attrs.cancelButtonMarginTop);
        // getDimensionPixelSize returns an int in pixels, so the float default is cast for the
        // fallback only.
        attrs.actionSheetTextSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, (int) attrs.actionSheetTextSize);
        // The TypedArray must not be read after recycle, so every value is copied out first.
        a.recycle();
        return  attrs;

    }


    @Override
    public void onClick(View v) {
        // If outside taps are not cancelable, a background tap does nothing. Any other tap
        // dismisses first; for example, tapping img_weibo closes the dialog and then calls
        // onItemClick(ITEM_WEIBO).
        if (v.getId() == BG_VIEW_ID && !mCancelableOnTouchOutside){
            return;
        }
        dismissMenu();
        // The cancel button and an allowed background tap only dismiss the dialog and do not
        // notify the listener.
        if (v.getId() != CANCEL_BUTTON_ID && v.getId() != BG_VIEW_ID) {
            if  (mListener != null) {
                mListener.onItemClick(v.getId());
            }
        isCancel = false;
        }
    }

    /**
     * Holds the styling read from the theme, with code defaults converted from dp to pixels using
     * the display density when it is constructed.
     */
    private class Attributes {
        private Context mContext;
        private Drawable background;
        private Drawable cancelButtonBackground;
        private Drawable otherButtonTopBackground;
        private Drawable otherButtonMiddleBackground;
        private Drawable otherButtonBottomBackground;
        private Drawable otherButtonSingleBackground;
        private int cancelButtonTextColor;
        private int otherButtonTextColor;
        private int padding;
        private int otherButtonSpacing;
        private int cancelButtonMarginTop;
        private float actionSheetTextSize;

        public Attributes(Context context) {
            mContext = context;
            background = new ColorDrawable(0x00000000);
            cancelButtonBackground = new ColorDrawable(0xff000000);
            // One grey ColorDrawable instance is shared by all four button-background fields until
            // the theme replaces them.
            otherButtonMiddleBackground = otherButtonTopBackground = otherButtonBottomBackground
                    = otherButtonSingleBackground
                    = new ColorDrawable(0xff888888);
            cancelButtonTextColor = Color.WHITE;
            otherButtonTextColor = Color.BLACK;
            // For example, at density 1.5, 20dp gives 30 px of padding.
            padding = dp2px(20);
            otherButtonSpacing = dp2px(2);
            cancelButtonMarginTop = dp2px(10);
            actionSheetTextSize = dp2px(16);
        }

        private int dp2px(int dp) {
            // applyDimension multiplies by the display density and the cast truncates, so 16dp at
            // density 1.33 gives 21 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
        }

        public Drawable getOtherButtonMiddleBackground() {
            // A state-list background is read again from the theme on each call, so the drawable
            // returned is the one the theme yields at that moment.
            if (otherButtonMiddleBackground instanceof StateListDrawable) {
                TypedArray a = mContext.getTheme()
                        .obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
                otherButtonMiddleBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
                a.recycle();
            }
            return otherButtonMiddleBackground;
        }

    }
}
