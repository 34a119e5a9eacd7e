package com.welderel.pressmatrix.android.task;

import android.database.Cursor;
import android.os.AsyncTask;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.shop.activity.SearchActivity;
import com.welderel.pressmatrix.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs a query of SearchActivity over the search index: of all editions, or of the activity's
 * mEmagId alone when that is set. The hits come back grouped per edition as maps holding the
 * edition title under "TITLE" and its hits under "RESOURCES".
 */
public class SearchTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

	private static final String TITLE = "TITLE";
	private static final String RESOURCES = "RESOURCES";

	private final SearchActivity mActivity;

	public SearchTask(SearchActivity activity) {
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		mActivity.displayProgressDialog(true);
	}

	/**
	 * @return null for an empty query, which leaves the screen as it is.
	 */
	@Override
	protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
		String query = params[0];
		if (query == null || query.trim().length() == 0) {
			return null;
		}

		ArrayList<HashMap<String, Object>> emagsResults = new ArrayList<HashMap<String, Object>>();
		SearchResultDatabaseHelper helper = new SearchResultDatabaseHelper(mActivity);
		if (mActivity.mEmagId != 0) {
			Emag emag = PressMatrixApplication.getDatabaseAdapter().getEmag(mActivity.mEmagId);
			addEmagResults(emagsResults, helper, query, mActivity.mEmagId, emag != null ? emag.titleName : "");
		} else {
			Cursor allEmags = PressMatrixApplication.getDatabaseAdapter().getAllEmags();
			while (allEmags != null && allEmags.moveToNext()) {
				addEmagResults(emagsResults, helper, query, allEmags.getLong(allEmags.getColumnIndex("original_id")),
						allEmags.getString(allEmags.getColumnIndex("title_name")));
			}
			if (allEmags != null) {
				allEmags.close();
			}
		}
		return emagsResults;
	}

	private void addEmagResults(ArrayList<HashMap<String, Object>> emagsResults, SearchResultDatabaseHelper helper, String query,
			long emagId, String title) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>(helper.searchInEmag(query, emagId));
		if (!results.isEmpty()) {
			for (SearchResult result : results) {
				result.mEditionTitle = title;
			}
			HashMap<String, Object> emagResults = new HashMap<String, Object>();
			emagResults.put(TITLE, title);
			emagResults.put(RESOURCES, results);
			emagsResults.add(emagResults);
		}
	}

	@Override
	protected void onPostExecute(ArrayList<HashMap<String, Object>> emagsResults) {
		mActivity.displayProgressDialog(false);
		if (emagsResults != null) {
			mActivity.setEmptyResult(emagsResults.isEmpty());
			mActivity.updateResultList(emagsResults);
		}
	}
}
