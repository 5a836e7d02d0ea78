/*
 * Reuses SearchResultsProvider's table with the SearchManager suggestion columns and turns each
 * suggestion query into a fresh search whose hits it then returns.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * The search suggestions of the searchable config: a query on .../search_suggest_query/<text>
 * first runs SearchCore for the typed text, then answers with the suggestion rows it wrote.
 */
public class SearchSuggestionsProvider extends SearchResultsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://de.calbeto.musicfolderplayer.donatg.search.suggestions");

    @Override
    protected String columns() {
        return SearchManager.SUGGEST_COLUMN_ICON_1 + " INTEGER, " + SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT, "
                + SearchManager.SUGGEST_COLUMN_TEXT_2 + " TEXT, " + SearchManager.SUGGEST_COLUMN_INTENT_DATA + " TEXT";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // An empty text leaves only the path segment "search_suggest_query".
        if (segments.size() > 0 && segments.get(0).equals(SearchManager.SUGGEST_URI_PATH_QUERY)) {
            // The hits are written through this provider's own CONTENT_URI, so they land in the
            // table that the super.query call below reads.
            search(getContext(), CONTENT_URI, segments.size() > 1 ? segments.get(1) : "");
        }
        // selection and selectionArgs are dropped, so every row the search wrote is returned.
        return super.query(uri, projection, null, null, sortOrder);
    }
}
