/*
 * Serves a table of search hits through the ContentProvider interface. search drives a SearchCore
 * that clears and refills the provider at the given uri. query returns cursors registered for
 * change notification, so they refresh on each insert or delete. The table's columns come from
 * columns(), so a subclass reuses the whole machinery with its own row shape.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Holds the hits SearchCore writes for a submitted query (_id, NAME, PATH, TYPE) in an in-memory
 * table, in insert order, which is SearchCore's rank order. Cursors follow later inserts and deletes.
 */
public class SearchResultsProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://de.calbeto.musicfolderplayer.donatg.search.results");
    /**
     * Cap handed to SearchCore on every search.
     */
    static final int MAX_RESULTS = 50;
    private SQLiteDatabase db;

    protected String columns() {
        return "NAME TEXT, PATH TEXT, TYPE INTEGER";
    }

    /**
     * Replaces the rows of the provider at uri (one of the CONTENT_URI constants) with the hits for query.
     */
    public static void search(Context context, Uri uri, String query) {
        SearchCore core = new SearchCore(context);
        core.setUri(uri);
        core.clearResults();
        core.setQuery(query);
        core.setMaxResults(MAX_RESULTS);
        core.markStart();
        core.search();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the hits last only as long as the process.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE hits (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("hits", projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : "_id");
        // Registering uri lets the notifyChange calls in insert and delete reach open cursors.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("hits", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("hits", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are never edited; update changes nothing and reports 0.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
