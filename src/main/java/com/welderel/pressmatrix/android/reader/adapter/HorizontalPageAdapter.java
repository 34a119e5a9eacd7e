/*
 * Turns the page URIs from an edition's database into thumbnail paths once, in the constructor,
 * and serves them as strip items whose images load in background tasks. getView recycles rows
 * through a ViewHolder that remembers which path it shows; it starts a BitmapWorkerTask only when
 * that path changes and shows the overlay on the highlighted position. setItemHighlighted is the
 * only state change after construction, and it refreshes rows only when the position actually
 * changes.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.task.AsyncDrawable;
import com.welderel.pressmatrix.android.task.BitmapWorkerTask;

import java.util.ArrayList;

/**
 * The page strip: one item per page, in the order of the document's pages, showing the page
 * thumbnails in the edition's generated/ folder.
 */
public class HorizontalPageAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = HorizontalPageAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * Fixed at construction, so the item count never changes afterwards.
     */
    private final String[] mThumbnailPaths;
    /**
     * Width and height requested from each BitmapWorkerTask.
     */
    private final int mPreviewWidth = 200;
    private final int mPreviewHeight = 200;
    private final Bitmap mPlaceHolderBitmap;

    /**
     * -1 means no row is highlighted.
     */
    private int mHighlightedPosition = -1;

    /**
     * rootFolder is joined directly to file names, so it must end with a path separator.
     */
    public HorizontalPageAdapter(Context context, String rootFolder) {
        mAdapterType = HorizontalListView.AdapterType.PAGE;
        mContext = context;

        final SQLiteDatabase db = PressMatrixApplication.getDatabaseAdapter().open(
                DatabaseAdapter.OPEN_PREPARE, rootFolder + "emag.db");
        final String[] pageUris = PressMatrixApplication.getDatabaseAdapter().getPagesUri(db, rootFolder);
        // Closed before any view exists; only the derived paths are kept.
        db.close();

        // as Document.getPageImagePath: the page's file name in generated/
        mThumbnailPaths = new String[pageUris.length];
        for (int i = 0; i < pageUris.length; i++) {
            // For "pages/p3.jpg" this gives rootFolder + "generated/p3.jpg"; a URI with no "/"
            // gives index -1 + 1 = 0, so the whole URI is used as the file name.
            mThumbnailPaths[i] = rootFolder + "generated/" + pageUris[i].substring(pageUris[i].lastIndexOf("/") + 1);
        }
        mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_image);
    }

    @Override
    public int getCount() {
        return mThumbnailPaths.length;
    }

    @Override
    public Object getItem(int position) {
        return mThumbnailPaths[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_gallery_item, parent, false);
            // Before the strip is laid out its height reads 0, so those rows get the 150-pixel
            // default; rows created later match the strip's height.
            int height = (parent.getHeight() == 0) ? LISTVIEW_HEIGHT : parent.getHeight();
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            holder = new ViewHolder();
            holder.mImageView = (ImageView) convertView.findViewById(R.id.activity_gallery_item_image);
            holder.mOverlay = convertView.findViewById(R.id.activity_gallery_item_overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // a view that already shows (or loads) this thumbnail keeps it
        if (!mThumbnailPaths[position].equals(holder.mPath)) {
            holder.mPath = mThumbnailPaths[position];
            loadBitmap(holder.mPath, holder.mImageView);
        }
        // Set on every call, so a recycled row drops the overlay of the position it showed before.
        holder.mOverlay.setVisibility(position == mHighlightedPosition ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    private void loadBitmap(String path, ImageView imageView) {
        // A task starts only when this returns true; otherwise the view keeps its current work.
        if (BitmapWorkerTask.cancelPotentialWork(path, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, mPreviewWidth, mPreviewHeight, true, true);
            final AsyncDrawable<BitmapWorkerTask> asyncDrawable = new AsyncDrawable<BitmapWorkerTask>(
                    mContext.getResources(), mPlaceHolderBitmap, task);
            // The drawable ties the placeholder and the task to the view before the task runs.
            imageView.setImageDrawable(asyncDrawable);
            task.execute(path);
        }
    }

    @Override
    public void setItemHighlighted(int position) {
        if (position != mHighlightedPosition) {
            mHighlightedPosition = position;
            // Notifies only on a real change; thanks to the path check in getView, rows then just
            // update their overlay instead of reloading images.
            notifyDataSetChanged();
        }
    }

    @Override
    public void setResultList(ArrayList<?> results) {
    }

    private static class ViewHolder {
        ImageView mImageView;
        View mOverlay;
        /**
         * Path last requested for this row; getView compares it to skip reloading.
         */
        String mPath;
    }
}
