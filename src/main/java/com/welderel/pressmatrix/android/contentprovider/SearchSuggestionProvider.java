package com.welderel.pressmatrix.android.contentprovider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchActivity saves and offers them as suggestions in the
 * system search dialog.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.welderel.pressmatrix.android.contentprovider.searchsuggestion";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
