/*
 * freshState resets the AppState singleton by reflection. It lays out folders and empty .mp3 files
 * under Robolectric's emulated external storage and then builds a new AppState. loadLibrary opens
 * the storage root and each top-level folder so their entries are loaded. clickPreference and
 * clickRow find a row by key or by shown text and call the same list callbacks a tap reaches.
 * Either helper fails the test with an AssertionError when nothing matches.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Shared steps of the settings and search tests: a fresh AppState over the emulated storage, clicks as a user makes them. */
public class ScreensTestSupport {

    /** The emulated storage with the given folders (and files, "folder/name.mp3"), then a new AppState over it. */
    public static AppState freshState(String... paths) throws Exception {
        Field f = AppState.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Nulling the private static field drops any instance from an earlier test, so getInstance
        // below builds a new one.
        f.set(null, null);
        File storage = Environment.getExternalStorageDirectory();
        // mkdirs makes the storage root if it is missing and does nothing otherwise.
        storage.mkdirs();
        for (String p : paths) {
            File file = new File(storage, p);
            // A path ending in .mp3 becomes an empty file, with its parent folders made first;
            // anything else becomes a folder. For example "Jazz/naima.mp3" gives the folder Jazz
            // holding an empty naima.mp3.
            if (p.endsWith(".mp3")) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } else
                file.mkdirs();
        }
        return AppState.getInstance(RuntimeEnvironment.getApplication(), null);
    }

    /** Fills the library as browsing does in the folder view: the storage, then each of its folders is opened. */
    public static void loadLibrary(AppState state) {
        File storage = Environment.getExternalStorageDirectory();
        // Only two levels are loaded: the root and its direct folders; deeper folders are not
        // opened.
        state.getOrLoadFolderEntry(storage, true);
        // Relies on the root existing, as freshState makes it; files at the root are skipped.
        for (File folder : storage.listFiles())
            if (folder.isDirectory())
                state.getOrLoadFolderEntry(folder, true);
    }

    /** Clicks the preference row with this key, as PreferenceScreen gets a list click. */
    public static void clickPreference(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((android.preference.Preference) rows.getItem(i)).getKey())) {
                // Calls the screen's item handler directly with the row index as both position and
                // id and no row view.
                screen.onItemClick(activity.getListView(), null, i, i);
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    /** Clicks the row whose text view textId shows text. */
    public static void clickRow(ListView list, int textId, String text) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            // Row views are built fresh from the adapter; the matching view itself is handed to
            // performItemClick.
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
