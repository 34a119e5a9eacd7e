/*
 * Supplies a horizontal list with the bookmarks of one emag, each cell showing the bookmark's
 * stored screenshot or a placeholder, an icon for its resource type and a page label. Bookmarks
 * are read from the database in the constructor and again on every notifyDataSetChanged or
 * notifyDataSetInvalidated, dropping entries with a zero timestamp or a page the database cannot
 * index. getView reuses recycled cells through a ViewHolder stored in the view's tag and fills
 * them from the list position.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.reader.activity.BookmarksActivity;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBookmarkAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();

    /**
     * Holds only bookmarks that passed the filter in loadBookmarks, taken from the first group the
     * database returns.
     */
    private List<Bookmark> mBookmarks;

    private final long mEmagId;
    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * These three fields are overwritten on every getView call, so they only hold the values of
     * the cell bound last.
     */
    private ViewHolder mViewHolder;

    private Bookmark mCurrentBookmark;

    private Bitmap mCurrentBitmap;

    /**
     * Decoded once; its width and height set where drawBookmarkTypeIcon places the type icon.
     */
    private Bitmap mBitmap = null;
    final Paint mPaint = new Paint();

    public HorizontalBookmarkAdapter(Context context, long emagId) {
        mContext = context;
        mAdapterType = HorizontalListView.AdapterType.BOOKMARK;
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_slider_item_overlay);
        mEmagId = emagId;
        // mEmagId must be set before this call because the query uses it.
        loadBookmarks();

        mInflater = (LayoutInflater) PressMatrixApplication.getApplicationInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadBookmarks() {
        List<List<Bookmark>> bookmarksList = PressMatrixApplication.getDatabaseAdapter().getBookmarks(mEmagId);
        // Only the first inner list is used; a null or empty result gives an empty list, so
        // getCount returns 0 and isEmpty returns true.
        if (bookmarksList != null && bookmarksList.size() > 0) {
            mBookmarks = PressMatrixApplication.getDatabaseAdapter().getBookmarks(mEmagId).get(0);
        } else {
            mBookmarks = new ArrayList<Bookmark>();
        }
        // Iterating over a copy allows removal from mBookmarks without a
        // ConcurrentModificationException.
        List<Bookmark> copy = new ArrayList<Bookmark>(mBookmarks);
        for (Bookmark b : copy) {
            // A zero timestamp or a page index of -1 removes the bookmark, so only bookmarks whose
            // page still resolves are shown.
            if (b.timestamp == 0 || PressMatrixApplication.getDatabaseAdapter().getPageIndex(b.page_id) == -1) {
                mBookmarks.remove(b);
            }
        }
    }

    @Override
    public int getCount() {
        return mBookmarks.size();

    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_bookmarks_slider_grid_item, null);

                mViewHolder.mContainer = (RelativeLayout) convertView.findViewById(R.id.bookmark_item_container);
                // fall back to the default height while the parent is not laid out yet
                int height = (parent.getHeight() == 0) ? LISTVIEW_HEIGHT : parent.getHeight();

                // The width wraps the content and the height is fixed to the parent's height, or
                // to LISTVIEW_HEIGHT before layout.
                mViewHolder.mContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, height));

                mViewHolder.mBookmarkContent = (ImageView) convertView
                        .findViewById(R.id.activity_bookmarks_grid_item_bookmark_content);

                mViewHolder.mBookmarkType = (ImageView) convertView
                        .findViewById(R.id.activity_bookmarks_grid_item_bookmark_type);

                mViewHolder.mPageRefText = (TextView) convertView.findViewById(R.id.page_ref_text);

                // Storing the holder in the tag lets the else branch skip the lookups when a cell
                // is recycled.
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mCurrentBookmark = mBookmarks.get(position);

            // The screenshot is read from the bookmark folder under the bookmark id plus ".jpg",
            // so id 7 maps to "7.jpg"; when FileHelper.exists does not return 1, a placeholder
            // drawable is shown instead.
            if (FileHelper.exists(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER) + mCurrentBookmark.id + ".jpg") == 1) {
                mCurrentBitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath(Constants.BOOKMARK_FOLDER)
                        + mCurrentBookmark.id + ".jpg");
            } else {
                mCurrentBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(
                        R.drawable.bookmark_item_type_none)).getBitmap();
            }
            mViewHolder.mBookmarkContent.setImageBitmap(mCurrentBitmap);
            mViewHolder.mBookmarkType.setImageBitmap(getTypeBitmap(position));

            // The label formats R.string.page with the page index from the database, not with the
            // stored page id.
            mViewHolder.mPageRefText.setText(mContext.getString(
                    R.string.page,
                    PressMatrixApplication.getDatabaseAdapter().getPageIndex(mCurrentBookmark.page_id)));

        } catch (Exception e) {
            // Any failure while binding is only logged, and the cell is still returned with
            // whatever was set before the error.
            Log.e(LOG_TAG, "::getView:: " + e.getMessage(), e);
        }

        return convertView;
    }

    /**
     * HTML and text share one icon, and any type not listed gets the page icon; each call decodes
     * a new bitmap from resources.
     */
    private Bitmap getTypeBitmap(int position) {
        Bitmap icon;

        switch (mBookmarks.get(position).resource_type) {
            case Constants.RESOURCE_TYPE_JPEG:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_photo);
                break;
            case Constants.RESOURCE_TYPE_HTML:
            case Constants.RESOURCE_TYPE_TEXT:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_text);
                break;
            case Constants.RESOURCE_TYPE_VIDEO:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_movie);
                break;
            case Constants.RESOURCE_TYPE_WIDGET:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_widget);
                break;
            case Constants.RESOURCE_TYPE_AUDIO:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_audio);
                break;
            default:
                icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_page);
                break;
        }
        return icon;
    }

    private void drawBookmarkTypeIcon(Canvas canvas, Bitmap bookmarkIcon, Paint paint) {

        // positions are absolute and depend on the current placeholder image.
        float xPos = mBitmap.getWidth() * 0.72f;
        float yPos = mBitmap.getHeight() * 0.68f;

        // For example, a 200 by 100 overlay puts the icon's top-left corner at (144, 68).
        canvas.drawBitmap(bookmarkIcon, xPos, yPos, paint);
    }

    @Override
    public void setItemHighlighted(int position) {
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before super notifies observers, so they read the new contents.
        loadBookmarks();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Reloads for the same reason as notifyDataSetChanged.
        loadBookmarks();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void setResultList(ArrayList<?> resultList) {
    }

    private class ViewHolder {

        public RelativeLayout mContainer;
        public ImageView mBookmarkContent;
        public ImageView mBookmarkType;
        public TextView mPageRefText;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when the list is null or has no entries.
        return mBookmarks == null || mBookmarks.isEmpty();
    }
}
