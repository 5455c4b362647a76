/*
 * Supplies recent-search suggestions for topic searches under a fixed authority, storing the query
 * text of each search.
 */
package com.syledor.tapatalkcc.adapter;

import android.content.SearchRecentSuggestionsProvider;

public class SearchPostProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.syledor.tapatalkcc.SearchPostSuggestionProvider";
    public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

    public SearchPostProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
