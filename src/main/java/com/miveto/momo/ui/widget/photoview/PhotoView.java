package com.miveto.momo.ui.widget.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view showing its image fitted and centred. After enable(), the image zooms with a
 * pinch (up to four times), a double tap zooms in at the tap or back out, a zoomed image pans
 * with a drag, and a single tap is a click. animaFrom() grows the image out of a thumbnail's
 * place on screen (an Info) into its own, and animaTo() shrinks it back there.
 */
public class PhotoView extends AppCompatImageView {

    private static final int DURATION = 300;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /** The fitted image, the user's zoom and pan on top of it, and the two together. */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mUserMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private boolean mEnabled;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /** Asked for before this view had a size; run once it is laid out. */
    private Info mPendingFrom;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = userScale();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                mUserMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mUserMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (userScale() > 1f) {
                    mUserMatrix.reset();
                } else {
                    mUserMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void enable() {
        mEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // A pager around this view may take the drags only while the image is not zoomed.
        getParent().requestDisallowInterceptTouchEvent(userScale() > 1f || event.getPointerCount() > 1);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the ImageView constructor sets an android:src.
        if (mUserMatrix != null) {
            mUserMatrix.reset();
            configure();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        configure();
        if (mPendingFrom != null) {
            Info info = mPendingFrom;
            mPendingFrom = null;
            animaFrom(info);
        }
    }

    private void configure() {
        mBaseMatrix.setRectToRect(imageBounds(), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /**
     * The image at its own size, or this view's rect for an image without one (drawn to fill).
     */
    private RectF imageBounds() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        return new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    private float userScale() {
        float[] values = new float[9];
        mUserMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Shows base and user matrix together, with the pan held so that the image stays centred
     * along a side where it is smaller than the view and leaves no gap along one where it is larger.
     */
    private void apply() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mUserMatrix);
        RectF r = imageBounds();
        mDrawMatrix.mapRect(r);
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        mUserMatrix.postTranslate(dx, dy);
        mDrawMatrix.postTranslate(dx, dy);
        setImageMatrix(mDrawMatrix);
    }

    public void animaFrom(Info info) {
        if (getWidth() == 0) {
            mPendingFrom = info;
            return;
        }
        mUserMatrix.reset();
        apply();
        transform(info, true, null);
    }

    public void animaTo(Info info, final Runnable onEnd) {
        transform(info, false, onEnd);
    }

    /**
     * Scales and moves this view (from its top left corner) so that its image lies on the Info's
     * image rect, clipped to the Info's view rect, and animates between that and its own place.
     */
    private void transform(Info info, boolean toOwnPlace, final Runnable onEnd) {
        setScaleX(1);
        setScaleY(1);
        setTranslationX(0);
        setTranslationY(0);
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF image = imageBounds();
        mDrawMatrix.mapRect(image);
        final float sx = info.imageRect.width() / image.width();
        final float sy = info.imageRect.height() / image.height();
        final float tx = info.imageRect.left - location[0] - sx * image.left;
        final float ty = info.imageRect.top - location[1] - sy * image.top;
        final RectF clip = new RectF((info.viewRect.left - location[0] - tx) / sx, (info.viewRect.top - location[1] - ty) / sy,
                (info.viewRect.right - location[0] - tx) / sx, (info.viewRect.bottom - location[1] - ty) / sy);
        setPivotX(0);
        setPivotY(0);
        // The animated value is 0 at the Info's place and 1 at this view's own.
        ValueAnimator animator = toOwnPlace ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 0);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                setScaleX(sx + (1 - sx) * f);
                setScaleY(sy + (1 - sy) * f);
                setTranslationX(tx * (1 - f));
                setTranslationY(ty * (1 - f));
                setClipBounds(new Rect((int) (clip.left * (1 - f)), (int) (clip.top * (1 - f)),
                        (int) (clip.right + (getWidth() - clip.right) * f), (int) (clip.bottom + (getHeight() - clip.bottom) * f)));
            }
        });
        if (onEnd != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        animator.start();
    }

    /**
     * The image view's rect on screen and the rect of its image there.
     */
    public static Info getImageViewInfo(ImageView imageView) {
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        RectF viewRect = new RectF(location[0], location[1], location[0] + imageView.getWidth(), location[1] + imageView.getHeight());
        RectF imageRect = new RectF(viewRect);
        Drawable d = imageView.getDrawable();
        if (d != null && !d.getBounds().isEmpty()) {
            imageRect.set(d.getBounds());
            imageView.getImageMatrix().mapRect(imageRect);
            imageRect.offset(location[0] + imageView.getPaddingLeft(), location[1] + imageView.getPaddingTop());
        }
        return new Info(viewRect, imageRect);
    }
}
