/*
 * Unit tests for AppState's folder model, run under Robolectric. Before each test a small music
 * tree is written to emulated external storage and the AppState singleton is cleared by
 * reflection. A fresh state is then started in a chosen view mode, and the test waits for its
 * background scan. The tests check scan filtering and sort order, lazy loading in explorer mode,
 * favorites and playlists, next-folder and shuffled-track choice, and track details found under a
 * storage alias. They also cover parent navigation from a locked folder, renaming a playlist to
 * its own name, a saved preference, PathResolver skipping system folders, and AppLog file output.
 */
package de.calbeto.musicfolderplayer.donatg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Folders of the test tree, assigned fresh in setUp. The tests compare entries and lists
     * against these File objects.
     */
    private File music, albumA, albumB, cd9, cd10;

    /**
     * Creates dir and any missing parents, then writes a 16-byte file of zeros so the entry exists
     * and is not empty. FileOutputStream truncates an existing file, so running setUp twice leaves
     * the same tree.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[16]);
        out.close();
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // Clears the private static singleton so getInstance builds a new state that rescans
        // storage. Without this, a test would see the previous test's entries.
        // keepCpuRunningIsReadBack calls setUp again to simulate a restart.
        Field f = AppState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // A Album holds two tracks and a cover image. B Album holds tracks only in its two
        // subfolders. Docs holds no audio, Empty holds nothing, and Hidden is marked with
        // .nomedia.
        albumA = new File(music, "A Album");
        albumB = new File(music, "B Album");
        cd9 = new File(albumB, "CD 9");
        cd10 = new File(albumB, "CD 10");
        // The names "02 second" and "1 first" are chosen so the asserted order "1 first" then "02
        // second" is only reached by comparing the leading numbers by value.
        file(albumA, "02 second.mp3");
        file(albumA, "1 first.ogg");
        file(albumA, "cover.jpg");
        file(cd10, "track.mp3");
        file(cd9, "track.flac");
        file(new File(music, "Docs"), "readme.txt");
        new File(music, "Empty").mkdirs();
        File hidden = new File(music, "Hidden");
        file(hidden, ".nomedia");
        file(hidden, "song.mp3");
    }

    private AppState start(String viewMode) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The view mode is written under viewMode2 before getInstance, so the new state starts in
        // that mode. The poll waits at most 100 × 50 ms, about 5 s, and returns even if the scan
        // has not finished; that is why the scan test asserts refreshFinished.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("viewMode2", viewMode).commit();
        AppState state = AppState.getInstance(ctx, new Handler(Looper.getMainLooper()));
        for (int i = 0; i < 100 && !state.refreshFinished; i++) {
            Thread.sleep(50);
        }
        return state;
    }

    @Test
    public void scanBuildsFolderEntriesWithTracksInSortOrder() throws Exception {
        AppState state = start("flat");
        assertTrue(state.refreshFinished);
        assertSame(state.allFolderEntry, state.listEntry);
        // favorites and playlists in front, then the audio folders; .nomedia, empty and
        // non-audio folders are left out, and "CD 9" sorts before "CD 10"
        assertEquals(Arrays.asList(BrowseEntry.FAVORITES_VIEW, BrowseEntry.PLAYLISTS_VIEW, albumA, cd9, cd10),
                state.allFolderEntry.playlists);
        // In flat mode the scan has already built entries for folders and tracks, so findEntry can
        // look them up directly.
        BrowseEntry a = state.findEntry(albumA, false);
        assertEquals(Arrays.asList(new File(albumA, "1 first.ogg"), new File(albumA, "02 second.mp3")), a.audioFiles);
        assertEquals(new File(albumA, "cover.jpg"), a.artFile);
        assertEquals(2, state.findEntry(new File(albumA, "1 first.ogg"), false).viewMode);
        // The set size equals the list size, so there are no duplicates. The four tracks are two
        // from A Album and one each from CD 9 and CD 10; nothing comes from Hidden.
        assertEquals(4, new HashSet<>(state.audioFiles).size());
        assertEquals(4, state.audioFiles.size());
    }

    @Test
    public void explorerLoadsFolderOnceWithSortedChildren() throws Exception {
        AppState state = start("explorer");
        // B Album has subfolders but no tracks of its own. The assertSame below proves that a
        // second getFolderEntry call returns the cached entry rather than a rebuilt one.
        BrowseEntry b = state.getFolderEntry(albumB);
        assertEquals(1, b.viewMode);
        assertEquals(Arrays.asList(cd9, cd10), b.folders);
        assertTrue(b.audioFiles.isEmpty());
        assertSame(b, state.getFolderEntry(albumB));
        assertEquals(0, state.getFolderEntry(albumA).viewMode);
    }

    @Test
    public void favoritesAndPlaylistsHoldTheirTracks() throws Exception {
        AppState state = start("explorer");
        BrowseEntry a = state.getFolderEntry(albumA);
        BrowseEntry first = state.findEntry(a.audioFiles.get(0), false);
        BrowseEntry second = state.findEntry(a.audioFiles.get(1), false);

        // Only the first track is added, so the second must not be reported as a favorite.
        state.addToFavorites(first);
        assertTrue(state.isFavoriteEntry(first));
        assertEquals(Collections.singletonList(first.file), state.favoritesEntry.audioFiles);
        assertFalse(state.isFavoriteEntry(second));

        assertTrue(state.createPlaylist("Mix"));
        assertTrue(state.addToPlaylist("Mix", Collections.singletonList(second), false));
        // Mix.m3u is read back from the playlists directory, so the assertions check what reached
        // disk rather than the in-memory playlist.
        BrowseEntry mix = PlaylistFiles.loadPlaylist(new File(state.getPlaylistsDirectory(false), "Mix.m3u"));
        assertTrue(mix.visible);
        assertEquals(3, mix.viewMode);
        assertEquals(Collections.singletonList(second.file), mix.audioFiles);
    }

    @Test
    public void nextFolderAndShuffledNextTrack() throws Exception {
        AppState state = start("flat");
        BrowseEntry a = state.findEntry(albumA, false);
        state.currentEntry = state.findEntry(a.audioFiles.get(0), false);
        // B Album is not in the scanned folder list because it holds no tracks directly. The
        // folder after A Album is therefore CD 9.
        assertEquals(cd9, state.getNextFolderEntry().file);

        // the shuffled order hands out every track before repeating one
        File t1 = a.nextTrack(state.currentEntry, state);
        File t2 = a.nextTrack(state.currentEntry, state);
        // With only two tracks, two different draws must together be exactly the folder's track
        // set.
        assertNotEquals(t1, t2);
        assertEquals(new HashSet<>(a.audioFiles), new HashSet<>(Arrays.asList(t1, t2)));
    }

    /** A media store that knows the tracks only under the /mnt/sdcard alias of /sdcard. */
    public static class AliasMedia extends PagesTest.Media {
        /**
         * Returns PagesTest.Media's one-row answer only when the first selection argument starts
         * with /mnt/sdcard/. Any other path gets an empty cursor with the requested columns, so a
         * lookup under /sdcard alone finds nothing.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return a[0].startsWith("/mnt/sdcard/") ? super.query(u, p, s, a, o) : new MatrixCursor(p);
        }
    }

    @Test
    public void trackDetailsAreFoundUnderTheStorageAlias() throws Exception {
        // The provider is registered for the "media" authority before the state starts, so every
        // track-detail query in this test reaches AliasMedia.
        Robolectric.setupContentProvider(AliasMedia.class, "media");
        AppState state = start("explorer");
        File track = new File("/sdcard/Music/song.mp3");
        // The folder and track entries are built by hand and registered with putEntry, so no file
        // on disk is needed.
        BrowseEntry folder = new BrowseEntry(track.getParentFile(), 0, null, true);
        folder.audioFiles.add(track);
        state.putEntry(track, new BrowseEntry(track, 2, track.getParentFile(), false), false);
        assertTrue(state.loadTrackDetails(folder, false));
        // The title "Song" can only come from AliasMedia's row, and that row is only returned for
        // a /mnt/sdcard/ path. So loadTrackDetails must have retried the /sdcard track under that
        // alias.
        assertEquals("Song", state.findEntry(track, false).title);
    }

    @Test
    public void lockedFolderLeadsBackToItsParent() throws Exception {
        AppState state = start("flat");
        BrowseEntry cd = state.findEntry(cd9, false);
        // Once CD 9 is locked, getParentEntry must still lead to B Album, the folder that contains
        // it.
        cd.locked = true;
        assertEquals(albumB, state.getParentEntry(cd, 0).file);
    }

    @Test
    public void renamingAPlaylistToItsOwnNameKeepsIt() throws Exception {
        AppState state = start("explorer");
        assertTrue(state.createPlaylist("Mix"));
        state.importedPlaylistName = "Mix";
        // The playlist is saved as an import under the name it already has. The existing Mix.m3u
        // must still be a file afterwards.
        state.saveImportedPlaylist(state.findEntry(new File("playlist://Mix"), false));
        assertTrue(new File(state.getPlaylistsDirectory(false), "Mix.m3u").isFile());
    }

    @Test
    public void keepCpuRunningIsReadBack() throws Exception {
        AppState state = start("explorer");
        state.keepCpuRunning = false;
        // The flag is saved to preferences. Calling setUp again drops the singleton, so the second
        // start must read the value back from preferences.
        state.savePreferences();
        setUp(); // the app starts again
        assertFalse(start("explorer").keepCpuRunning);
    }

    @Test
    public void systemFoldersAreNotSearched() {
        PathResolver resolver = new PathResolver();
        // PathResolver is used on its own, with /etc as a scan root and hostname as the name to
        // find. The result must stay null even though that name lives under /etc.
        resolver.addScanRoot(new File("/etc"));
        resolver.addName("hostname");
        resolver.resolve();
        assertNull(resolver.getResolved("hostname"));
    }

    @Test
    public void debugLogIsWrittenToTheLogFile() throws Exception {
        File log = new File(music, "log.txt");
        // AppLog's settings are static, so debug logging is switched off again before the assert.
        // The file is read only after close, and each line must contain the tag and message joined
        // by ", ".
        AppLog.logFile = log;
        AppLog.debugEnabled = true;
        AppLog.info("MFP.Test", "logged line");
        AppLog.close();
        AppLog.debugEnabled = false;
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("MFP.Test, logged line"));
    }
}
