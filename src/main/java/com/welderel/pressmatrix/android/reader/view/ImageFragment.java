/*
 * Shows one image of a paged gallery. onCreate reads the image path, page id and page number from
 * the arguments bundle, and onCreateView inflates the item layout. onViewCreated finds the
 * ImageZoomView and gives it the stored interaction listener, then onActivityCreated asks the host
 * activity to load the bitmap into that view. The listener may be set before or after the view
 * exists, because both the setter and onViewCreated pass it on.
 */
package com.welderel.pressmatrix.android.reader.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.ImageActivitySlidable;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;

/**
 * One image of the swipeable gallery, zoomable.
 */
public class ImageFragment extends Fragment {

    public final static String BUNDLE_KEY_RESOURCE_ID = "resourceId";
    public final static String BUNDLE_KEY_IMAGE_PATH = "imagePath";
    public final static String BUNDLE_KEY_PAGE_ID = "pageId";
    public final static String BUNDLE_KEY_PAGE_NUMBER = "pageNumber";

    /** the 1-based page index of the page holding the image */
    public int mPageNumber;
    public long mPageId;
    private String mImagePath;

    private ImageZoomView mImageView;
    private OnInteractionChangedListener mOnInteractionChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: a null path, page id 0 and page number
        // 0.
        if (args != null) {
            mImagePath = args.getString(BUNDLE_KEY_IMAGE_PATH);
            mPageId = args.getLong(BUNDLE_KEY_PAGE_ID);
            mPageNumber = args.getInt(BUNDLE_KEY_PAGE_NUMBER);
        }
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
        // Before onViewCreated there is no view yet; onViewCreated then applies the stored
        // listener.
        if (mImageView != null) {
            mImageView.setOnInteractionChangeListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_pager_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout's pager_image must be an ImageZoomView, or this cast throws.
        mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onViewCreated, so mImageView is set. Only an ImageActivitySlidable host
        // loads the bitmap; under any other activity the view stays empty.
        if (ImageActivitySlidable.class.isInstance(getActivity())) {
            ((ImageActivitySlidable) getActivity()).loadBitmap(mImagePath, mImageView);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public ImageZoomView getImageView() {
        return mImageView;
    }

    /** the encrypted image file */
    public String getImagePath() {
        return mImagePath;
    }
}
