/*
 * Shows a full-screen image viewer in a popup. The constructor inflates the layout and wires the
 * fade animations and the back key. show then fills a ViewPager with one zoomable PhotoView per
 * URL, each loaded through Glide. photoPreview and info track the current page and the bounds
 * captured from its thumbnail; the back key and page taps read them to animate the image back. The
 * shared out fade dismisses the window when it ends, and show restores its 300 ms duration on
 * every call.
 */
package com.miveto.momo.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.ui.widget.photoview.Info;
import com.miveto.momo.ui.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class PhotoPopupWindow {
    private Activity activity = null;
    private View parentView;
    private View mView;
    public PopupWindow window;

    private View layoutPreview;
    private View ivPreviewBg;
    private PhotoView photoPreview;
    private TextView tv_index;
    private ViewPager viewPager;

    /**
     * Fade-in and fade-out of the preview background. The end listener on out dismisses the
     * window, so every path that starts it closes the popup.
     */
    private AlphaAnimation in = new AlphaAnimation(0, 1);
    private AlphaAnimation out = new AlphaAnimation(1, 0);

    /**
     * Thumbnail bounds for the page now shown, or null when that page has no collected thumbnail
     * info; this chooses between the zoom-back and the instant close.
     */
    private Info info;
    private boolean showIndex = true;
    /**
     * Page count, taken from the URL list in show; used by the adapter and the index label.
     */
    private int count = 0;
    private static WindowManager mWindowManager;

    public PhotoPopupWindow(Activity activity, View popupWindowParent) {
        this.activity = activity;
        this.parentView = popupWindowParent;
        initPopupWindow();
    }


    private void initPopupWindow() {
        LayoutInflater lif = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = lif.inflate(R.layout.window_photo_popup, null);

        window = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        window.setFocusable(true);

        layoutPreview = mView.findViewById(R.id.layout_preview);
        ivPreviewBg = mView.findViewById(R.id.iv_preview_bg);
        tv_index = (TextView) mView.findViewById(R.id.tv_index);
        in.setDuration(300);
        out.setDuration(300);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                tv_index.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                window.dismiss();
            }
        });

        // The content view must be focusable in touch mode for its OnKeyListener to receive key
        // events while the popup is up.
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on release of the back key while the preview is visible; the listener
                // returns true for every key it receives.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && layoutPreview.getVisibility() == View.VISIBLE) {

                    if (photoPreview == null || info == null) {
                        // The 1 ms duration stays on the shared `out` animation until the popup
                        // is shown again.
                        out.setDuration(1);
                        ivPreviewBg.startAnimation(out);
                    } else {
                        ivPreviewBg.startAnimation(out);
                        photoPreview.animaTo(info, new Runnable() {

                            @Override
                            public void run() {
                                layoutPreview.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                return true;
            }
        });
        viewPager = (ViewPager) mView.findViewById(R.id.viewPager);
    }


    /**
     * Controls whether show displays the index label; it takes effect on the next show call.
     */
    public void showIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }


    /**
     * imgURLStrings must be non-empty, because page 0's view is read unconditionally. Thumbnail
     * infos pair with URLs by index only after ImageViews without a drawable are skipped. Example:
     * thumbnails A (no drawable), B, C give infos [B, C], so page 0 animates toward B's bounds.
     */
    public void show(List<ImageView> imgList, final List<String> imgURLStrings, int postion) {
        window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        layoutPreview.setVisibility(View.VISIBLE);
        ivPreviewBg.startAnimation(in);
        // Restores the normal fade-out length, which the no-info paths cut to 1 ms.
        out.setDuration(300);
        ivPreviewBg.setVisibility(View.VISIBLE);
        if (showIndex) {
            tv_index.setVisibility(View.VISIBLE);
        } else {
            tv_index.setVisibility(View.GONE);
        }

        count = imgURLStrings.size();
        final List<Info> infos = new ArrayList<Info>();
        for (int i = 0; i < imgList.size(); i++) {
            ImageView iv = imgList.get(i);
            if (iv.getDrawable() != null)
                infos.add(PhotoView.getImageViewInfo(iv));
        }
        final List<PhotoView> photoViews = new ArrayList<PhotoView>();
        // One PhotoView per URL is created up front, so a page gets the same view each time the
        // adapter instantiates it.
        for (int i = 0; i < count; i++) {
            PhotoView pView = new PhotoView(activity);
            pView.enable();
            photoViews.add(pView);
        }

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String url = imgURLStrings.get(position);
                // Pages beyond the collected infos get null, so a tap there closes with the 1 ms
                // fade instead of the zoom-back.
                final Info info = position < infos.size() ? infos.get(position) : null;
                final PhotoView photoView = photoViews.get(position);
                // Disk caching is off for these loads; the image is loaded into the page's view
                // each time the page is instantiated.
                Glide.with(activity).load(url).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (info == null) {
                            out.setDuration(1);
                            ivPreviewBg.startAnimation(out);
                        } else {
                            ivPreviewBg.startAnimation(out);
                            photoView.animaTo(info, new Runnable() {

                                @Override
                                public void run() {
                                    layoutPreview.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                photoViews.add(photoView);
                container.addView(photoView);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view on destroy lets instantiateItem later add the same PhotoView
                // again, because by then it has no parent.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its PhotoView itself, so a reference comparison is enough.
                return view == object;
            }
        });
        // show can run repeatedly on the same ViewPager; clearing stops listeners from earlier
        // calls from acting on their old lists.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the back-key handler pointed at the selected page and its thumbnail info.
                photoPreview = photoViews.get(position);
                if (position < infos.size()) {
                    info = infos.get(position);
                } else {
                    info = null;
                }
                updateIndex(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // These values reflect page 0. If postion differs from 0, setCurrentItem changes the item
        // and onPageSelected overwrites them.
        photoPreview = photoViews.get(0);
        if (!infos.isEmpty())
            info = infos.get(0);
        else
            info = null;
        viewPager.setCurrentItem(postion);
        updateIndex(postion);

    }


    private void updateIndex(int index) {
        // Converts the zero-based index to a one-based label: index 2 with count 5 gives "3/5".
        String s = (index + 1) + "/" + String.valueOf(count);
        tv_index.setText(s);
    }
}
