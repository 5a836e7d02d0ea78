/*
 * Walks the root-folder editor end to end. It opens RootFoldersActivity with the intent that the
 * settings row started, then adds, replaces and deletes a folder. Each folder-picker request is
 * answered by a real FileBrowserActivity. pick takes the next request the editor made for a
 * result, clicks rows in the picker, presses choose and feeds the picker's result code and intent
 * back to the editor. paths reads the editor's adapter so each step can check the list and its
 * order. Pressing OK must hand the list to AppState and set rootsChanged.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootFoldersActivityTest {

    @Test
    public void rootFolderIsAddedReplacedAndDeleted() throws Exception {
        AppState state = ScreensTestSupport.freshState("Alpha", "Beta");
        String alpha = new File(Environment.getExternalStorageDirectory(), "Alpha").getAbsolutePath();
        String beta = new File(Environment.getExternalStorageDirectory(), "Beta").getAbsolutePath();
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ScreensTestSupport.clickPreference(prefs, "choose_root_folder_preference");
        RootFoldersActivity roots = Robolectric.buildActivity(RootFoldersActivity.class,
                shadowOf(prefs).getNextStartedActivity()).setup().get();

        roots.findViewById(R.id.root_folders_add_button).performClick();
        pick(roots, "Alpha");
        // The index is kept to check that a replaced folder takes the same place.
        int index = paths(roots).indexOf(alpha);
        assertTrue(index >= 0);

        // Clicking an existing row opens the picker to change that entry.
        ScreensTestSupport.clickRow(roots.getListView(), R.id.root_folder_path, alpha);
        // ".." leaves Alpha for the storage folder so Beta can be entered.
        pick(roots, "..", "Beta");
        assertEquals(index, paths(roots).indexOf(beta));
        assertFalse(paths(roots).contains(alpha));

        // The row view is built fresh from the adapter, and its delete button removes the entry at
        // that index.
        roots.getListAdapter().getView(index, null, roots.getListView())
                .findViewById(R.id.root_folder_delete_button).performClick();
        assertFalse(paths(roots).contains(beta));
        roots.findViewById(R.id.root_folders_ok_button).performClick();
        // OK must hand AppState the edited list in the order shown.
        assertEquals(paths(roots), state.pendingRootFolders);
        assertTrue(state.rootsChanged);
    }

    /** Answers the folder picker the screen started: enters the named rows, then presses choose. */
    private void pick(RootFoldersActivity roots, String... rows) {
        // getNextStartedActivityForResult takes the request off Robolectric's queue, so each pick
        // answers exactly one request.
        Intent request = shadowOf(roots).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, request).setup().get();
        for (String row : rows)
            ScreensTestSupport.clickRow(browser.getListView(), R.id.browser_line_1, row);
        browser.findViewById(R.id.file_browser_choose_button).performClick();
        // receiveResult matches the request intent to find the request code the editor sent, so
        // the same intent object is passed back.
        shadowOf(roots).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /**
     * Collects the path of every RootFolderItem in adapter order.
     */
    private List<String> paths(RootFoldersActivity roots) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < roots.getListAdapter().getCount(); i++)
            paths.add(((RootFolderItem) roots.getListAdapter().getItem(i)).path);
        return paths;
    }
}
