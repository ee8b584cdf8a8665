/*
 * Holds one process-wide menu with two items and a close button. Each show call, made while the
 * menu is not showing, builds a fresh view and window, rotates the close icon to 135 degrees and
 * slides both items up through keyframes. closeAction reverses the rotation, slides the items down
 * and dismisses after 300 ms. An item tap reports index 0 or 1 to the listener, then dismisses
 * after the same delay without the close animations.
 */
package com.miveto.momo.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.miveto.momo.R;
import com.miveto.momo.utils.ScreenUtil;

/**
 * Full-screen popup menu with two items that slide in from the bottom.
 */
public class PopupMenu {

    private final static String TAG = "PopupMenu";


    /**
     * Uses the holder idiom: INSTANCE is created on the first getInstance call, and class
     * initialization guarantees it is created only once.
     */
    public static PopupMenu getInstance() {
        return MenuUtilHolder.INSTANCE;
    }

    private static class MenuUtilHolder {
        public static PopupMenu INSTANCE = new PopupMenu();
    }

    private View rootVew;

    private LinearLayout item1;

    private LinearLayout item2;

    private RelativeLayout layout_close;

    private PopupWindow popupWindow;

    private ImageView img_close;

    /**
     * Kept across shows, since createView does not reset it.
     */
    private OnItemClickListener itemClickListener;

    /**
     * translationY keyframes for the slide-in: start bottom pixels below rest, rise to 60,
     * overshoot to -30, hold, then settle at 0.
     */
    float[] animatorProperty = null;

    int top = 0;

    /**
     * 210 dp in pixels. It is the start offset of the slide-in and the end offset of the
     * slide-out.
     */
    int bottom = 0;

    private void createView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        rootVew = inflater.inflate(R.layout.popup_menu, null);
        // show calls createView whenever the menu is not showing, so each such show builds a fresh view and window and
        // replaces the previous references.
        popupWindow = new PopupWindow(rootVew, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.transparent));
        popupWindow.setOutsideTouchable(false);
        // Computed only on the first creation, so the dp conversions use the density of the first
        // context given.
        if (animatorProperty == null) {
            top = ScreenUtil.dip2px(context, 310);
            bottom = ScreenUtil.dip2px(context, 210);
            animatorProperty = new float[]{bottom, 60f, -30f, -30f, 0f};
        }
        initLayout(context);
    }


    private void initLayout(Context context) {
        layout_close = (RelativeLayout) rootVew.findViewById(R.id.layout_close);
        img_close = (ImageView) rootVew.findViewById(R.id.img_close);
        layout_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAction();
            }
        });
        // A tap on the backdrop that no child handles also closes the menu, because outside
        // touches are turned off.
        rootVew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAction();
            }
        });
        item1 = (LinearLayout) rootVew.findViewById(R.id.item1);
        item2 = (LinearLayout) rootVew.findViewById(R.id.item2);
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItemAction(0);
            }
        });
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItemAction(1);
            }
        });
    }


    /**
     * Open the PopupWindow
     */
    private void openPopupWindowAction() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(img_close, "rotation", 0f, 135f);
        animator.setDuration(200);
        animator.start();
        // The second item runs 70 ms longer, so the two items settle at staggered times.
        startAnimation(item1, 430, animatorProperty);
        startAnimation(item2, 500, animatorProperty);
    }

    /**
     * Close the PopupWindow
     */
    public void closeAction() {
        // Skips the call when no view has been built yet, for example before the first show.
        if (img_close != null && layout_close != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(img_close, "rotation",  135f, 0f);
            animator.setDuration(300);
            animator.start();
            closeAnimation(item1, 300, bottom);
            closeAnimation(item2, 200, bottom);

            // The delay matches the 300 ms animations. close then nulls popupWindow, so the next
            // show rebuilds everything.
            layout_close.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            }, 300);
        }

    }

    /**
     * Show the PopupWindow
     */
    public void show(Context context, View rootView) {
        // A second call while the menu is open leaves the current window and its animations
        // untouched.
        if (isShowing()) {
            return;
        }
        createView(context);
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            openPopupWindowAction();
        }
    }

    /**
     * Close the PopupWindow
     */
    public void close() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // Clearing the reference makes isShowing return false and lets the next show build a
            // new window.
            popupWindow = null;
        }
    }

    /**
     * Whether the popup window is displayed
     *
     * @return true if the popup window is showing
     */
    public boolean isShowing() {
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    /**
     * Close the animation
     *
     * @param layout 	The icon
     * @param t 		Time Duration
     * @param d 		Dimension range
     */
    private void closeAnimation(View layout, int t, int d) {
        // Moves the view from its rest position down by d pixels.
        ObjectAnimator animator = ObjectAnimator.ofFloat(layout, "translationY", 0f, d);
        animator.setDuration(t);
        animator.start();
    }

    /**
     * open animation
     *
     * @param layout 	The icon
     * @param t 		Time Duration
     * @param values 	Dimension range
     */
    private void startAnimation(View layout, int t, float[] values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(layout, "translationY", values);
        animator.setDuration(t);
        animator.start();
    }

    /**
     * Click on the event
     */
    private void clickItemAction(int item) {
        // The listener is optional; the menu closes after 300 ms either way.
        if (itemClickListener != null) {
            itemClickListener.onClick(item);
        }
        layout_close.postDelayed(new Runnable() {
            @Override
            public void run() {
                close();
            }
        }, 300);
    }

    /**
     * Set the listener for clicks on the items within the popupWindow
     *
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // The listener is stored on the shared instance, so it replaces any listener set earlier
        // by any caller.
        this.itemClickListener = onItemClickListener;
    }

    /**
     * Description: Click on the item event<br>
     */
    public interface OnItemClickListener {

        void onClick(int item);
    }
}
