/*
 * Supplies recent-search suggestions for directory searches under a fixed authority, storing the
 * query text of each search.
 */
package com.syledor.tapatalkcc.adapter;

import android.content.SearchRecentSuggestionsProvider;

public class SearchDirectoryProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.syledor.tapatalkcc.SearchDirectorySuggestionProvider";
	public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

	public SearchDirectoryProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
