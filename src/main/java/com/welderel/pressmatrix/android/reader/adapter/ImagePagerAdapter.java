/*
 * Builds one argument bundle per image in the constructor, reading the image list once from the
 * database adapter, and the pager turns each bundle into an ImageFragment when it needs that
 * position. Fragments reach the pager through instantiateItem, where the zoom listener is
 * attached, so setOnInteractionChangedListener has to be called before the pager asks for items.
 * setPrimaryItem records the shown fragment for getCurrentFragment, and
 * getItemPositionByResourceId maps a resource id back to a pager position.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.ViewImage;
import com.welderel.pressmatrix.android.reader.listener.OnInteractionChangedListener;
import com.welderel.pressmatrix.android.reader.view.ImageFragment;

import java.util.ArrayList;

/**
 * Serves the images of an edition to the gallery pager: all of them when the gallery is
 * swipeable, otherwise only the opened one.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    /** The arguments of one gallery page. */
    public static class ImageInfo {
        /**
         * Filled once by the constructor and used unchanged as the fragment's arguments, under the
         * ImageFragment bundle keys.
         */
        public final Bundle mArgs = new Bundle();
    }

    private final Context mContext;
    /**
     * Indexes in this list are the pager positions; no method here changes the list after the
     * constructor, so getCount stays fixed.
     */
    private final ArrayList<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
    private OnInteractionChangedListener mOnInteractionChangedListener;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private ImageFragment mCurrentFragment;

    public ImagePagerAdapter(FragmentManager fm, Context context, long emagId, long resourceId) {
        super(fm);
        mContext = context;

        // The flag chooses the source: with it on, every image board image of the edition is
        // loaded and resourceId is not used here; with it off, only the images of that one
        // resource are loaded.
        ArrayList<ViewImage> images = PressMatrixApplication.getBooleanValue("enable_swipeable_image_gallery")
                ? PressMatrixApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(emagId)
                : PressMatrixApplication.getDatabaseAdapter().getImagesResource(emagId, resourceId);
        // Each image becomes one page, in the order the database returns them.
        for (ViewImage image : images) {
            ImageInfo info = new ImageInfo();
            info.mArgs.putLong(ImageFragment.BUNDLE_KEY_RESOURCE_ID, image.mResourceId);
            info.mArgs.putString(ImageFragment.BUNDLE_KEY_IMAGE_PATH, image.mImagePath);
            info.mArgs.putLong(ImageFragment.BUNDLE_KEY_PAGE_ID, image.mPageId);
            info.mArgs.putInt(ImageFragment.BUNDLE_KEY_PAGE_NUMBER, image.mPageIndex);
            mImageInfos.add(info);
        }
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the arguments are set here; the listener is added in instantiateItem.
        return Fragment.instantiate(mContext, ImageFragment.class.getName(), mImageInfos.get(position).mArgs);
    }

    /**
     * Also reached for fragments the manager restores, so each one gets the listener.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageFragment fragment = (ImageFragment) super.instantiateItem(container, position);
        // A listener set after this call reaches only fragments instantiated later.
        fragment.setOnInteractionChangedListener(mOnInteractionChangedListener);
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast holds because every item of this adapter is an ImageFragment.
        mCurrentFragment = (ImageFragment) object;
    }

    @Override
    public int getCount() {
        return mImageInfos.size();
    }

    public ImageInfo getImageInfoBy(int position) {
        return mImageInfos.get(position);
    }

    /** the position of the image with this resource id, 0 when it is not in the gallery */
    public int getItemPositionByResourceId(long resourceId) {
        for (int i = 0; i < mImageInfos.size(); i++) {
            // A linear scan, so the first match wins if a resource id occurs twice.
            if (mImageInfos.get(i).mArgs.getLong(ImageFragment.BUNDLE_KEY_RESOURCE_ID) == resourceId) {
                return i;
            }
        }
        // A missing id therefore opens the first image, and cannot be told apart from a real match
        // at position 0.
        return 0;
    }

    public ImageFragment getCurrentFragment() {
        return mCurrentFragment;
    }
}
