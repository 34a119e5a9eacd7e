/*
 * Supplies a horizontal list with the image-board images of one emag, fetched from the database
 * when the adapter is built and again on each notify call. Each cell shows a placeholder at once
 * while a BitmapWorkerTask loads the image at the preview size. An AsyncDrawable ties each running
 * task to its ImageView, so a recycled cell starts a new load only when it is not already loading
 * the same path. Item ids are the images' resource ids.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.ViewImage;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.task.AsyncDrawable;
import com.welderel.pressmatrix.android.task.BitmapWorkerTask;

import java.util.ArrayList;

public class HorizontalImageAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = HorizontalImageAdapter.class.getSimpleName();

    private ArrayList<ViewImage> mImages;

    private int mHeight;
    /**
     * Preview size passed to every BitmapWorkerTask.
     */
    private final int mPreviewWidth = 200;
    private final int mPreviewHeight = 200;
    /**
     * Decoded once and shared by every cell's AsyncDrawable while its image loads.
     */
    private final Bitmap mPlaceHolderBitmap;

    private final long mEmagId;

    private ViewHolder mViewHolder;

    public HorizontalImageAdapter(long id) {
        mAdapterType = HorizontalListView.AdapterType.IMAGEBOARD;
        mEmagId = id;
        mImages = PressMatrixApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);
        mPlaceHolderBitmap = BitmapFactory.decodeResource(PressMatrixApplication.getApplicationInstance()
                .getResources(), R.drawable.empty_image);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.adapter_horizontal_image_item, null);
            // The cell takes the parent's height at inflation time, and the width wraps the image.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    parent.getHeight()));
            mViewHolder = new ViewHolder();
            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Each bind asks for the image at this position, which replaces any other load still
        // running for the recycled view.
        loadBitmap(mImages.get(position).mImagePath, mViewHolder.mImageView);

        return convertView;
    }

    /**
     * Load a bitmap from the specified path into the imageview provided.
     * 
     * @param url
     *            The location of the bitmap asset
     * @param imageView
     *            ImageView to bind bitmap to
     */
    private void loadBitmap(String url, ImageView imageView) {

        // Only start a new task if no task is already loading this image into the imageView
        if (BitmapWorkerTask.cancelPotentialWork(url, imageView)) {

            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, mPreviewWidth, mPreviewHeight, true, true);
            // The AsyncDrawable shows the placeholder and keeps a link to the task, which is what
            // cancelPotentialWork looks up on the next bind of this view.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(PressMatrixApplication.getApplicationInstance()
                    .getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // make sure layout measurement is calculated
            imageView.measure(0, 0);

            // start the async task
            task.execute(url);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the image's resource id, so ids follow the items rather than their positions.
        return mImages.get(position).mResourceId;
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public void setItemHighlighted(int position) {
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is queried again before super notifies observers, so they see the new data.
        mImages = PressMatrixApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mImages = PressMatrixApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);
        super.notifyDataSetInvalidated();
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when the list is null or has no entries.
        return mImages == null || mImages.isEmpty();
    }

    @Override
    public void setResultList(ArrayList<?> results) {
    }

    private class ViewHolder {

        ImageView mImageView;
    }
}
