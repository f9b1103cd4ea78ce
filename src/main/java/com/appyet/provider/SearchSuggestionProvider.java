/*
 * Records submitted searches through the platform's recent-suggestions provider.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Stores the submitted article searches and offers them as suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must equal the authority this provider is registered under, or suggestions are neither saved
     * nor found.
     */
    public static final String AUTHORITY = "com.rugby.league.news.suggestion.provider";

    public SearchSuggestionProvider() {
        // DATABASE_MODE_QUERIES stores only the query text, one line per suggestion.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
