package de.calbeto.musicfolderplayer.donatg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private File music, albumA, albumB, cd9, cd10;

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
        Field f = AppState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        albumA = new File(music, "A Album");
        albumB = new File(music, "B Album");
        cd9 = new File(albumB, "CD 9");
        cd10 = new File(albumB, "CD 10");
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
        BrowseEntry a = state.findEntry(albumA, false);
        assertEquals(Arrays.asList(new File(albumA, "1 first.ogg"), new File(albumA, "02 second.mp3")), a.audioFiles);
        assertEquals(new File(albumA, "cover.jpg"), a.artFile);
        assertEquals(2, state.findEntry(new File(albumA, "1 first.ogg"), false).viewMode);
        assertEquals(4, new HashSet<>(state.audioFiles).size());
        assertEquals(4, state.audioFiles.size());
    }

    @Test
    public void explorerLoadsFolderOnceWithSortedChildren() throws Exception {
        AppState state = start("explorer");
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

        state.addToFavorites(first);
        assertTrue(state.isFavoriteEntry(first));
        assertEquals(Collections.singletonList(first.file), state.favoritesEntry.audioFiles);
        assertFalse(state.isFavoriteEntry(second));

        assertTrue(state.createPlaylist("Mix"));
        assertTrue(state.addToPlaylist("Mix", Collections.singletonList(second), false));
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
        assertEquals(cd9, state.getNextFolderEntry().file);

        // the shuffled order hands out every track before repeating one
        File t1 = a.nextTrack(state.currentEntry, state);
        File t2 = a.nextTrack(state.currentEntry, state);
        assertNotEquals(t1, t2);
        assertEquals(new HashSet<>(a.audioFiles), new HashSet<>(Arrays.asList(t1, t2)));
    }
}
