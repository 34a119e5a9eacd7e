/*
 * Checks the search index against the fixture editions: SearchIndexingTask indexes one edition and
 * reports through its callback, and SearchResultDatabaseHelper answers per-edition queries and
 * deletes. setUp makes AsyncTasks run inline on the calling thread, so execute() indexes at once
 * and only main-looper work waits for idle(). index() marks the edition in preferences and builds
 * a task without running it, so a test can cancel it first; search() copies the helper's answer
 * into a list. mCallbacks counts completion callbacks within one test.
 */
package com.welderel.pressmatrix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.task.SearchResultDatabaseHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the index: what text gets indexed, how a query matches, what a hit carries and how
 * its snippet is cut; re-indexing and cancelled indexing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexRulesTest {

	private SearchResultDatabaseHelper mHelper;
	/**
	 * Raised by each task's completion callback built in index().
	 */
	private int mCallbacks;

	@Before
	public void setUp() throws Exception {
		// Background work runs synchronously on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both editions exist on disk but none is indexed yet.
		SearchEditions.makeBoth();
		mHelper = new SearchResultDatabaseHelper(PressMatrixApplication.getApplicationInstance());
	}

	private SearchIndexingTask index(long id) {
		// The task is expected to clear this key on success (checked after the first run) and to
		// leave it on cancel (checked in the last test).
		PressMatrixApplication.getPreferences().putLong("emag_needs_search_indication" + id, id);
		SearchIndexingTask task = new SearchIndexingTask(id, FileHelper.getFullPath("content/" + id), false, () -> mCallbacks++);
		return task;
	}

	private List<SearchResult> search(String query, long id) {
		return new ArrayList<SearchResult>(mHelper.searchInEmag(query, id));
	}

	@Test
	public void indexesTheTextOfTheHtmlOnlyAndAHitCarriesItsResource() {
		index(SearchEditions.ALPS).execute();
		// Runs what the task posted to the main looper; the callback count and the preference are
		// only checked after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mCallbacks);
		assertFalse(PressMatrixApplication.getPreferences().contains("emag_needs_search_indication" + SearchEditions.ALPS));

		// case is ignored; markup, styles and scripts are not text; entities are decoded
		List<SearchResult> hits = search("  AlPiNe ", SearchEditions.ALPS);
		assertEquals(1, hits.size());
		String root = FileHelper.getFullPath("content/" + SearchEditions.ALPS + "/");
		// Positions read by the tests: 0 resource id, 2 page path, 3 page_index, 4 edition root, 5
		// edition id, 6 snippet (tags, style and script dropped, &amp; decoded to &), 7 lowercased
		// term, 8 resource content, 9 page id.
		assertEquals(Arrays.asList(1001L, 1, "pages/p11.jpg", 1, root, SearchEditions.ALPS,
				"Alpine lakes Swimming in ALPINE lakes & rivers.", "alpine", "html/r1001.html", 11L), hits.get(0).getArticles());
		assertTrue(search("color", SearchEditions.ALPS).isEmpty());
		assertTrue(search("var", SearchEditions.ALPS).isEmpty());
		assertTrue(search("<p>", SearchEditions.ALPS).isEmpty());
		// A blank query yields no hits.
		assertTrue(search(" ", SearchEditions.ALPS).isEmpty());

		// inline (source 4) html on the second page
		SearchResult summit = search("summit", SearchEditions.ALPS).get(0);
		// For an inline resource the content position holds the markup itself rather than a file
		// path.
		assertEquals("<p>A hike to the summit above the lakes.</p>", summit.getArticles().get(8));
		// Page 12 is the second page, so page_index 2.
		assertEquals(2, summit.getArticles().get(3));
		// the other edition is not indexed
		assertTrue(search("alpine", SearchEditions.CITY).isEmpty());
	}

	/**
	 * Around the hit, 60 words "word0 ".."word59 " take 410 characters on each side, far more than
	 * the snippet keeps.
	 */
	@Test
	public void snippetIsCutAtWordsAroundTheHit() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			text.append("word").append(i).append(' ');
		}
		String html = "<p>" + text + "Needle " + text + "</p><p>needle at the end</p>";
		// Both resources are inline on page 1 of edition 7, so no html files are written.
		SearchEditions.make(7, "Long", new Object[][] { { 1L, 1L, 4, html }, { 2L, 1L, 4, "<p>Needle first and short</p>" } });
		// Indexes through the helper directly, without the task or the preference key.
		mHelper.createAndInsertSearchResultInDb(7, FileHelper.getFullPath("content/7/"));

		List<SearchResult> hits = search("needle", 7);
		// Resource 1 holds the term twice yet yields one hit, so hits are counted per resource;
		// the second is resource 2.
		assertEquals(2, hits.size());
		String snippet = (String) hits.get(0).getArticles().get(6);
		// The cut falls on a word boundary before the hit and is marked with a leading "...".
		assertTrue(snippet, snippet.startsWith("...word5"));
		assertTrue(snippet, snippet.contains(" word59 Needle word0 "));
		assertTrue(snippet, snippet.endsWith("..."));
		// At most 160 characters of text plus a three-character ellipsis at each end.
		assertTrue(snippet, snippet.length() <= 160 + 6);
		// Text shorter than the limit comes back whole, without ellipses.
		assertEquals("Needle first and short", hits.get(1).getArticles().get(6));
	}

	@Test
	public void reindexingReplacesAndCancelledIndexingKeepsItsPreference() {
		mHelper.createAndInsertSearchResultInDb(SearchEditions.ALPS, FileHelper.getFullPath("content/" + SearchEditions.ALPS));
		// Indexing the same edition twice must not duplicate its hits.
		mHelper.createAndInsertSearchResultInDb(SearchEditions.ALPS, FileHelper.getFullPath("content/" + SearchEditions.ALPS));
		assertEquals(1, search("alpine", SearchEditions.ALPS).size());

		// an interrupted indexing writes nothing
		Thread.currentThread().interrupt();
		mHelper.createAndInsertSearchResultInDb(SearchEditions.CITY, FileHelper.getFullPath("content/" + SearchEditions.CITY));
		// Asserts the flag survived the call and clears it so later steps run uninterrupted.
		assertTrue(Thread.interrupted());
		assertTrue(search("alpine", SearchEditions.CITY).isEmpty());

		// a cancelled task still lets the queue move on, and the edition stays marked for indexing
		SearchIndexingTask task = index(SearchEditions.CITY);
		// Cancelled before execute, so the task never does its work.
		task.cancel(true);
		task.execute();
		shadowOf(Looper.getMainLooper()).idle();
		// The completion callback still fires once.
		assertEquals(1, mCallbacks);
		assertTrue(PressMatrixApplication.getPreferences().contains("emag_needs_search_indication" + SearchEditions.CITY));

		// Removing an edition's rows drops all its hits.
		mHelper.deleteRowsOfEmag(SearchEditions.ALPS);
		assertTrue(search("alpine", SearchEditions.ALPS).isEmpty());
	}
}
