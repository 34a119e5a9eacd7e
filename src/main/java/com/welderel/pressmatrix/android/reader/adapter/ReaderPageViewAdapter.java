/*
 * Maps the reader's pager positions onto single pages or two-page spreads and builds a
 * PageFragment for each one, passing the page paths, page ids and document uri as arguments. The
 * hotzone, gesture and zoom listeners are copied into each fragment as it is built, so they must
 * be set before the pager creates items. setPrimaryItem tracks the shown fragment and flashes its
 * hotzones, and destroyItem clears a fragment before the superclass drops it.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.GestureDetector;
import android.view.ViewGroup;

import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.reader.view.HotzoneOverlayView;
import com.welderel.pressmatrix.android.reader.view.PageFragment;

/**
 * The pages of the reader's pager. In portrait each item is one page. In landscape item 0 is the
 * cover alone on the right half, and item k holds the pages 2k-1 (left) and 2k (right), so an even
 * page count ends with a single left page.
 */
public class ReaderPageViewAdapter extends FragmentStatePagerAdapter {

    /**
     * Never null: a null array from the caller becomes an empty one, so getCount returns 0.
     */
    private final String[] mPageUris;
    /**
     * Read at the same indexes as mPageUris and unboxed in getItem, so it needs a non-null entry
     * for every page that is shown.
     */
    private final Long[] mPageIds;
    private final String mDocumentUri;
    /**
     * Fixed at construction, so the count and the page pairing only change with a new adapter.
     */
    private final boolean mIsPortrait;

    private HotzoneOverlayView.OnHotzoneClickListener mOnHotzoneClickListener;
    private GestureDetector mGestureDetector;
    private OnInteractionChangedListener mOnInteractionChangedListener;

    /**
     * Compared by identity in setPrimaryItem, so the hotzone flash runs once per change of page.
     */
    private PageFragment mCurrentFragment;

    public ReaderPageViewAdapter(FragmentManager fm, Context context, String[] pageUris, Long[] pageIds,
                                 String documentUri, int orientation) {
        super(fm);
        mPageUris = pageUris != null ? pageUris : new String[0];
        mPageIds = pageIds;
        mDocumentUri = documentUri;
        mIsPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void setOnHotzoneClickListener(HotzoneOverlayView.OnHotzoneClickListener listener) {
        mOnHotzoneClickListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    /**
     * The fragment the pager shows; null until the pager has laid out its first page.
     */
    public PageFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * The number of pages, unlike getCount, which counts spreads in landscape.
     */
    public int getSinglePagesCount() {
        return mPageUris.length;
    }

    @Override
    public int getCount() {
        // An empty edition gives 0 items instead of the single cover item the formula below would
        // give.
        if (mIsPortrait || mPageUris.length == 0) {
            return mPageUris.length;
        }
        // Example: 5 pages give 5/2+1 = 3 items (cover, 1 and 2, 3 and 4); 4 pages also give 3
        // (cover, 1 and 2, 3 alone).
        return mPageUris.length / 2 + 1;
    }

    @Override
    public Fragment getItem(int position) {
        // -1 marks an empty half; it becomes a null path and page id 0, which the hotzone overlay
        // reads as no page.
        int prime;
        int second;
        if (mIsPortrait) {
            prime = position;
            second = -1;
        } else if (position == 0) {
            // The cover goes into the second slot, which is the right half.
            prime = -1;
            second = 0;
        } else {
            // Example with 6 pages: position 2 gives prime 3 and second 4; position 3 gives prime
            // 5 and second 6, which is past the end, so second becomes -1.
            prime = position * 2 - 1;
            second = position * 2 < mPageUris.length ? position * 2 : -1;
        }

        final Bundle args = new Bundle();
        args.putString(PageFragment.BUNDLE_KEY_PRIME_PATH, prime != -1 ? mPageUris[prime] : null);
        args.putString(PageFragment.BUNDLE_KEY_SECOND_PATH, second != -1 ? mPageUris[second] : null);
        args.putLong(PageFragment.BUNDLE_KEY_PRIME_PAGE_ID, prime != -1 ? mPageIds[prime] : 0);
        args.putLong(PageFragment.BUNDLE_KEY_SECOND_PAGE_ID, second != -1 ? mPageIds[second] : 0);
        args.putString(PageFragment.BUNDLE_KEY_PAGE_URI, mDocumentUri);

        final PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        // before the fragment's view exists, which takes them over
        fragment.setOnHotzoneClickListener(mOnHotzoneClickListener);
        fragment.setGestureDetector(mGestureDetector);
        fragment.setOnInteractionChangedListener(mOnInteractionChangedListener);
        return fragment;
    }

    /**
     * A page that becomes the shown one flashes its hotzones once its view is there.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager may call this again for the same item, so the flash runs only when the shown
        // fragment changes.
        if (object != mCurrentFragment) {
            final PageFragment fragment = (PageFragment) object;
            mCurrentFragment = fragment;
            // Posted so the flash waits until the view exists; the check inside skips it if
            // another page has become current meanwhile or the view is gone.
            container.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment == mCurrentFragment && fragment.getView() != null) {
                        fragment.animateHotzones();
                    }
                }
            });
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((PageFragment) object).clearFragment();
        super.destroyItem(container, position, object);
    }
}
