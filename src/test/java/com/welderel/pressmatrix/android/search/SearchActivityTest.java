/*
 * Tests the search screen against two editions that are indexed before each test. setUp runs every
 * AsyncTask inline and idles the main looper, so indexing is finished before any activity starts.
 * search opens the screen through an ACTION_SEARCH intent carrying a query, while searchIn opens
 * it scoped to one edition by id. The tests read results through the expandable list adapter, the
 * snippet's highlight spans and the suggestion provider.
 */
package com.welderel.pressmatrix.android.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.contentprovider.SearchSuggestionProvider;
import com.welderel.pressmatrix.android.shop.activity.SearchActivity;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The search screen over two indexed editions, started as the system search starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		// With Runnable::run as the executor, each task's background work runs on the calling
		// thread, so execute returns with the index already built. The looper idle afterwards
		// delivers whatever the tasks posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SearchEditions.makeBoth();
		for (long id : new long[] { SearchEditions.ALPS, SearchEditions.CITY }) {
			// Each edition is indexed from content/ plus its id. The callback is empty because the
			// idle below is what waits for completion.
			new SearchIndexingTask(id, FileHelper.getFullPath("content/" + id), false, () -> { }).execute();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SearchActivity search(String query) {
		Intent intent = new Intent(PressMatrixApplication.getApplicationInstance(), SearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// setup drives the activity through create, start and resume. The idle then runs what the
		// search posted to the main looper, so the adapter is filled when this method returns.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns the text under each BackgroundColorSpan in the order getSpans yields them, for
	 * example both case variants of a matched word in one snippet.
	 */
	private static String[] highlighted(TextView view) {
		Spanned text = (Spanned) view.getText();
		BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		String[] words = new String[spans.length];
		for (int i = 0; i < spans.length; i++) {
			words[i] = text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString();
		}
		return words;
	}

	@Test
	public void hitsAreGroupedPerEditionWithThumbnailAndHighlightedSnippet() throws InterruptedException {
		SearchActivity activity = search("Alpine");
		ExpandableListAdapter adapter = activity.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		FrameLayout parent = new FrameLayout(activity);
		// newest edition first, as in the shop
		assertEquals("City Life", ((TextView) adapter.getGroupView(0, false, null, parent)
				.findViewById(R.id.activity_search_result_emag_title)).getText().toString());
		View group = adapter.getGroupView(1, false, null, parent);
		assertEquals("Alps Weekly", ((TextView) group.findViewById(R.id.activity_search_result_emag_title)).getText().toString());
		// The count text is compared verbatim, including the wording "1 results" for a single hit.
		assertEquals("1 results", ((TextView) group.findViewById(R.id.activity_search_result_count)).getText().toString());

		// Child 0 of group 1 is the single Alps hit. A fresh parent and no convert view are
		// passed, so the adapter inflates a new row.
		View child = adapter.getChildView(1, 0, true, null, parent);
		assertNotNull(((ImageView) child.findViewById(R.id.activity_search_article_item_image_view)).getDrawable());
		TextView snippet = (TextView) child.findViewById(R.id.activity_search_article_item_text_view);
		assertEquals("Alpine lakes Swimming in ALPINE lakes & rivers.", snippet.getText().toString());
		assertArrayEquals(new String[] { "Alpine", "ALPINE" }, highlighted(snippet));
		assertEquals(View.GONE, activity.findViewById(R.id.no_search_result_label).getVisibility());

		// the query is kept for the suggestions of the system search
		Uri suggestions = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions");
		// Polls up to 100 times at 20 ms intervals, about two seconds, and stops as soon as the
		// provider returns a row. If none appears in that time, the moveToFirst assertion below
		// fails.
		for (int i = 0; i < 100 && count(activity, suggestions) == 0; i++) {
			Thread.sleep(20);
		}
		Cursor cursor = activity.getContentResolver().query(suggestions, new String[] { "query" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Alpine", cursor.getString(0));
		cursor.close();
	}

	private static int count(SearchActivity activity, Uri uri) {
		// A null projection and selection return every row, and only the row count is used.
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static SearchActivity searchIn(long emagId) {
		Intent intent = new Intent(PressMatrixApplication.getApplicationInstance(), SearchActivity.class)
				.putExtra(SearchActivity.INTENT_KEY_EMAG_ID, emagId);
		// Unlike search, this sets no action and does not idle the looper, so the test idles the
		// looper itself after entering a query.
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void aSearchInOneEditionIsShownAgainInItAloneAndNotInAnother() {
		SearchActivity alps = searchIn(SearchEditions.ALPS);
		EditText input = alps.findViewById(R.id.search_activity_edit_text_search);
		input.setText("lakes");
		// Only the ACTION_UP of Enter is dispatched, and the idle below lets the resulting search
		// post its results.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, alps.getExpandableListAdapter().getChildrenCount(0));
		// Leaving with back comes before the next searchIn, which expects the query and hits back
		// for the same edition id.
		alps.onBackPressed();

		// the same edition's search comes back with its query and hits, as after a rotation
		SearchActivity again = searchIn(SearchEditions.ALPS);
		assertEquals("lakes", ((EditText) again.findViewById(R.id.search_activity_edit_text_search)).getText().toString());
		assertEquals(2, again.getExpandableListAdapter().getChildrenCount(0));
		again.onBackPressed();

		// another edition's search starts empty
		SearchActivity city = searchIn(SearchEditions.CITY);
		assertEquals("", ((EditText) city.findViewById(R.id.search_activity_edit_text_search)).getText().toString());
		// A null adapter here shows that no earlier query was replayed into this edition's screen.
		assertNull(city.getExpandableListAdapter());
	}

	@Test
	public void wordFoundNowhereShowsTheNoResultLabelAndEmptyQueryDoesNothing() {
		SearchActivity activity = search("glacier");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_search_result_label).getVisibility());
		assertEquals(View.GONE, activity.getExpandableListView().getVisibility());

		// The empty query hides the no-result label and leaves the adapter unset, unlike the
		// "glacier" case above.
		activity = search("");
		assertEquals(View.GONE, activity.findViewById(R.id.no_search_result_label).getVisibility());
		assertNull(activity.getExpandableListAdapter());
	}
}
