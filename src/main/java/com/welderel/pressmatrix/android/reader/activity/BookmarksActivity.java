/*
 * Shows every stored bookmark, one block per edition with a grid of thumbnails, and rebuilds the
 * list from the database after each delete and after most reader results. A tap opens
 * MagazinReaderActivity at the bookmark, using the preview folder when the preview is downloaded.
 * When the edition is on the device in neither form, a tap asks the user and then returns
 * RESULT_OPEN_DETAILS with the id to the caller. A long press deletes the bookmark after
 * confirmation. Results from the reader either pass a download request on to the caller, close
 * this screen, or refresh the list.
 */
package com.welderel.pressmatrix.android.reader.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderel.pressmatrix.android.BaseActivity;
import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.database.entity.internal.Bookmark;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.DialogHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bookmarks of all editions, grouped by edition. A tap opens the reader at the bookmark,
 * a long press deletes it after a confirmation.
 */
public class BookmarksActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();

    /**
     * Holds one inflated block per bookmarked edition; showBookmarks clears and refills it each
     * time.
     */
    private LinearLayout mEditionsLayout;
    /**
     * Visible only when mEditionsLayout has no children after a rebuild.
     */
    private View mEmptyContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        mEditionsLayout = (LinearLayout) findViewById(R.id.activity_bookmarks_editions);
        mEmptyContainer = findViewById(R.id.bookmarks_empty_container);

        showBookmarks();
    }

    /**
     * One block per edition, its bookmarks in a grid; the empty state when there are none.
     */
    private void showBookmarks() {
        // Clearing first lets showBookmarks run again after deletes and reader results without
        // doubling the blocks.
        mEditionsLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Example: with a 200 px item width each item counts as 220 px, so a 1080 px wide screen
        // gets 1080 / 220 = 4 columns; Math.max keeps one column when an item is wider than the
        // screen.
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.bookmarks_grid_item_width);
        // as many columns as fit, an item with its margins taking a tenth more than its width
        int columns = Math.max(1, getResources().getDisplayMetrics().widthPixels / (itemWidth * 11 / 10));

        ArrayList<List<Bookmark>> editions = PressMatrixApplication.getDatabaseAdapter()
                .getBookmarks(Constants.GET_BOOKMARKS_ALL);
        // A null result leaves the layout empty, so the empty state shows.
        if (editions != null) {
            for (List<Bookmark> bookmarks : editions) {
                View editionItem = inflater.inflate(R.layout.activity_bookmarks_edition_item, mEditionsLayout, false);
                // The first bookmark names the edition, which relies on each inner list being
                // non-empty; an emag row that is gone or has no title leaves the title blank.
                Emag emag = PressMatrixApplication.getDatabaseAdapter().getEmag(bookmarks.get(0).emag_id);
                ((TextView) editionItem.findViewById(R.id.activity_bookmarks_edition_item_title))
                        .setText(emag != null && emag.titleName != null ? emag.titleName : "");

                GridLayout grid = (GridLayout) editionItem.findViewById(R.id.activity_bookmarks_edition_item_grid);
                // The column count is set before any child is added, so the grid places the items
                // row by row in that many columns.
                grid.setColumnCount(columns);
                for (Bookmark bookmark : bookmarks) {
                    grid.addView(createBookmarkView(inflater, grid, bookmark));
                }
                mEditionsLayout.addView(editionItem);
            }
        }
        mEmptyContainer.setVisibility(mEditionsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private View createBookmarkView(LayoutInflater inflater, ViewGroup parent, final Bookmark bookmark) {
        View item = inflater.inflate(R.layout.activity_bookmarks_grid_item, parent, false);

        // the thumbnail written by AddBookmarkTask or the migration, bookmarks/<id>.jpg
        ImageView content = (ImageView) item.findViewById(R.id.activity_bookmarks_grid_item_bookmark_content);
        String thumbnailPath = FileHelper.getFullPath(Constants.BOOKMARK_FOLDER) + bookmark.id + ".jpg";
        // Any result of exists other than 1 falls back to the placeholder; the stored thumbnail is
        // decrypted before it is shown.
        if (FileHelper.exists(thumbnailPath) == 1) {
            content.setImageBitmap(BitmapLoader.getDecryptedBitmap(thumbnailPath));
        } else {
            content.setImageResource(R.drawable.bookmark_item_type_none);
        }
        ((ImageView) item.findViewById(R.id.activity_bookmarks_grid_item_bookmark_type))
                .setImageResource(getTypeIcon(bookmark.resource_type));

        // Both listeners capture this item's bookmark, so each grid item acts on its own bookmark.
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openBookmark(bookmark);
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                deleteBookmark(bookmark);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return item;
    }

    /**
     * The same icons as the reader's bookmark strip: 1 photo, 2 and 3 text, 4 movie, 5 widget,
     * 8 audio, anything else page.
     */
    private static int getTypeIcon(int resourceType) {
        switch (resourceType) {
            case Constants.RESOURCE_TYPE_JPEG:
                return R.drawable.bookmark_item_type_photo;
            case Constants.RESOURCE_TYPE_HTML:
            case Constants.RESOURCE_TYPE_TEXT:
                return R.drawable.bookmark_item_type_text;
            case Constants.RESOURCE_TYPE_VIDEO:
                return R.drawable.bookmark_item_type_movie;
            case Constants.RESOURCE_TYPE_WIDGET:
                return R.drawable.bookmark_item_type_widget;
            case Constants.RESOURCE_TYPE_AUDIO:
                return R.drawable.bookmark_item_type_audio;
            default:
                return R.drawable.bookmark_item_type_page;
        }
    }

    /**
     * Opens the reader with the bookmark's extras, which it hands to openBookmarkResource. An edition
     * that is no longer on the device is shown in the shop's details instead (result 903).
     */
    private void openBookmark(Bookmark bookmark) {
        final long emagId = bookmark.emag_id;
        // The preview copy is checked first, so an edition with both a preview and a full download
        // opens from the preview folder.
        boolean isPreview = FileHelper.isEmagDownloaded(emagId, true);

        // The dialog appears only when neither copy is downloaded; Cancel leaves the screen as it
        // is.
        if (!isPreview && !FileHelper.isEmagDownloaded(emagId, false)) {
            DialogHelper.showAlertDialog(this, R.string.alert_dialog_bookmarks_title,
                    R.string.alert_dialog_bookmarks_message, R.string.ok, R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent data = new Intent();
                                data.putExtra(Constants.INTENT_DOCUMENT_ID, emagId);
                                // The caller gets the id under INTENT_DOCUMENT_ID and decides how
                                // to show the details.
                                setResult(Constants.RESULT_OPEN_DETAILS, data);
                                finish();
                            }
                        }
                    });
            return;
        }

        Intent intent = new Intent(this, MagazinReaderActivity.class);
        // Example: emag 123 with only its preview gives the full path of content/preview/123,
        // otherwise content/123.
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI,
                FileHelper.getFullPath("content/" + (isPreview ? "preview/" : "") + emagId));
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, emagId);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_OPENED_FROM, MagazinReaderActivity.OPENED_FROM_BOOKMARK);
        // The bookmark's fields are copied one by one as extras; the Bookmark object itself is not
        // passed.
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_PAGE_ID, bookmark.page_id);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_TYPE, bookmark.resource_type);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_CONTENT_PATH, bookmark.content_path);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_RESOURCE_ID, bookmark.resource_id);
        intent.putExtra(MagazinReaderActivity.INTENT_KEY_SOURCE_TYPE, bookmark.source_type);
        // Started for a result, so the reader's outcome reaches onActivityResult below.
        startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_EMAG);
    }

    private void deleteBookmark(final Bookmark bookmark) {
        DialogHelper.showAlertDialog(this, R.string.delete_bookmark_title, R.string.delete_bookmark_text,
                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // After the delete, the whole list is rebuilt from the database
                            // instead of removing just this view.
                            PressMatrixApplication.getDatabaseAdapter()
                                    .deleteResourceBookmark(bookmark.emag_id, bookmark.resource_id);
                            showBookmarks();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is examined; requestCode is not checked, so a result from any
        // started activity takes the same path.
        switch (resultCode) {
            case Constants.RESULT_DOWNLOAD_EDITION:
                // the reader's preview dialog asks the shop to download the full edition
                setResult(resultCode, data);
                // The reader's data is passed on unchanged, so the caller can start the download
                // for that edition.
                finish();
                break;
            case Constants.RESULT_CLOSE_BOOKMARKS:
                finish();
                break;
            default:
                // 905 and the rest: bookmarks may have been added or removed in the reader
                showBookmarks();
                break;
        }
    }
}
