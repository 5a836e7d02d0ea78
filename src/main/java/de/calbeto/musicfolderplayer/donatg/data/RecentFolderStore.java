/*
 * Keeps one row per folder path, with its last play time, in an SQLite table. getInstance returns
 * the helper shared by the whole process. saveFolderPlayed upserts a row, prepare trims the table
 * to the newest MAX_FOLDERS entries, and load reads the paths newest first into the caller's list.
 */
package de.calbeto.musicfolderplayer.donatg.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.LinkedList;

/**
 * Persists when each folder was last played, so the recent folders survive a restart.
 */
public class RecentFolderStore extends SQLiteOpenHelper {
	private static final int MAX_FOLDERS = 500;
	private static RecentFolderStore instance;

	public static synchronized RecentFolderStore getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton does not hold on to whichever
			// activity first asked for it.
			instance = new RecentFolderStore(context.getApplicationContext());
		}
		return instance;
	}

	private RecentFolderStore(Context context) {
		super(context, "recent_folders.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making path the primary key means replaying a folder overwrites its time instead of
		// adding a second row.
		db.execSQL("CREATE TABLE recent_folders (path TEXT PRIMARY KEY, played INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens the store and keeps only the most recently played folders.
	 */
	public boolean prepare() {
		try {
			getWritableDatabase().execSQL("DELETE FROM recent_folders WHERE path NOT IN "
					+ "(SELECT path FROM recent_folders ORDER BY played DESC LIMIT ?)", new Object[]{MAX_FOLDERS});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Appends the stored folders, most recently played first. */
	public void load(LinkedList<File> folders) {
		// The list is only appended to, so a caller wanting just the stored folders passes an
		// empty one.
		Cursor c = getReadableDatabase().query("recent_folders", new String[]{"path"}, null, null, null, null, "played DESC");
		try {
			while (c.moveToNext()) {
				folders.add(new File(c.getString(0)));
			}
		} finally {
			c.close();
		}
	}

	public void saveFolderPlayed(File folder, long time) {
		ContentValues values = new ContentValues();
		values.put("path", folder.getAbsolutePath());
		values.put("played", time);
		// CONFLICT_REPLACE removes the existing row for this path before inserting the new time.
		getWritableDatabase().insertWithOnConflict("recent_folders", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
