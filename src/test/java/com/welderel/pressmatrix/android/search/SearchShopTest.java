/*
 * Runs the shop's TitleActivity against the indexed fixture editions with no active network. setUp
 * makes AsyncTasks run inline, clears the active network info, builds and indexes ALPS and CITY,
 * stores search_migration_done and drains the main looper; shop() builds and idles a fresh
 * TitleActivity for each use. One test checks the search button's toast while indexing is pending
 * and the disable_search branding value; the other deletes ALPS in edit mode and checks through
 * SearchActivityTest.search that only CITY's hit is left.
 */
package com.welderel.pressmatrix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.task.SearchIndexingTask;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop's side of the search (offline, on the editions stored): its search button, and deleting
 * an edition.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchShopTest {

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ConnectivityManager connectivity = (ConnectivityManager) PressMatrixApplication.getApplicationInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the shop works only from the editions stored on the device.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SearchEditions.makeBoth();
		for (long id : new long[] { SearchEditions.ALPS, SearchEditions.CITY }) {
			new SearchIndexingTask(id, FileHelper.getFullPath("content/" + id), false, () -> { }).execute();
		}
		PressMatrixApplication.getPreferences().putBoolean("search_migration_done", true);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TitleActivity shop() {
		TitleActivity shop = Robolectric.buildActivity(TitleActivity.class).setup().get();
		idle();
		return shop;
	}

	@Test
	public void searchButtonTellsWhileIndexingAndDisableSearchHidesIt() {
		// A preview mark for id 7 alone is enough to make the search button refuse.
		PressMatrixApplication.getPreferences().putLong("preview_needs_search_indication" + 7, 7L);
		TitleActivity shop = shop();
		View button = shop.findViewById(R.id.menu_search_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		shop.onClickMenuSearch(button);
		idle();
		assertEquals(shop.getString(R.string.toast_search_not_initialized), ShadowToast.getTextOfLatestToast());

		PressMatrixApplication.setBrandingValue("disable_search", "true");
		// Branding is read when the shop is built, so a fresh shop is needed to see the button
		// gone.
		assertEquals(View.GONE, shop().findViewById(R.id.menu_search_button).getVisibility());
	}

	@Test
	public void deletingAnEditionRemovesItsHits() {
		// all categories
		PressMatrixApplication.getPreferences().putLong("selectedCategory", 0);
		TitleActivity shop = shop();
		shop.onClickEditButton(null);
		GridView grid = (GridView) shop.findViewById(R.id.title_grid_view);
		// The grid order is not fixed; with two editions, ALPS is at 0 or else at 1.
		int position = ((Edition) grid.getAdapter().getItem(0)).mId == SearchEditions.ALPS ? 0 : 1;
		grid.performItemClick(null, position, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(FileHelper.isEmagDownloaded(SearchEditions.ALPS, false));

		ExpandableListAdapter hits = SearchActivityTest.search("Alpine").getExpandableListAdapter();
		// Only CITY's group is left for a query both editions matched before the deletion.
		assertEquals(1, hits.getGroupCount());
		assertEquals(SearchEditions.CITY, ((SearchResult) hits.getChild(0, 0)).mEmagId);
	}
}
