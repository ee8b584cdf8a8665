package com.miveto.momo.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with full-width header rows above the items. Headers are added before setAdapter().
 * As in ListView, AdapterView positions count the header cells: each header fills one row of
 * getNumColumns() cells (the header in the first, invisible fillers in the rest), so the first
 * item is at position headers * columns, and getItemAtPosition() gives the item (null on header
 * cells). The column count is read as set (numColumns); auto_fit is taken as one column.
 */
public class HeaderFooterGridView extends GridView {

    private final List<Header> mHeaders = new ArrayList<>();

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.container = new FullWidthLayout(getContext());
        header.container.addView(view);
        header.data = data;
        header.selectable = isSelectable;
        mHeaders.add(header);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(mHeaders.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        return Math.max(getNumColumns(), 1);
    }

    private static class Header {
        FrameLayout container;
        Object data;
        boolean selectable;
    }

    /**
     * Measured as wide as the grid's content, although the grid gives it one column's width; the
     * grid lays it out at the row's left edge, so it spans the row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
                    - HeaderFooterGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Fills the rest of a header row, as tall as the header made just before it in that row.
     */
    private static class Filler extends View {
        private final View header;

        Filler(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int headerCells() {
            return mHeaders.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position >= headerCells()) return mAdapter.getItem(position - headerCells());
            return position % columns() == 0 ? mHeaders.get(position / columns()).data : null;
        }

        @Override
        public long getItemId(int position) {
            return position >= headerCells() ? mAdapter.getItemId(position - headerCells()) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) return mAdapter.getView(position - headerCells(), convertView, parent);
            View header = mHeaders.get(position / columns()).container;
            return position % columns() == 0 ? header : new Filler(getContext(), header);
        }

        /**
         * Header cells are of the type AdapterView never recycles.
         */
        @Override
        public int getItemViewType(int position) {
            return position >= headerCells() ? mAdapter.getItemViewType(position - headerCells()) : ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position >= headerCells()) return mAdapter.isEnabled(position - headerCells());
            return position % columns() == 0 && mHeaders.get(position / columns()).selectable;
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
