/*
 * Serves the SearchResult list handed over by setResultList as rows of a horizontal strip. Each
 * row reads fixed positions of the result's getArticles() list: a page image path and a root
 * folder that together give the thumbnail path, a page number, a snippet and the phrase to mark.
 * The snippet is set as spannable text, and every occurrence of the phrase found in a lower-cased
 * copy gets a background colour span. Until a list is set, the adapter reports zero items and
 * counts as empty.
 */
package com.welderel.pressmatrix.android.reader.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.util.BitmapLoader;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import java.util.ArrayList;

/**
 * The reader's strip of search hits: page thumbnail, page number and the snippet with the search
 * phrase highlighted, as SearchActivity shows them. Empty until a result list is set.
 */
public class HorizontalSearchAdapter extends HorizontalBaseAdapter {

    private static final String LOG_TAG = HorizontalSearchAdapter.class.getSimpleName();

    /**
     * Null until setResultList is called; held by reference, not copied.
     */
    private ArrayList<SearchResult> mResults;

    private final LayoutInflater mInflater;
    private final int mHighlightColor;

    /**
     * The query may be null; each hit carries its own (lower-case) phrase, which is what gets
     * highlighted.
     */
    public HorizontalSearchAdapter(String query) {
        mAdapterType = HorizontalListView.AdapterType.SEARCH;
        mInflater = (LayoutInflater) PressMatrixApplication.getApplicationInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Read once and reused for every span.
        mHighlightColor = PressMatrixApplication.getApplicationInstance().getResources().getColor(R.color.search_result_background);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for rows before results
        // arrive.
        return mResults == null ? 0 : mResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, which is why the frame's height is set explicitly below.
            convertView = mInflater.inflate(R.layout.view_horizontal_search_item, null);
            viewHolder = new ViewHolder();
            // fall back to the default height while the parent is not laid out yet
            int height = (parent.getHeight() == 0) ? LISTVIEW_HEIGHT : parent.getHeight();
            // Only the frame gets the strip height; while the strip still reads 0 high, frames get
            // 150 pixels.
            convertView.findViewById(R.id.view_horizontal_search_item_frame).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            viewHolder.mImage = (ImageView) convertView.findViewById(R.id.view_horizontal_search_item_image);
            viewHolder.mPage = (TextView) convertView.findViewById(R.id.view_horizontal_search_item_page);
            viewHolder.mText = (TextView) convertView.findViewById(R.id.view_horizontal_search_item_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Any failure while filling the row, such as a wrong cast or a missing index, is logged,
        // and the row is returned with whatever was set before the failure.
        try {
            SearchResult searchResult = mResults.get(position);
            // The thumbnail of the hit's page lies under "generated/" with the page image's file name.
            String fullPath = (String) searchResult.getArticles().get(2);
            // Index 2 "pages/p7.jpg" with index 4 "/ed/" gives "/ed/generated/p7.jpg".
            String generatedPath = (String) searchResult.getArticles().get(4) + "generated/"
                    + fullPath.substring(fullPath.lastIndexOf("/") + 1);
            // Loaded on the calling thread on every getView call, with no cache.
            viewHolder.mImage.setImageBitmap(BitmapLoader.getDecryptedBitmap(generatedPath));

            // Index 3 must hold an Integer to fit the page format string.
            viewHolder.mPage.setText(PressMatrixApplication.getApplicationInstance().getString(R.string.page,
                    (Integer) searchResult.getArticles().get(3)));

            String snippet = (String) searchResult.getArticles().get(6);
            String searchPhrase = (String) searchResult.getArticles().get(7);
            viewHolder.mText.setText(snippet, BufferType.SPANNABLE);
            Spannable spannable = (Spannable) viewHolder.mText.getText();
            // Matches against the lower-cased snippet, so only a lower-case phrase can match; the
            // spans are placed on the displayed snippet at the same offsets.
            int currentPos = snippet.toLowerCase().indexOf(searchPhrase);
            while (currentPos >= 0) {
                spannable.setSpan(new BackgroundColorSpan(mHighlightColor), currentPos, currentPos + searchPhrase.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching on from currentPos + 1 also finds overlapping hits; with "Wine and
                // wine" and "wine", spans cover 0-4 and 9-13, and then the loop stops at -1.
                currentPos = snippet.toLowerCase().indexOf(searchPhrase, currentPos + 1);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "::getView:: " + e.getMessage(), e);
        }

        return convertView;
    }

    /**
     * The reader highlights by page, which says nothing about the hits, so nothing is marked.
     */
    @Override
    public void setItemHighlighted(int position) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setResultList(ArrayList<?> results) {
        // Elements must be SearchResult because the cast is unchecked; nothing is notified here,
        // so the caller has to trigger the refresh.
        mResults = (ArrayList<SearchResult>) results;
    }

    @Override
    public boolean isEmpty() {
        // Consistent with getCount, so an unset list and an empty list both count as empty.
        return mResults == null || mResults.isEmpty();
    }

    private class ViewHolder {

        public ImageView mImage;
        public TextView mPage;
        public TextView mText;
    }
}
