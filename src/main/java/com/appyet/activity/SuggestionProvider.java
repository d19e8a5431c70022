package com.appyet.activity;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches that the search box suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.actson.mobile.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
