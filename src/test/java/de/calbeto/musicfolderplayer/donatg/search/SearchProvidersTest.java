/*
 * Exercises search from both entry points over a library of two folders and three mp3 files. The
 * suggestions provider is queried with the typed text appended to its suggest path, and the TEXT_1
 * column is read back. Then FolderBrowser gets an ACTION_SEARCH intent, and its hits dialog fills
 * from another thread, so the test polls the main looper until three rows arrive. Picking the
 * folder hit must make that folder AppState's list entry. column is shared with SearchCoreTest.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import de.calbeto.musicfolderplayer.donatg.AppState;
import de.calbeto.musicfolderplayer.donatg.FolderBrowser;
import de.calbeto.musicfolderplayer.donatg.R;
import de.calbeto.musicfolderplayer.donatg.ScreensTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchProvidersTest {

    @Test
    public void typedAndSubmittedQueriesListRankedHits() throws Exception {
        ScreensTestSupport.loadLibrary(ScreensTestSupport.freshState(
                "Alpha Songs/Alpha Intro.mp3", "Alpha Songs/Cold Alps.mp3", "Beta/Beta One.mp3"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri suggest = Uri.withAppendedPath(SearchSuggestionsProvider.CONTENT_URI, SearchManager.SUGGEST_URI_PATH_QUERY);

        List<String> suggestions = column(resolver.query(Uri.withAppendedPath(suggest, "alp"), null, null, null, null),
                SearchManager.SUGGEST_COLUMN_TEXT_1);
        // The two names that start with "alp" come first in either order, so they are compared as
        // a set. "Cold Alps.mp3" only contains the text and comes last.
        assertEquals(new HashSet<>(Arrays.asList("Alpha Songs", "Alpha Intro.mp3")), new HashSet<>(suggestions.subList(0, 2)));
        assertEquals(Arrays.asList("Cold Alps.mp3"), suggestions.subList(2, suggestions.size()));
        // A trailing slash with nothing typed must give no suggestions.
        assertEquals(0, column(resolver.query(Uri.parse(suggest + "/"), null, null, null, null), SearchManager.SUGGEST_COLUMN_TEXT_1).size());

        // submitted on the main screen: the hits are listed as they arrive, and a picked folder opens in the list
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class).setup().get();
        // onNewIntent is called directly, as for a search sent to the running screen.
        browser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alp"));
        AlertDialog hits = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 50 times, sleeping 100 ms and idling the looper each time, about 5 seconds
        // in all, until three hits are listed.
        for (int i = 0; i < 50 && hits.getListView().getAdapter().getCount() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, hits.getListView().getAdapter().getCount());
        // The third hit is the substring match, as in the suggestions.
        assertEquals("Cold Alps.mp3", ((TextView) hits.getListView().getAdapter().getView(2, null, null).findViewById(R.id.primary_info)).getText().toString());
        // The folder's row is taken from the suggestion order, so the test expects both lists to
        // order the two prefix hits alike.
        int alpha = "Alpha Songs".equals(suggestions.get(0)) ? 0 : 1;
        shadowOf(hits).clickOnItem(alpha);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a folder hit opens that folder as the list entry.
        assertEquals("Alpha Songs", AppState.getExistingInstance().listEntry.file.getName());
    }

    /**
     * Reads every remaining row of the named column and then closes the cursor.
     * getColumnIndexOrThrow fails the test if the column is missing.
     */
    static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return values;
    }
}
