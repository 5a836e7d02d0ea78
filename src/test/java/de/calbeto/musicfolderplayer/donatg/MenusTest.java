/*
 * Drives the main screen of a Robolectric-run FolderBrowser as a user would, and checks the
 * results on disk, in the shared AppState and in the bound PlayerService. Each test first calls
 * start, which writes the root folder preferences, builds the state and media files, binds a real
 * PlayerService instance and opens Alpha from the drawer. The helpers then act on whatever dialog
 * is latest (context menu, material dialog, list dialog) and advance the main looper with idle
 * after each step so that posted work and background threads can finish. The fields fb, s and ps
 * are shared by all helpers and are only valid after start.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.MotionEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menus, drawer and dialogs, used as a user does: long press, option, drawer item, dialog button. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private final File sd = Environment.getExternalStorageDirectory();
    /**
     * The two tracks of Alpha; playlist files are compared against their toString form, which is
     * the absolute path under the storage directory.
     */
    private final File one = new File(sd, "Alpha/01 One.mp3"), two = new File(sd, "Alpha/02 Two.mp3");
    private FolderBrowser fb;
    /**
     * The app state the screen works on; reassigned to the new instance when a test simulates a
     * restart.
     */
    private AppState s;
    private PlayerService ps;

    /** Storage with root folders Alpha and Beta, the service bound, the app started and Alpha opened from the drawer. */
    private void start(String... more) throws Exception {
        // The roots are written before the state and activity are created, so Alpha and Beta are
        // the audio root folders the drawer lists; index 1 is Beta.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("audioRootFolder_0", new File(sd, "Alpha").getPath()).putString("audioRootFolder_1", new File(sd, "Beta").getPath()).commit();
        // Pads the three base paths with nulls up to 3 + more.length, and the next line fills the
        // tail; start("Alpha/Sub/03 Three.mp3") gives four paths.
        String[] paths = java.util.Arrays.copyOf(new String[] {"Alpha/01 One.mp3", "Alpha/02 Two.mp3", "Beta/Beat.mp3"}, 3 + more.length);
        System.arraycopy(more, 0, paths, 3, more.length);
        s = ScreensTestSupport.freshState(paths);
        // Every file gets media info of 60000 ms length and no preparation delay, or the shadow
        // player would fail to prepare it; playToTheEnd relies on this length.
        for (String p : paths)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(sd, p).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The binder of this service instance is handed to every bindService call for
        // PlayerService, so the activity talks to the same ps the tests assert on.
        ps = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), ps.onBind(new Intent()));
        // With both storage permissions granted, the activity can list files without showing a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppState.mediaScanEnabled = false; // the state exists already (freshState): the app's later starts
        // setup drives the activity through create, start and resume, as a launcher start would.
        fb = Robolectric.buildActivity(FolderBrowser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        // Drawer item 1 shows the root folders; the Alpha row is then tapped, so every test begins
        // inside Alpha.
        drawer(1);
        row(new File(sd, "Alpha")).performClick();
        idle();
    }

    /**
     * Eight rounds of 100 ms of main looper time and 40 ms of real time: 800 ms of posted work
     * runs, and background threads get time to post their results in between.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 8; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(40); }
    }

    private com.mikepenz.materialdrawer.Drawer drawer() throws Exception {
        // The drawer is a private field of FolderBrowser, so it is read by reflection.
        java.lang.reflect.Field f = FolderBrowser.class.getDeclaredField("drawer");
        f.setAccessible(true);
        return (com.mikepenz.materialdrawer.Drawer) f.get(fb);
    }

    private void drawer(long id) throws Exception {
        // Passing true fires the drawer's item listener, as a tap on the item does.
        drawer().setSelection(id, true);
        idle();
    }

    /** The list row showing this file (null if none). */
    private View row(File file) throws Exception {
        RecyclerView rv = fb.findViewById(R.id.list);
        // Measuring and laying out the list at 480 by 1600 px creates view holders for the visible
        // rows; a row outside that height has no holder, and the lookup below would then throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Adapter position i is mapped to an entry through the state's current list entry, so
            // this lookup assumes the adapter shows s.listEntry in that order.
            BrowseEntry e = s.getParentEntry(s.listEntry, i);
            if (e != null && file.equals(e.file)) return rv.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    /** Long-presses the row of file and picks the context menu item with this text. */
    private void context(File file, int textId) throws Exception {
        row(file).performLongClick();
        idle();
        // The long press shows a list AlertDialog, which is the latest dialog at this point.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = fb.getString(textId);
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(items.getItemAtPosition(i).toString())) { items.performItemClick(null, i, i); idle(); return; }
        fail("no context item " + text);
    }

    /** Types into the latest dialog's text field (if given) and presses its button. */
    private void answer(String text, int button) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText found in the dialog's views gets the text; with no field there this
        // throws.
        if (text != null) find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search over the view tree, returning the first view of the type in child order,
     * or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T e = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void favoriteAppearsInFavoritesAndPlaysFromThere() throws Exception {
        start();
        // Item 2 of the drawer is the favorites list; a tap on a track there must play it in
        // favorites mode.
        context(two, R.string.context_menu_add_to_favorites);
        drawer(2);
        assertSame(s.favoritesEntry, s.listEntry);
        row(two).performClick();
        idle();
        assertEquals(two, s.currentEntry.file);
        assertTrue(s.favoritesMode);
    }

    /** Types into the latest material dialog (if text given) and presses its positive button, or picks item text. */
    private MaterialDialog material(String text, String item) throws Exception {
        // With item given, every row whose text equals it is clicked; otherwise the positive
        // button is pressed only while it is enabled, so a refused input leaves the dialog open
        // for the caller to inspect through the returned dialog.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (item != null) {
            RecyclerView rv = d.getRecyclerView();
            // The dialog's list is laid out at 480 by 800 px so its rows have view holders to
            // click.
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            for (int i = 0; i < d.getItems().size(); i++)
                if (item.equals(d.getItems().get(i).toString())) rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        } else {
            if (text != null) d.getInputEditText().setText(text);
            if (d.getActionButton(DialogAction.POSITIVE).isEnabled()) d.getActionButton(DialogAction.POSITIVE).performClick();
        }
        idle();
        return d;
    }

    private String m3u(String name) throws Exception {
        // Reads a playlist file from the state's playlists directory, using the platform default
        // charset.
        return new String(java.nio.file.Files.readAllBytes(new File(s.getPlaylistsDirectory(false), name + ".m3u").toPath()));
    }

    @Test
    public void playlistIsWrittenReorderedRenamedAndDeleted() throws Exception {
        start();
        // The first add types a new name, the second picks the now existing "Mix" from the list,
        // so the file holds one then two, in the order added.
        context(one, R.string.context_menu_add_to_playlist);
        material("Mix", null);
        context(two, R.string.context_menu_add_to_playlist);
        material(null, "Mix");
        assertEquals("#EXTM3U\n" + one + "\n" + two + "\n", m3u("Mix"));
        context(two, R.string.context_menu_add_to_playlist);
        // Pressing the list dialog's positive button with no item chosen leads to the name dialog
        // that the next call fills in.
        material(null, null);
        MaterialDialog refused = material("Mix", null);
        assertFalse(refused.getActionButton(DialogAction.POSITIVE).isEnabled());
        // A duplicate name keeps the positive button disabled and shows the short message with
        // {%PLAYLISTNAME} replaced by Mix.
        assertEquals(fb.getString(R.string.playlist_name_already_exists_short).replace("{%PLAYLISTNAME}", "Mix"), refused.getContentView().getText().toString());
        refused.cancel();

        // Item 3 lists the playlists and item 2000 opens the first of them, which is Mix.
        drawer(3);
        drawer(2000);
        assertEquals("Mix", s.listEntry.tag);
        // Drag sorting is switched on through the context menu of a playlist row.
        context(two, R.string.drag_sort_enable);
        RecyclerView rv = fb.findViewById(R.id.list);
        float y1 = (row(one).getTop() + row(one).getBottom()) / 2f, y2 = (row(two).getTop() + row(two).getBottom()) / 2f;
        // A down at the centre of row one's height, a move to row two's centre and an up drag one
        // below two; the x of 100 px lies inside the 480 px wide rows.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1] == 0 ? y1 : y2, 0));
        idle();
        // The drop rewrites the file in the new order.
        assertEquals("#EXTM3U\n" + two + "\n" + one + "\n", m3u("Mix"));

        row(s.playlistsEntry.file).performClick(); // row 0: back to the playlists
        idle();
        File mix = new File("playlist://Mix");
        context(mix, R.string.context_menu_rename_playlist);
        material("Best", null);
        // Renaming moves the file: the old name is gone and the content is unchanged under Best.
        assertFalse(new File(s.getPlaylistsDirectory(false), "Mix.m3u").exists());
        assertEquals("#EXTM3U\n" + two + "\n" + one + "\n", m3u("Best"));
        context(new File("playlist://Best"), R.string.context_menu_delete_playlist);
        // Deleting a playlist asks first; its positive button confirms.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(s.getPlaylistsDirectory(false), "Best.m3u").exists());
        assertNull(row(new File("playlist://Best")));
    }

    @Test
    public void importedM3uBecomesAPlaylistAndTellsWhatWasFound() throws Exception {
        start();
        // The entries are relative: "01 One.mp3" resolves against Alpha, Gone.mp3 does not exist,
        // so one of two is found.
        java.nio.file.Files.write(new File(sd, "Alpha/Road.m3u").toPath(), "#EXTM3U\n01 One.mp3\nGone.mp3\n".getBytes());
        // The chooser's remembered directory is a static field, reached by reflection.
        java.lang.reflect.Field dir = FileChooserDialog.class.getDeclaredField("currentDirectory");
        dir.setAccessible(true);
        dir.set(null, null); // the chooser starts at the storage, as on a first start
        shadowOf(fb).clickMenuItem(R.id.import_playlist);
        // The file chooser's dialog shows a ListView of names; Alpha is opened, then Road.m3u is
        // chosen.
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ScreensTestSupport.clickRow(files, android.R.id.text1, "Alpha");
        ScreensTestSupport.clickRow(files, android.R.id.text1, "Road.m3u");
        idle();
        // The report fills {%1$IMPORTED} with 1 and {%2$TOTAL} with 2, and the stored playlist
        // keeps only the found track as an absolute path.
        assertEquals(fb.getString(R.string.playlist_import_not_all_files_found).replace("{%1$IMPORTED}", "1").replace("{%2$TOTAL}", "2"),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals("#EXTM3U\n" + one + "\n", m3u("Road"));
    }

    @Test
    public void sleepTimerCountsDownAndIsStopped() throws Exception {
        start();
        row(one).performClick();
        idle();
        shadowOf(fb).clickMenuItem(R.id.action_sleeptimer);
        ListView minutes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the minute list is 5 minutes, so the timer holds 300 seconds.
        minutes.performItemClick(null, 1, 1);
        assertTrue(s.sleepTimerActive && s.sleepTimerSeconds == 300);
        s.sleepTimerStartTime -= 290_000; // 290 s of the 5 min pass
        // Real time lets the timer's own thread tick; with 290 of 300 s gone, at most 10000 ms are
        // left.
        Thread.sleep(1500);
        idle();
        assertTrue(s.sleepTimeLeft > 0 && s.sleepTimeLeft <= 10000);
        // With a timer running, the same menu item asks whether to stop it; the positive button
        // stops it and clears its task.
        shadowOf(fb).clickMenuItem(R.id.action_sleeptimer);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(s.sleepTimerActive);
        assertNull(s.sleepTimerTask);
        // After the service connection is lost, a timer can still be set: item 2 gives 600
        // seconds.
        disconnect();
        shadowOf(fb).clickMenuItem(R.id.action_sleeptimer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(s.sleepTimerActive && s.sleepTimerSeconds == 600);
        // The running task is stopped so it does not count on after the test.
        s.sleepTimerTask.setRunning(false);
    }

    /** The service's process is gone: the system tells the activity's connection. */
    private void disconnect() throws Exception {
        // serviceConnection is private; calling its onServiceDisconnected mimics the system
        // reporting the service's process as gone.
        java.lang.reflect.Field connection = FolderBrowser.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((android.content.ServiceConnection) connection.get(fb)).onServiceDisconnected(null);
    }

    @Test
    public void settingsChangedWhileTheServiceIsGoneStillAskForTheRestart() throws Exception {
        start();
        row(one).performClick();
        idle();
        disconnect();
        // Changed while disconnected; both keys are expected to need a restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showNotificationFavoriteButton", true).putBoolean("hideFileExtension", true).commit();
        shadowOf(fb).clickMenuItem(R.id.action_preferences);
        // The preferences screen returns RESULT_CANCELED, and the activity must still show the
        // restart message from its result handling.
        shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(fb.getString(R.string.restart_required_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void renamedFileHasItsNameOnDiskAndInTheListThenIsDeleted() throws Exception {
        start();
        context(one, R.string.context_menu_rename);
        // The rename dialog's text field gets the new name; the file moves on disk and the list
        // shows the new row.
        answer("Uno.mp3", DialogInterface.BUTTON_POSITIVE);
        File uno = new File(sd, "Alpha/Uno.mp3");
        assertTrue(uno.exists() && !one.exists());
        assertNotNull(row(uno));
        // Deleting a file asks first; after the confirmation the file and its row are gone.
        context(uno, R.string.delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(uno.exists());
        assertNull(row(uno));
    }

    /** Runs the step, catching the System.exit that exitApp makes a second after finishing; true if it came. */
    private boolean exits(java.util.concurrent.Callable<?> step) throws Exception {
        final boolean[] exited = {false};
        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException after recording it, so the test
        // process keeps running.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { exited[0] = true; throw new SecurityException("exit " + status); }
        });
        try {
            step.call();
            // Waits up to 100 rounds of 100 ms, 10 s, for the exit.
            for (int i = 0; i < 100 && !exited[0]; i++) Thread.sleep(100);
        } finally {
            // The previous manager is restored even if the step throws.
            System.setSecurityManager(before);
        }
        // True only when exit was called and the activity is finishing.
        return exited[0] && fb.isFinishing();
    }

    @Test
    public void sleepTimerEndPausesPlaybackAndExits() throws Exception {
        start();
        row(one).performClick();
        idle();
        assertTrue(ps.isPlaying());
        shadowOf(fb).clickMenuItem(R.id.action_sleeptimer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // With the start moved back by the full 300 s, the next tick ends the timer; the wait
        // inside exits lets that happen.
        s.sleepTimerStartTime -= 300_000; // the 5 min pass
        assertTrue(exits(() -> { Thread.sleep(1500); idle(); return null; }));
        // The timer's end paused the track and cleared the active flag before exiting.
        assertFalse(ps.isPlaying());
        assertFalse(s.sleepTimerActive);
    }

    @Test
    public void drawerOpensPlayingNowFoldersRootsPreferencesAndExits() throws Exception {
        start();
        android.support.v4.view.ViewPager pager = fb.findViewById(R.id.viewpager);
        // The page showing the folder list, remembered to check that drawer item 1 returns to it.
        int list = pager.getCurrentItem();
        drawer(0);
        assertEquals(0, pager.getCurrentItem()); // the playing-now page
        drawer(1);
        assertSame(s.rootVirtualEntry, s.listEntry);
        assertEquals(list, pager.getCurrentItem());
        // Item 5 adds an item per root folder; id 4001 is tagged with Beta, the second root, and
        // selecting it opens Beta.
        drawer(5);
        assertEquals(new File(sd, "Beta"), drawer().getDrawerItem(4001L).getTag());
        drawer(4001);
        assertEquals(new File(sd, "Beta"), s.listEntry.file);
        // Item 4 starts the preferences activity; the sticky footer item 7 exits the app.
        drawer(4);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exits(() -> { drawer().setStickyFooterSelection(7, true); idle(); return null; }));
    }

    /** Picks the row of the latest list dialog that starts with this text. */
    private void pick(int textId) throws Exception {
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).toString().startsWith(fb.getString(textId))) { l.performItemClick(null, i, i); idle(); return; }
        fail("no row " + fb.getString(textId));
    }

    /** Chooses this shuffle row, presses next and returns the folder of the track that plays. */
    private File shuffleNext(int textId, int mode) throws Exception {
        // The shuffle menu item shows a list of modes; the chosen one must set the state's mode
        // number.
        shadowOf(fb).clickMenuItem(R.id.action_shuffle);
        pick(textId);
        assertEquals(mode, s.getShuffleMode());
        // The next button makes the service play the following track of that mode, whose folder is
        // returned.
        fb.findViewById(R.id.next_button).performClick();
        idle();
        assertTrue(ps.isPlaying());
        return s.currentEntry.file.getParentFile();
    }

    @Test
    public void shuffleDialogSetsTheModeTheNextTrackComesFrom() throws Exception {
        start("Alpha/Sub/03 Three.mp3");
        row(one).performClick();
        idle();
        File alpha = new File(sd, "Alpha"), sub = new File(alpha, "Sub");
        // With mode 0 the next track follows the folder order, so one is followed by two.
        shuffleNext(R.string.shuffle_dialog_off, 0);
        assertEquals(two, s.currentEntry.file); // in the folder's order
        assertEquals(alpha, shuffleNext(R.string.shuffle_dialog_current_folder, 1));
        // The folder context item chooses Sub as the folder that mode 4 shuffles over, so the next
        // track comes from Sub.
        context(sub, R.string.folder_context_menu_shuffle_folder_and_subfolders);
        assertEquals(sub, shuffleNext(R.string.shuffle_dialog_folder_with_subfolders, 4));
        // Mode 3 shuffles within the audio root, here Alpha and its subfolders; mode 2 takes any
        // folder.
        assertTrue(shuffleNext(R.string.shuffle_dialog_audio_root_folder, 3).getPath().startsWith(alpha.getPath()));
        shuffleNext(R.string.shuffle_dialog_all_folders, 2);
    }

    @Test
    public void playFolderAndSubFoldersPlaysTheFirstTrackOfASubfolderNotLoadedYet() throws Exception {
        start("Alpha/Deep/Deep.mp3");
        File alpha = new File(sd, "Alpha"), deep = new File(alpha, "Deep"), first = new File(deep, "Deep.mp3");
        drawer(1);
        s.loading = true; // an earlier folder load still runs: this one waits for it
        context(alpha, R.string.folder_context_menu_play_folder_and_subfolders);
        for (int i = 0; i < 50 && !s.detailsQueue.isEmpty(); i++) idle(); // the details scan that the long press queued is done
        idle();
        s.putEntry(deep, new BrowseEntry(deep, 1, alpha, false), false); // cached, not loaded, as a scan leaves it
        s.loading = false;
        // Waits up to 50 rounds of 100 ms for the state to find the first file of the folder tree.
        for (int i = 0; i < 50 && s.firstFile == null; i++) Thread.sleep(100);
        idle();
        // Null-safe so a missing play fails this assertion instead of throwing.
        assertEquals(first, s.currentEntry == null ? null : s.currentEntry.file);
        assertTrue(ps.isPlaying());
        // The list follows the played track into Deep.
        assertEquals(deep, s.listEntry.file);
    }

    @Test
    public void selectedTracksGoToAPlaylistThenAreDeleted() throws Exception {
        start();
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        shadowOf(fb).clickMenuItem(R.id.action_select_all);
        // Alpha holds only the two tracks, so select all picks two ids.
        assertEquals(2, s.selectedIds.size());
        shadowOf(fb).clickMenuItem(R.id.action_add_to_playlist);
        material("Sel", null);
        assertEquals("#EXTM3U\n" + one + "\n" + two + "\n", m3u("Sel"));
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        shadowOf(fb).clickMenuItem(R.id.action_select_all);
        // Select none must empty the selection made by select all.
        shadowOf(fb).clickMenuItem(R.id.action_select_none);
        assertTrue(s.selectedIds.isEmpty());
        shadowOf(fb).clickMenuItem(R.id.action_select_all);
        shadowOf(fb).clickMenuItem(R.id.action_delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Both files are deleted after the confirmation, and their rows are gone.
        assertFalse(one.exists() || two.exists());
        assertNull(row(one));
    }

    @Test
    public void favoriteIsRemovedAndAFolderDeletedAfterItsConfirmation() throws Exception {
        start("Alpha/Sub/03 Three.mp3");
        File sub = new File(sd, "Alpha/Sub");
        context(two, R.string.context_menu_add_to_favorites);
        drawer(2);
        context(two, R.string.context_menu_remove_from_favorites);
        assertNull(row(two));
        assertFalse(s.favoritesEntry.audioFiles.contains(two));
        drawer(1);
        row(new File(sd, "Alpha")).performClick();
        idle();
        context(sub, R.string.folder_context_menu_delete_folder);
        // The long-press choice only asks: the dialog shows and the folder still exists until the
        // positive button is pressed.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing() && sub.exists());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(sub.exists());
        assertNull(row(sub));
    }

    /** The context menu items of this row, as its long press shows them. */
    private String contextItems(File file) throws Exception {
        row(file).performLongClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder items = new StringBuilder();
        // Each item's text followed by ';', in the order shown; the menu is then dismissed without
        // a choice.
        for (int i = 0; i < d.getListView().getCount(); i++) items.append(d.getListView().getItemAtPosition(i)).append(';');
        d.dismiss();
        return items.toString();
    }

    private void playToTheEnd() throws Exception {
        // Seven rounds of 10 s, 70 s in all, pass the 60 s length given to every track in start;
        // the real sleeps let the player's threads act.
        for (int i = 0; i < 7; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); Thread.sleep(100); }
        idle();
    }

    @Test
    public void repeatIsTurnedOnAndOffAgain() throws Exception {
        start();
        row(one).performClick();
        idle();
        context(one, R.string.context_menu_repeat_on);
        // Once repeat is on, the menu offers repeat off instead.
        assertTrue(contextItems(one).contains(fb.getString(R.string.context_menu_repeat_off)));
        playToTheEnd();
        // With repeat on, the end of the track plays the same track again; with it off, the next
        // track two follows.
        assertEquals(one, s.currentEntry.file);
        assertTrue(ps.isPlaying());
        context(one, R.string.context_menu_repeat_off);
        assertTrue(contextItems(one).contains(fb.getString(R.string.context_menu_repeat_on)));
        playToTheEnd();
        assertEquals(two, s.currentEntry.file);
    }

    /** Which of these options menu items show now, as "1" (shown) or "0" each. */
    private String shown(int... ids) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) fb.findViewById(R.id.toolbar)).getMenu();
        StringBuilder shown = new StringBuilder();
        // One digit per id, in order: with multiselect and sorting shown and the rest hidden the
        // result is "11000".
        for (int id : ids) shown.append(menu.findItem(id).isVisible() ? 1 : 0);
        return shown.toString();
    }

    @Test
    public void optionsMenuFollowsTheSelectionMode() throws Exception {
        start();
        int[] items = {R.id.action_multiselect_enable, R.id.action_sorting, R.id.action_multiselect_disable, R.id.action_select_all, R.id.action_delete};
        assertEquals("11000", shown(items));
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        // Selection mode swaps multiselect and sorting for disable and select all; delete shows
        // only once a row is checked, giving "00111".
        assertEquals("00110", shown(items));
        row(two).findViewById(R.id.row_checkbox).performClick();
        idle();
        assertEquals("00111", shown(items));
    }

    @Test
    public void sharedTracksGoOutAsContentUris() throws Exception {
        start();
        context(one, R.string.share);
        // A single track is shared through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(fb).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI from the FileProvider with this authority, not a file path.
        assertEquals(android.support.v4.content.FileProvider.getUriForFile(fb, "de.calbeto.musicfolderplayer.donatg.provider", one),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        shadowOf(fb).clickMenuItem(R.id.action_select_all);
        shadowOf(fb).clickMenuItem(R.id.action_share);
        // The selection is shared with ACTION_SEND_MULTIPLE, started directly, whose second stream
        // has the content scheme.
        Intent multiple = shadowOf(fb).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals("content", ((android.net.Uri) multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(1)).getScheme());
    }

    @Test
    public void infoDialogShowsTheVersion() throws Exception {
        start();
        shadowOf(fb).clickMenuItem(R.id.action_info);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the app name and the version; no "{%" may be left, so every
        // placeholder was replaced.
        assertTrue(text.startsWith(fb.getString(R.string.app_name) + " 1.0"));
        assertFalse(text.contains("{%"));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void afterARestartTheCarPagePlayResumesTheLastTrack() throws Exception {
        start();
        row(two).performClick();
        idle();
        // Six seconds of playback pass before the pause, so the saved position is about 6000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        fb.findViewById(R.id.play_button).performClick(); // pause
        int position = ps.getCurrentPosition();
        assertTrue(exits(() -> { shadowOf(fb).clickMenuItem(R.id.action_exit_player); return null; }));
        // the app started again on the same storage and preferences, as the launcher starts it
        java.lang.reflect.Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppState.mediaScanEnabled = true;
        ps = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerService.class), ps.onBind(new Intent()));
        fb = Robolectric.buildActivity(FolderBrowser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        // The state the new activity created, replacing the one from start.
        s = AppState.getExistingInstance();
        android.support.v4.view.ViewPager pager = fb.findViewById(R.id.viewpager);
        // The car page is the pager's last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1); // the car page
        idle();
        fb.findViewById(R.id.car_mode_play_button).performClick();
        idle();
        assertEquals(two, s.currentEntry.file);
        // The car play button resumes two within 3000 ms of the paused position.
        assertTrue(ps.isPlaying() && Math.abs(ps.getCurrentPosition() - position) < 3000);
    }

    @Test
    public void folderTracksGoToAPlaylistNamedAfterItAndSelectedTracksLeaveItTogether() throws Exception {
        start();
        drawer(1);
        context(new File(sd, "Alpha"), R.string.context_menu_add_all_tracks_to_playlist);
        // The name dialog is prefilled with the folder's name, and the positive press with no
        // typed text creates the playlist Alpha.
        assertEquals("Alpha", material(null, null).getInputEditText().getText().toString());
        assertEquals("#EXTM3U\n" + one + "\n" + two + "\n", m3u("Alpha"));
        // Opening the playlist and playing from it; then all its tracks are selected and removed
        // together, leaving only the header.
        drawer(3);
        drawer(2000);
        row(one).performClick();
        idle();
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        shadowOf(fb).clickMenuItem(R.id.action_select_all);
        shadowOf(fb).clickMenuItem(R.id.action_remove_from_playlist);
        assertEquals("#EXTM3U\n", m3u("Alpha"));
    }

    @Test
    public void aRowReusedWhileAFolderCoverLoadsKeepsItsOwnIcon() throws Exception {
        File sub = new File(sd, "Alpha/Sub"), cover = new File(sub, "folder.jpg");
        sub.mkdirs();
        // An 8 by 8 px JPEG named folder.jpg in Sub serves as the folder's cover.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", cover);
        start("Alpha/Sub/03 Three.mp3");
        RecyclerView rv = fb.findViewById(R.id.list);
        int subRow = rv.getChildAdapterPosition(row(sub)), oneRow = rv.getChildAdapterPosition(row(one));
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Without cached bitmaps, the cover has to go through the paused loader.
        loader.clearMemoryCache();
        loader.pause(); // the cover loads wait, as on a slow card
        ImageView[] icons = new ImageView[2];
        android.graphics.drawable.Drawable[] shown = new android.graphics.drawable.Drawable[2];
        // Position 0 is the back row and oneRow a track row; both holders are bound to Sub first
        // and then back to their own rows.
        int[] reusedAs = {0, oneRow}; // the back row, a track row without cover style
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(reusedAs[i]);
            rv.getAdapter().bindViewHolder(holder, subRow); // its cover load starts
            rv.getAdapter().bindViewHolder(holder, reusedAs[i]); // reused before it arrives
            icons[i] = holder.itemView.findViewById(R.id.row_icon);
            shown[i] = icons[i].getDrawable();
        }
        // Sub's own row loads the cover too; its icon's background appearing shows that the load
        // finished.
        View subIcon = rv.findViewHolderForAdapterPosition(subRow).itemView.findViewById(R.id.row_icon);
        rv.getAdapter().bindViewHolder(rv.findViewHolderForAdapterPosition(subRow), subRow); // the folder row loads it too
        loader.resume();
        // Up to 20 idle rounds wait for the cover and border to reach Sub's row.
        for (int i = 0; i < 20 && subIcon.getBackground() == null; i++) idle(); // until its cover and border arrive
        idle();
        for (int i = 0; i < 2; i++) {
            // The reused rows still show the drawable they had after rebinding and no border
            // background.
            assertSame(shown[i], icons[i].getDrawable());
            assertNull(icons[i].getBackground());
        }
    }

    @Test
    public void afterMultiselectATapOnTheIconPlaysTheTrack() throws Exception {
        start();
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_enable);
        // Lays out the rows while selection mode is on, so their holders exist when it is switched
        // off.
        row(one);
        shadowOf(fb).clickMenuItem(R.id.action_multiselect_disable);
        idle();
        View icon = row(one).findViewById(R.id.row_icon);
        RecyclerView rv = fb.findViewById(R.id.list);
        int[] at = new int[2], list = new int[2];
        // The icon's centre is turned into list coordinates by subtracting the list's window
        // position from the icon's.
        icon.getLocationInWindow(at);
        rv.getLocationInWindow(list);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - list[0] + icon.getWidth() / 2f, at[1] - list[1] + icon.getHeight() / 2f, 0));
        idle();
        // The tap plays one and does not select it.
        assertTrue(s.selectedIds.isEmpty());
        assertEquals(one, s.currentEntry.file);
    }
}
