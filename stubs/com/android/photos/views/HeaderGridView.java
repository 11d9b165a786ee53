/*
 * Stand-in for AOSP Gallery2's HeaderGridView (com.android.photos.views): a GridView with header views above its
 * items. As in AOSP, each header takes a full row of the grid, i.e. numColumns adapter positions. The header is at
 * the first position of its row and invisible placeholders fill the rest. The adapter's items come after the
 * headers. So in a two-column grid with one header, the first item is at position 2 (FeedFragment and
 * MenuDrawerGridFragment subtract 2 from a clicked position). setAdapter wraps the given adapter, and getAdapter
 * answers the wrapper (a WrapperListAdapter). Headers can be added and removed before or after setAdapter.
 */
package com.android.photos.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public class HeaderGridView extends GridView {

    private static class FixedViewInfo {
        View view;
        ViewGroup viewContainer;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /**
     * Adds a selectable header view above the grid's items.
     */
    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }

    /**
     * Adds a header view above the grid's items; it takes a full row.
     *
     * @param v            the header view
     * @param data         what the adapter answers for the header's position
     * @param isSelectable whether the header can be clicked
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // No check of the current adapter here. AOSP throws an IllegalStateException when an
        // adapter was already set without being wrapped.
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthFixedViewLayout(getContext());
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
        notifyHeadersChanged();
    }

    /**
     * Removes a header view.
     *
     * @return true if the view was a header
     */
    public boolean removeHeaderView(View v) {
        for (int i = 0; i < mHeaderViewInfos.size(); i++) {
            FixedViewInfo info = mHeaderViewInfos.get(i);
            if (info.view == v) {
                mHeaderViewInfos.remove(i);
                notifyHeadersChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // This always wraps, even with no headers, so getAdapter answers the wrapper. AOSP passes
        // the adapter through unwrapped when there are no headers.
        super.setAdapter(adapter == null ? null : new HeaderViewGridAdapter(adapter));
    }

    private void notifyHeadersChanged() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Holds a header; it measures itself as wide as the grid, not as a column.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {

        FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Fills the rest of a header's row; it is invisible and as high as the header, so that the next row starts
     * below the header.
     */
    private static class PlaceholderView extends View {

        View header;

        PlaceholderView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * The adapter the grid gets: the header rows (numColumns positions each), then the wrapped adapter's items.
     */
    private class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;
        private int mNumColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && numColumns != mNumColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int headerPositions() {
            return mHeaderViewInfos.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerPositions() + mAdapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaderViewInfos.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerPositions()) {
                return position % mNumColumns == 0 && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
            }
            return mAdapter.isEnabled(position - headerPositions());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerPositions()) {
                return position % mNumColumns == 0 ? mHeaderViewInfos.get(position / mNumColumns).data : null;
            }
            return mAdapter.getItem(position - headerPositions());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerPositions()) {
                return -1;
            }
            return mAdapter.getItemId(position - headerPositions());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerPositions()) {
                ViewGroup header = mHeaderViewInfos.get(position / mNumColumns).viewContainer;
                if (position % mNumColumns == 0) {
                    return header;
                }
                PlaceholderView placeholder = convertView instanceof PlaceholderView ?
                        (PlaceholderView) convertView : new PlaceholderView(parent.getContext());
                placeholder.header = header;
                return placeholder;
            }
            return mAdapter.getView(position - headerPositions(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerPositions()) {
                // placeholders get the last view type; headers are not recycled
                return position % mNumColumns == 0 ?
                        AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getViewTypeCount();
            }
            return mAdapter.getItemViewType(position - headerPositions());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
