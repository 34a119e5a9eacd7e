/*
 * Drives MagazinReaderActivity with search hits from the indexed fixture editions. setUp runs
 * AsyncTasks inline, builds and indexes ALPS and CITY, drains the main looper and stores
 * search_migration_done before any activity is built. The first test starts from SearchActivity
 * through SearchActivityTest.search, rebuilds the reader from the intent it started, and checks
 * with nextArticle each ArticleActivity the reader launches, together with the pager page and the
 * HorizontalSearchAdapter strip. The second opens the reader directly through openReader and
 * checks its toolbar search against the indexing flag, a system search intent and the
 * disable_search branding value.
 */
package com.welderel.pressmatrix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.reader.activity.ArticleActivity;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.reader.adapter.HorizontalSearchAdapter;
import com.welderel.pressmatrix.android.reader.view.HorizontalListView;
import com.welderel.pressmatrix.android.shop.activity.SearchActivity;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Search hits in the reader: opened from the search screen, and the reader's own search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchReaderTest {

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SearchEditions.makeBoth();
		for (long id : new long[] { SearchEditions.ALPS, SearchEditions.CITY }) {
			// The callbacks do nothing; indexing finishes inside execute() because of the inline
			// executor.
			new SearchIndexingTask(id, FileHelper.getFullPath("content/" + id), false, () -> { }).execute();
		}
		// Lets the tasks' main-looper completions run, which clears each edition's indexing mark.
		shadowOf(Looper.getMainLooper()).idle();
		PressMatrixApplication.getPreferences().putBoolean("search_migration_done", true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next intent the reader started and checks it is ArticleActivity for the given
	 * resource whose parsed html contains the text; a missing resource extra reads as 0 and fails
	 * the check. The intent is returned so the caller can hand a result back.
	 */
	private static Intent nextArticle(Activity reader, long resourceId, String text) {
		Intent article = shadowOf(reader).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(resourceId, article.getLongExtra("extra_resource_id", 0));
		assertTrue(article.getStringExtra("extra_parsed_html_data").contains(text));
		return article;
	}

	@Test
	public void hitOpensTheReaderAtItsArticleAndTheStripStepsThroughTheEditionsHits() {
		// "lakes" occurs only in ALPS, in both its resources, so there is one group whose hits are
		// rows 1 and 2 under the header row 0.
		SearchActivity search = SearchActivityTest.search("lakes");
		// the single edition's group is expanded: row 2 is its second hit
		search.getExpandableListView().performItemClick(null, 2, 1);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchEditions.ALPS, intent.getLongExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, 0));
		// Resource 1002 sits on page_index 2, and the extra carries the zero-based page 2 - 1 = 1.
		assertEquals(1, intent.getIntExtra(MagazinReaderActivity.INTENT_KEY_PAGE_NUMBER, -1));
		assertEquals(1, intent.getIntExtra(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_POSITION, -1));
		@SuppressWarnings("unchecked")
		ArrayList<SearchResult> hits = (ArrayList<SearchResult>) FileHelper.deserializeData(
				intent.getByteArrayExtra(MagazinReaderActivity.INTENT_KEY_SEARCH_RESULT_LIST));
		assertEquals("Alps Weekly", hits.get(1).mEditionTitle);

		// setup() creates, starts and resumes the reader; the idle that follows lets it open the
		// hit's article by itself.
		ActivityController<MagazinReaderActivity> controller = Robolectric.buildActivity(MagazinReaderActivity.class, intent).setup();
		idle();
		MagazinReaderActivity reader = controller.get();
		Intent article = nextArticle(reader, 1002, "summit");
		// Pager item 1 is the zero-based position of page_index 2.
		assertEquals(1, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
		HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.list_view);
		assertTrue(strip.getAdapter() instanceof HorizontalSearchAdapter);
		// The strip lists both ALPS hits for "lakes".
		assertEquals(2, strip.getAdapter().getCount());

		// back from the article, the first hit of the strip opens on the first page
		shadowOf(reader).receiveResult(article, Activity.RESULT_OK, null);
		// Position 0 is resource 1001, on page_index 1, so the pager moves to item 0.
		strip.performItemClick(null, 0, 0);
		idle();
		nextArticle(reader, 1001, "Swimming in ALPINE lakes");
		assertEquals(0, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());

		// back from the reader, the search screen comes again with the query
		reader.onBackPressed();
		Intent again = shadowOf(reader).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), again.getComponent().getClassName());
		// The query the search screen was opened with comes back unchanged.
		assertEquals("lakes", again.getStringExtra(SearchManager.QUERY));
	}

	/**
	 * Opens the ALPS reader with no search extras; the document URI is the edition root with its
	 * trailing slash.
	 */
	private static ActivityController<MagazinReaderActivity> openReader() {
		Intent intent = new Intent(PressMatrixApplication.getApplicationInstance(), MagazinReaderActivity.class)
				.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, SearchEditions.ALPS)
				.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, FileHelper.getFullPath("content/" + SearchEditions.ALPS + "/"));
		ActivityController<MagazinReaderActivity> controller = Robolectric.buildActivity(MagazinReaderActivity.class, intent).setup();
		idle();
		return controller;
	}

	@Test
	public void readerSearchesItsEditionOnceIndexingIsDone() {
		// Only CITY is marked, yet the ALPS reader still refuses to search, so a pending mark on
		// another edition is enough.
		PressMatrixApplication.getPreferences().putLong("emag_needs_search_indication" + SearchEditions.CITY, SearchEditions.CITY);
		ActivityController<MagazinReaderActivity> controller = openReader();
		MagazinReaderActivity reader = controller.get();
		View button = reader.findViewById(R.id.activity_reader_toolbar_search_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		reader.onClickToolbarSearch(button);
		idle();
		assertEquals(reader.getString(R.string.toast_search_not_initialized), ShadowToast.getTextOfLatestToast());
		PressMatrixApplication.getPreferences().remove("emag_needs_search_indication" + SearchEditions.CITY);
		reader.onClickToolbarSearch(button);
		idle();
		// With no edition marked, the click shows no new toast: the count stays at the single
		// earlier one.
		assertEquals(1, ShadowToast.shownToastCount());

		// the system search hands the query back to the reader
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Alpine"));
		idle();
		HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.list_view);
		assertTrue(strip.getAdapter() instanceof HorizontalSearchAdapter);
		assertEquals(1, strip.getAdapter().getCount());
		assertEquals(1001L, ((SearchResult) strip.getAdapter().getItem(0)).getArticles().get(0));

		PressMatrixApplication.setBrandingValue("disable_search", "true");
		// The branding value takes effect on a newly built reader.
		assertEquals(View.GONE, openReader().get().findViewById(R.id.activity_reader_toolbar_search_button).getVisibility());
	}
}
