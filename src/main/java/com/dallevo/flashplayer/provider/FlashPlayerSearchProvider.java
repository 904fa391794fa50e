/*
 * Stores recent search queries under its authority; mode 1 is DATABASE_MODE_QUERIES, saving only
 * the query text.
 */
package com.dallevo.flashplayer.provider;

import android.content.SearchRecentSuggestionsProvider;

public class FlashPlayerSearchProvider extends SearchRecentSuggestionsProvider {
    public FlashPlayerSearchProvider() {
        setupSuggestions("com.dallevo.flashplayer.searchprovider", 1);
    }
}
