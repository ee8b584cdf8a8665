/*
 * Lays out children left to right and wraps to a new row when the next child would pass the right
 * padding. onMeasure works out each child's rectangle and stores it in a map keyed by the child
 * view. onLayout only places children at those stored rectangles, so a measure pass must come
 * before layout. The measured height ends at the bottom of the last child placed.
 */
package com.miveto.momo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

/**
 * 自动换行布局：子View横向排列，一行放不下时换到下一行
 */
public class AutoNextLineLayout extends LinearLayout {
	private static final String TAG = "AutoNextLineLayout";
	/**
	 * Holds each child's Position from the latest onMeasure, for onLayout to read.
	 */
	Hashtable map = new Hashtable();
	int mLeft, mTop, mRight, mBottom;

	private class Position {
		int left, top, right, bottom;
	}

	public AutoNextLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoNextLineLayout(Context context) {
		super(context);
	}

	public AutoNextLineLayout(Context context, int attr, int b) {
		super(context);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int widthsize = MeasureSpec.getSize(widthMeasureSpec);
		mLeft = 0;
		mRight = 0;
		mTop = 5;
		mBottom = 0;
		int tempwidth = 0;
		int startIndex=0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Spec 0 is UNSPECIFIED with size 0, so each child measures at its own wanted size
			// whatever the parent width.
			child.measure(0, 0);
			int childWidth = child.getMeasuredWidth();
			int childHeight=child.getMeasuredHeight();
			tempwidth += childWidth;
			Position position = new Position();
			// Starts the child after the children already in its row, measured from startIndex.
			// For example, with left padding 10 and earlier row widths 40 and 60, the child starts
			// at 10 + 40 + 8 + 60 + 8 = 126.
			mLeft = getPosition(i-startIndex, i);
			mRight = mLeft + child.getMeasuredWidth();
			//换行了
			if (mRight + getPaddingRight() > widthsize) {
				mLeft = getPaddingLeft();
				mRight = mLeft + child.getMeasuredWidth();
				//新起一行时，要跳一个childHeight的距离
				mTop += childHeight + 5;
				tempwidth=0;
				startIndex=i;
				tempwidth += childWidth;
			}// if
			mBottom = mTop + child.getMeasuredHeight();
			position.left = mLeft;
			position.top = mTop+3;
			position.right = mRight;
			position.bottom = mBottom;
			map.put(child, position);
		}// for
		// With no children mBottom stays 0, giving a height of 0.
		setMeasuredDimension(widthsize, mBottom);
	}

	@Override
	protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		// Children added without params get a 1x1 pixel size. onMeasure never reads it, because it
		// measures with unspecified specs.
		return new LayoutParams(1, 1);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			Position p = (Position) map.get(child);
			if (p != null) {
				child.layout(p.left, p.top, p.right, p.bottom);
			} else {
				// Reached when a child has no stored position, for example when layout runs before
				// any measure has seen that child.
				Log.i("MyLayout", "error");
			}
		}
	}

	/**
	 * Recursively adds the previous mindex children's measured widths, each followed by an 8-pixel
	 * gap, to the left padding. mindex 0 returns just the padding.
	 */
	public int getPosition(int mindex, int index) {
		int position = 0;
		if (mindex > 0) {
			position = this.getChildAt(index - 1).getMeasuredWidth() + getPosition(mindex - 1, index - 1);
			position+=8;
		} else {
			return this.getPaddingLeft();
		}
		return position;
	}
}
