/*
 * Keeps a scroll position, mCurrentX, in content coordinates and lays the children out from it in
 * onLayout, so touches, flings, programmatic scrolls and data changes only change state and call
 * requestLayout. A GestureDetector fed from dispatchTouchEvent turns drags into changes of
 * mCurrentX, flings into a Scroller run that onLayout samples once per frame, and taps into item
 * click callbacks. fillList keeps the children covering exactly the visible range, recycling views
 * per view type and caching measured widths to estimate where unseen items lie. The right scroll
 * limit mMaxX stays unknown until the last item has been laid out.
 */
package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalBaseAdapter;

import java.util.ArrayList;

/**
 * A horizontally scrolling list of the reader's strip. It creates views only for the items on
 * screen and reuses the others, shows its empty view while the adapter is empty, highlights the
 * item of the shown page, and lets the reader show its jump-to-start button while the list is
 * scrolled away from its start.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /** What the strip shows */
    public enum AdapterType {
        PAGE,
        IMAGEBOARD,
        BOOKMARK,
        SEARCH
    }

    /** The item to scroll to on the next layout, or -1 */
    public int mScrollToPosition = -1;

    private ListAdapter mAdapter;
    /**
     * Set by the observer, so the next layout rebinds or drops the current children.
     */
    private boolean mDataChanged = false;

    /** Adapter position of the first child */
    private int mFirstPosition = 0;
    /** Content x of the first child */
    private int mFirstLeft = 0;
    /** Content x at the left edge of the view */
    private int mCurrentX = 0;
    /** The largest mCurrentX, known once the last item has been laid out */
    private int mMaxX = Integer.MAX_VALUE;

    /**
     * Measured widths by adapter position, the only basis for placing items that are off screen;
     * cleared when the data changes.
     */
    private final SparseIntArray mItemWidths = new SparseIntArray();
    /**
     * Views removed from the list, keyed by adapter view type, and handed back to getView as
     * convertView.
     */
    private final SparseArray<ArrayList<View>> mRecycledViews = new SparseArray<ArrayList<View>>();

    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private boolean mJumpToStartActive = false;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only marks the change; the work waits for onLayout, so children and widths are kept
            // until then.
            mDataChanged = true;
            updateEmptyStatus();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data keeps nothing, and the scroll position and widths start over.
            reset();
            updateEmptyStatus();
            requestLayout();
        }
    };

    /**
     * Lets onLayout run again on each frame while the scroller moves.
     */
    private final Runnable mRequestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling; mCurrentX keeps the value from its last layout.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which scrolls the content
                // forward; onLayout clamps the result to 0..mMaxX.
                mCurrentX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling moves the content forward.
                // While mMaxX is unknown a large bound is used, and onLayout clamps once the end
                // has been found.
                mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0,
                        mMaxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : mMaxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Both the event x and the child bounds set by positionChildren are in this view's
                // coordinates.
                final int index = getChildIndexAt(e.getX());
                if (index != -1) {
                    final int position = mFirstPosition + index;
                    // mFirstPosition + index turns a child index into an adapter position.
                    performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                final int index = getChildIndexAt(e.getX());
                if (index != -1 && getOnItemLongClickListener() != null) {
                    final int position = mFirstPosition + index;
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(index),
                            position, mAdapter.getItemId(position));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Views recycled for the old adapter may not match the new adapter's view types.
        mRecycledViews.clear();
        reset();
        updateEmptyStatus();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Jumps without animation; before the first layout, the jump is deferred through
        // mScrollToPosition.
        scrollToPosition(position, false);
    }

    /**
     * Highlights the item (through the adapter) and, with scroll, scrolls it into the middle.
     */
    public void setItemHighlighted(int position, boolean scroll) {
        if (mAdapter instanceof HorizontalBaseAdapter) {
            ((HorizontalBaseAdapter) mAdapter).setItemHighlighted(position);
        }
        if (scroll) {
            scrollToPosition(position, true);
        }
    }

    /**
     * Scrolls the item into the middle of the list, or as far as the list goes.
     */
    public void scrollToPosition(int position, boolean animate) {
        // Without a width the centering cannot be computed, so the position is stored and applied
        // in onLayout.
        if (mAdapter == null || getWidth() == 0) {
            mScrollToPosition = position;
            requestLayout();
            return;
        }
        // Example: width 300 and items 100 wide give item 5 a left of 500, so the target is 500 -
        // (300-100)/2 = 400, then clamped to mMaxX.
        final int target = Math.max(0, Math.min(mMaxX, getScrollXOf(position)));
        mScroller.forceFinished(true);
        if (animate) {
            // onLayout samples the scroller and keeps posting layouts until it finishes.
            mScroller.startScroll(mCurrentX, 0, target - mCurrentX, 0);
        } else {
            mCurrentX = target;
        }
        requestLayout();
    }

    /**
     * While active, the reader's jump-to-start button is shown as long as the list is scrolled away
     * from its start. Switching it off hides the button.
     */
    public void setJumpToStartActive(boolean active) {
        mJumpToStartActive = active;
        if (!active && getContext() instanceof MagazinReaderActivity) {
            ((MagazinReaderActivity) getContext()).slideOutJumpToStartImage();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first, but the detector sees every event as well, so scrolling
        // works even when a child handles the touch.
        final boolean handled = super.dispatchTouchEvent(event);
        return mGestureDetector.onTouchEvent(event) || handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        // After a data change the children are rebound in place if all their positions still
        // exist; otherwise they are recycled, and if the first position is gone the scroll
        // restarts at 0.
        if (mDataChanged) {
            mDataChanged = false;
            mItemWidths.clear();
            // Widths and the end may have changed, so both are learnt again.
            mMaxX = Integer.MAX_VALUE;
            if (mFirstPosition + getChildCount() <= count) {
                rebindChildren();
            } else {
                recycleAllChildren();
                if (mFirstPosition >= count) {
                    mFirstPosition = 0;
                    mFirstLeft = 0;
                    mCurrentX = 0;
                }
            }
        }
        if (count == 0) {
            recycleAllChildren();
            return;
        }

        // A pending scroll target wins over a running fling and is clamped to the last item.
        if (mScrollToPosition >= 0) {
            final int position = Math.min(mScrollToPosition, count - 1);
            mScrollToPosition = -1;
            mScroller.forceFinished(true);
            mCurrentX = Math.max(0, getScrollXOf(position));
        } else if (mScroller.computeScrollOffset()) {
            mCurrentX = mScroller.getCurrX();
        }

        // Clamped before filling; while mMaxX is unknown only the lower bound applies.
        mCurrentX = Math.max(0, Math.min(mCurrentX, mMaxX));
        fillList(count);
        // fillList may find the last item and set mMaxX below mCurrentX. For example, scrolled to
        // 2000 with the last item ending at 1800 in a 300-wide view, mMaxX becomes 1500 and the
        // list is refilled there.
        if (mCurrentX > mMaxX) {
            mCurrentX = mMaxX;
            fillList(count);
        }
        positionChildren();
        // Runs after positioning, so the button follows the final mCurrentX.
        updateJumpToStart();

        // One more layout is posted for each frame of a scroller run.
        if (!mScroller.isFinished()) {
            post(mRequestLayoutRunnable);
        }
    }

    /**
     * Drops the children that left the screen and adds those that came onto it.
     */
    private void fillList(int count) {
        final int width = getWidth();

        // Children that requested layout are remeasured, so the widths used below are current.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.isLayoutRequested()) {
                measureItem(child, mFirstPosition + i);
            }
        }

        // a jump far away starts anew
        if (getChildCount() > 0 && (mFirstLeft >= mCurrentX + width || getContentRight() <= mCurrentX)) {
            // With no children left, the code below places the first item from cached or estimated
            // widths.
            recycleAllChildren();
        }
        // Removes children lying wholly left of the view, moving the first position and its x
        // forward.
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mCurrentX) {
            mFirstLeft += getChildAt(0).getMeasuredWidth();
            mFirstPosition++;
            recycleChild(0);
        }
        // Removes last children that start at or past the right edge.
        while (getChildCount() > 0 && getContentRight() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mCurrentX + width) {
            recycleChild(getChildCount() - 1);
        }

        if (getChildCount() == 0) {
            int position = 0;
            int itemLeft = 0;
            // Walks the item widths, estimated for unseen items, to find the item at mCurrentX,
            // stopping at the last item so there is always a first child. Example: widths of 100
            // and mCurrentX 250 give position 2 at itemLeft 200.
            while (position < count - 1 && itemLeft + getItemWidth(position) <= mCurrentX) {
                itemLeft += getItemWidth(position);
                position++;
            }
            mFirstPosition = position;
            mFirstLeft = itemLeft;
            addItem(position, 0);
        }

        int contentRight = getContentRight();
        // Appends on the right until the right edge is covered or the items run out.
        while (contentRight < mCurrentX + width && mFirstPosition + getChildCount() < count) {
            contentRight += addItem(mFirstPosition + getChildCount(), getChildCount());
        }
        // Prepends on the left; addItem returns the measured width, so mFirstLeft follows the real
        // widths.
        while (mFirstLeft > mCurrentX && mFirstPosition > 0) {
            mFirstPosition--;
            mFirstLeft -= addItem(mFirstPosition, 0);
        }

        // the first item starts the list, whatever the estimated widths said
        if (mFirstPosition == 0 && mFirstLeft != 0) {
            // Shifting mCurrentX by the same amount keeps the screen still. Example: mFirstLeft 30
            // and mCurrentX 100 become 0 and 70, and item 0 stays drawn at -70.
            mCurrentX = Math.max(0, mCurrentX - mFirstLeft);
            mFirstLeft = 0;
        }
        if (mFirstPosition + getChildCount() == count) {
            // Recomputed on every layout in which the last item is a child, so it follows updated
            // widths.
            mMaxX = Math.max(0, getContentRight() - width);
        }
    }

    private void positionChildren() {
        // Children are placed left to right from mFirstLeft, shifted by the scroll; padding is
        // added only on the left and top.
        int childLeft = mFirstLeft - mCurrentX + getPaddingLeft();
        final int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
    }

    /**
     * @return the width of the added item
     */
    private int addItem(int position, int index) {
        // Reuses the most recently recycled view of the same type, if there is one.
        final int type = mAdapter.getItemViewType(position);
        final ArrayList<View> recycled = mRecycledViews.get(type);
        final View convertView = recycled != null && !recycled.isEmpty() ? recycled.remove(recycled.size() - 1) : null;

        final View child = mAdapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // The width wraps the content; measureItem sets the height in any case.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // addViewInLayout does not request another layout while onLayout is running.
        addViewInLayout(child, index, params, true);
        return measureItem(child, position);
    }

    /**
     * Binds the children again to their items, handing each its own view to reuse.
     */
    private void rebindChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            final View oldChild = getChildAt(i);
            // If the adapter returns a different view, it replaces the old one at the same index.
            final View child = mAdapter.getView(mFirstPosition + i, oldChild, this);
            if (child != oldChild) {
                // The old view is dropped, not recycled.
                removeViewInLayout(oldChild);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, params, true);
            }
            measureItem(child, mFirstPosition + i);
        }
    }

    private int measureItem(View child, int position) {
        final LayoutParams params = child.getLayoutParams();
        // A fixed positive width from the params is used exactly; otherwise the child chooses its
        // width. The height is always the list's inner height.
        final int widthSpec = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        // Every measurement refreshes the width cache used for estimates.
        mItemWidths.put(position, child.getMeasuredWidth());
        return child.getMeasuredWidth();
    }

    /** The measured width of an item, or for an item not yet seen that of one that was */
    private int getItemWidth(int position) {
        final int width = mItemWidths.get(position, -1);
        if (width >= 0) {
            return width;
        }
        // An unseen item is estimated by the cached width at the smallest cached position, or by
        // the list's height when nothing has been measured yet, and never less than 1.
        return mItemWidths.size() > 0 ? Math.max(1, mItemWidths.valueAt(0)) : Math.max(1, getHeight());
    }

    /** Content x that puts the item into the middle of the list */
    private int getScrollXOf(int position) {
        int itemLeft;
        // Inside the children the real widths are summed from mFirstLeft; otherwise widths are
        // summed from position 0, cached or estimated.
        if (position >= mFirstPosition && position < mFirstPosition + getChildCount()) {
            itemLeft = mFirstLeft;
            for (int i = mFirstPosition; i < position; i++) {
                itemLeft += getChildAt(i - mFirstPosition).getMeasuredWidth();
            }
        } else {
            itemLeft = 0;
            for (int i = 0; i < position; i++) {
                itemLeft += getItemWidth(i);
            }
        }
        // Subtracts half the free space beside the item; the result can be negative, and callers
        // clamp it to 0.
        return itemLeft - (getWidth() - getItemWidth(position)) / 2;
    }

    /**
     * The content x of the last child's right edge, or mFirstLeft when there are no children.
     */
    private int getContentRight() {
        int right = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        return right;
    }

    private int getChildIndexAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    private void recycleChild(int index) {
        final View child = getChildAt(index);
        removeViewInLayout(child);
        // The position is clamped to the adapter's range because, after a data change, the child's
        // old position may no longer exist.
        final int type = mAdapter.getItemViewType(Math.max(0, Math.min(mFirstPosition + index, mAdapter.getCount() - 1)));
        ArrayList<View> recycled = mRecycledViews.get(type);
        if (recycled == null) {
            recycled = new ArrayList<View>();
            mRecycledViews.put(type, recycled);
        }
        recycled.add(child);
    }

    private void recycleAllChildren() {
        while (getChildCount() > 0) {
            recycleChild(getChildCount() - 1);
        }
    }

    private void reset() {
        // Children are dropped here, not recycled.
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mCurrentX = 0;
        mMaxX = Integer.MAX_VALUE;
        mItemWidths.clear();
        mScroller.forceFinished(true);
        mDataChanged = false;
    }

    /**
     * The empty view is shown instead of the list while the adapter has no items.
     */
    private void updateEmptyStatus() {
        final View emptyView = getEmptyView();
        if (emptyView != null) {
            final boolean empty = mAdapter == null || mAdapter.isEmpty();
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            // The list itself is hidden while it is empty, so it cannot be touched then.
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    private void updateJumpToStart() {
        if (mJumpToStartActive && getContext() instanceof MagazinReaderActivity) {
            // Any scroll away from 0 shows the button and 0 hides it; this runs after every
            // layout, so the same call may repeat.
            if (mCurrentX > 0) {
                ((MagazinReaderActivity) getContext()).slideInJumpToStartImage();
            } else {
                ((MagazinReaderActivity) getContext()).slideOutJumpToStartImage();
            }
        }
    }
}
