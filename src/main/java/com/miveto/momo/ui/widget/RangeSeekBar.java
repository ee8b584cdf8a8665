/*
 * Values and screen x are mapped onto each other linearly across a track inset by one thumb radius
 * plus one pixel from each padded side, so a thumb at either end stays wholly inside the view.
 * onDraw turns both values into x to draw the track, the highlighted span and the thumbs.
 * onTouchEvent picks a thumb on ACTION_DOWN, then turns the x of each event into a value clamped
 * to the range and reports it on every event but ACTION_CANCEL, the down included. setRules resets
 * both values, while setValue takes them as given.
 */
package com.miveto.momo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.miveto.momo.R;

/**
 * A horizontal bar with two round thumbs choosing a range within setRules(min, max). A touch
 * moves the nearer thumb (never past the other one) and reports both values to the listener.
 * With the left thumb hidden, only the right one moves and the left value stays as set.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private float mMin = 0;
    private float mMax = 100;
    private float mLeftValue = 0;
    private float mRightValue = 100;
    private boolean mLeftVisible = true;
    private boolean mMovingLeft;
    private OnRangeChangedListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    }

    /**
     * Sets the range and moves the thumbs to its two ends.
     */
    public void setRules(float min, float max) {
        mMin = min;
        mMax = max;
        mLeftValue = min;
        mRightValue = max;
        invalidate();
    }

    public void setValue(float leftValue, float rightValue) {
        mLeftValue = leftValue;
        mRightValue = rightValue;
        invalidate();
    }

    public void setLeftVisi(boolean visible) {
        mLeftVisible = visible;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for one thumb plus the one-pixel margin above and below it; resolveSize lets
        // an exact height, or a smaller at-most height, win.
        int height = (int) (mThumbRadius * 2) + 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float lineLeft() {
        return getPaddingLeft() + mThumbRadius + 1;
    }

    private float lineRight() {
        return getWidth() - getPaddingRight() - mThumbRadius - 1;
    }

    /**
     * Example: radius 24, no padding and width 400 give a track from 25 to 375, so 50 in 0..100
     * lies at 25 + 0.5 × 350 = 200.
     */
    private float xOf(float value) {
        return lineLeft() + (value - mMin) / (mMax - mMin) * (lineRight() - lineLeft());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Middle of the area between the top and bottom padding.
        float cy = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float leftX = xOf(mLeftValue);
        float rightX = xOf(mRightValue);
        // Set again on every draw because drawThumb leaves the stroke width at 1.
        mPaint.setStrokeWidth(mThumbRadius / 4);
        mPaint.setColor(0xFFDDDDDD);
        canvas.drawLine(lineLeft(), cy, lineRight(), cy, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.main));
        canvas.drawLine(leftX, cy, rightX, cy, mPaint);
        if (mLeftVisible) {
            drawThumb(canvas, leftX, cy);
        }
        drawThumb(canvas, rightX, cy);
    }

    private void drawThumb(Canvas canvas, float cx, float cy) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, mThumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(0xFFBBBBBB);
        canvas.drawCircle(cx, cy, mThumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // With both thumbs at one place, the side of the touch picks the one that can move.
            float leftX = xOf(mLeftValue);
            float rightX = xOf(mRightValue);
            // Were the left thumb picked for a touch right of a shared spot, taking the min with
            // the right value would pin it in place. Example: with both thumbs at 200, a touch at
            // 210 moves the right one and a touch at 190 the left one.
            mMovingLeft = mLeftVisible && (Math.abs(x - leftX) < Math.abs(x - rightX) || (leftX == rightX && x < leftX));
            // Keeps a scrolling parent from taking over the drag once a thumb is grabbed.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Inverse of xOf: x 95 on a 25..375 track gives 20 in 0..100, and touches beyond either
        // end clamp to min or max.
        float value = mMin + (x - lineLeft()) / (lineRight() - lineLeft()) * (mMax - mMin);
        value = Math.max(mMin, Math.min(mMax, value));
        if (mMovingLeft) {
            // Example: with the right thumb at 60, dragging the left one to 80 leaves it at 60.
            mLeftValue = Math.min(value, mRightValue);
        } else {
            mRightValue = Math.max(value, mLeftValue);
        }
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mLeftValue, mRightValue);
        }
        return true;
    }
}
