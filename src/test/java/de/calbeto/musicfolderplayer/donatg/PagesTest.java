/*
 * Drives the FolderBrowser activity's screens against a bound PlayerService under Robolectric.
 * Before each test, a tagged mp3 with a lyrics file and a second empty track are placed in
 * Music/Album. Fake media info, a fake media store and a fake device equalizer are installed. The
 * activity is then launched, the service is read from its private playerService field, and the
 * first track starts playing. Tests click views and dispatch touches, idle the main looper so
 * posted work runs, and check shown text, equalizer levels, stored preferences, speed and balance.
 */
package de.calbeto.musicfolderplayer.donatg;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.media.*;
import android.media.audiofx.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;
import org.jaudiotagger.audio.*;
import org.jaudiotagger.tag.FieldKey;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.DeviceEq.class)
public class PagesTest {
    /**
     * Centre frequencies in Hz of the five fake bands. DeviceEq reports them, and the preset
     * scaling test passes them to EqualizerPresets.
     */
    static final int[] FREQS = {60, 230, 910, 3600, 14000};
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Music/Album");
    private final File song = new File(dir, "song.mp3"), next = new File(dir, "zz.mp3");
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private AppState state;
    private FolderBrowser fb;
    private PlayerService ps;

    /** A device's equalizer: FREQS Hz, -1500..1500 mB. */
    @Implements(Equalizer.class)
    public static class DeviceEq extends ShadowEqualizer {
        /**
         * Reads the query id from the first int of the parameter buffer. Calling
         * p.order(nativeOrder()) also switches that buffer to native order before its ints are
         * read. Id 1 gets the level range −1500..1500 as two shorts. Id 3 gets the frequency of
         * the band whose index is the second int, times 1000, since Equalizer reports milliHertz.
         * Any other id falls back to ShadowEqualizer.
         */
        @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            ByteBuffer b = ByteBuffer.allocate(4).order(p.order(ByteOrder.nativeOrder()).order());
            int id = p.getInt(0);
            if (id == 1) return Optional.of(b.putShort(0, (short) -1500).putShort(2, (short) 1500));
            return id == 3 ? Optional.of(b.putInt(0, FREQS[p.getInt(4)] * 1000)) : super.getDefaultParameter(p);
        }
    }

    /** The device's media store (from the tags). */
    public static class Media extends ContentProvider {
        /**
         * Answers every query with one row. Its first column is the first selection argument with
         * % replaced by song.mp3; the rest are the fixed tag values and a 60000 duration matching
         * the one-minute fake media info. The values are placed by position, so they assume the
         * projection's column order. The method expects non-null selection args.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {a[0].replace("%", "song.mp3"), "Song", "Album", "Artist", 60000, 1, 1});
            return c;
        }
        /**
         * The other provider methods do nothing; only query is used by the tests.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A tagged mp3, a .lrc, a 2nd track; the app starts and plays. */
    @Before
    public void startAndPlay() throws Exception {
        // Both players are static fields. They are cleared so no player from an earlier test
        // carries over.
        PlayerService.mediaPlayer = null;
        PlayerService.altPlayer = null;
        dir.mkdirs();
        // A real mp3 is copied in so the tag library can read and rewrite it. The Jazz genre added
        // here is what the playing-now page must show.
        Files.copy(new File("/usr/lib/google-cloud-sdk/platform/gsutil/gslib/tests/test_data/test.mp3").toPath(), song.toPath());
        AudioFile audio = AudioFileIO.read(song);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.GENRE, "Jazz");
        audio.commit();
        // Two timed lines placed beside the track as its lyrics file.
        Files.write(new File(dir, "song.lrc").toPath(), "[00:01.00]Line 1\n[00:02.00]Line 2\n".getBytes());
        // zz.mp3 sorts after song.mp3, which makes it the track the car page's next button moves
        // to.
        next.createNewFile();
        for (File f : new File[] {song, next})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.setupContentProvider(Media.class, "media");
        state = ScreensTestSupport.freshState();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The service is created and its binder registered, so the activity's bindService connects
        // to this instance.
        IBinder b = Robolectric.buildService(PlayerService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), b);
        fb = Robolectric.buildActivity(FolderBrowser.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle(1);
        ps = (PlayerService) field(fb, "playerService");
        state.getOrLoadFolderEntry(dir, true);
        ps.playTrack(state.findEntry(song, false), 0, false, true, false);
        // Alternates looper idling with 50 ms sleeps for about 1 s. This lets results posted from
        // the tag-loading thread run on the main looper.
        for (int i = 0; i < 20; i++) { idle(0); Thread.sleep(50); } // tags load on a thread
    }

    /**
     * Advances the main looper's clock by s seconds, running every task posted or due within that
     * span.
     */
    private void idle(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }

    private void click(int id) { fb.findViewById(id).performClick(); }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void tapEnd(View slider) {
        // A down then an up at the slider's right edge (x = width, y = 5) moves the slider to its
        // maximum.
        for (int a : new int[] {ACTION_DOWN, ACTION_UP}) slider.dispatchTouchEvent(obtain(0, 0, a, slider.getWidth(), 5, 0));
    }

    @Test
    public void playingNowShowsTheTagsAndLyrics() {
        String shown = "";
        for (int id : new int[] {R.id.playing_now_title, R.id.playing_now_artist, R.id.playing_now_album, R.id.playing_now_genre, R.id.playing_now_lyrics})
            shown += ((TextView) fb.findViewById(id)).getText() + "|";
        // The five views' text is joined with "|". The lyrics show both lines without their
        // timestamps, each ending in a newline.
        assertEquals("Song|Artist|Album|Jazz|Line 1\nLine 2\n|", shown);
    }

    @Test
    public void equalizerAppliesPresetsBandsAndEffects() throws Exception {
        click(R.id.eq_button);
        idle(1);
        click(R.id.eq_enabled_checkbox);
        // Preset rows are looked up by view id. With the fake ±1500 range, Bass Booster sets the
        // five bands to 750, 526, 59, 0 and 0.
        fb.findViewById(R.id.eq_preset_table).findViewById(7).performClick(); // Bass Booster
        Equalizer eq = (Equalizer) field(field(ps, "equalizer"), "equalizer");
        for (short b = 0; b < 5; b++) assertEquals(new short[] {750, 526, 59, 0, 0}[b], eq.getBandLevel(b));
        assertTrue(eq.getEnabled());

        fb.findViewById(R.id.eq_preset_table).findViewById(1).performClick(); // Custom 1
        // The second child of the panel's second child is tapped at its end. Band 0 must reach the
        // 1500 maximum, and Custom 1 must store that level under eqCustomPreset1_0.
        tapEnd(((ViewGroup) ((ViewGroup) fb.findViewById(R.id.equalizer_panel)).getChildAt(1)).getChildAt(1));
        assertEquals(1500, eq.getBandLevel((short) 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1500, prefs.getInt("eqCustomPreset1_0", 0));

        // The virtualizer slider tapped at its end must store 1000.
        tapEnd(fb.findViewById(R.id.virtualizer_slider));
        assertEquals(1000, prefs.getInt("virtualizerValue", 0));

        fb.findViewById(R.id.eq_button).performLongClick(); // the preset popup: item 0 is "off", then the presets
        // In the popup, item 0 is "off", so child 7 is again Bass Booster. Band 0 returns to 750.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        items.getChildAt(7).performClick();
        assertEquals(750, eq.getBandLevel((short) 0));
    }

    @Test
    public void speed15PlaysThroughTheAltPlayer() throws Exception {
        // 352 800 bytes are 2 s of 16-bit stereo at 44 100 Hz (44 100 × 4 × 2). The decoder copies
        // its input unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), MediaFormat.createAudioFormat("audio/x", 44100, 2), new byte[352800]);
        ShadowMediaCodec.addDecoder("audio/x", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // Five steps of 0.1 reach the asserted 1.5. Turning on advanced effects then moves
        // playback to the alt player.
        for (int i = 0; i < 5; i++) click(R.id.speed_label_right);
        click(R.id.advanced_effects_checkbox);
        assertTrue(PlayerService.altPlayer.isPlaying());
        assertEquals(1.5f, (float) field(PlayerService.altPlayer, "speed"), 0.01f);
        // altPlayer is static, so it is released at the end of the test.
        PlayerService.altPlayer.release();
    }

    @Test
    public void carPageShowsTheTitleAndSkipsAndSeeks() throws Exception {
        click(R.id.car_mode_button);
        idle(5);
        // The first child of the title roller shows the 60 s duration and the tag title.
        assertEquals("(1:00) - Song", ((TextView) ((ViewGroup) fb.findViewById(R.id.car_mode_title_text_roller)).getChildAt(0)).getText() + "");
        int at = ps.getCurrentPosition();
        // Going back 5 % of a 60 000 ms track means 3000 ms, checked within ±100 ms.
        click(R.id.car_mode_seek_button_1); // back 5 %
        idle(0);
        assertEquals(at - 3000, ps.getCurrentPosition(), 100);
        click(R.id.car_mode_next_button);
        idle(0);
        assertEquals(next, state.currentEntry.file);
    }

    @Test
    public void twoFingerGestureSetsAndShowsTheBalance() throws Exception {
        state.allowBalanceGesture = true;
        PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
        pc[1].y = 300;
        // ACTION_POINTER_DOWN with pointer index 1 in bits 8 and up, then a move. Both pointers
        // are moved to a quarter of the display width, with the second pointer starting 300 px
        // lower.
        for (int action : new int[] {ACTION_POINTER_DOWN | (1 << 8), ACTION_MOVE}) {
            fb.dispatchTouchEvent(obtain(0, 0, action, 2, new int[] {0, 1}, pc, 0, 1, 1, 0, 0, 0, 0));
            Thread.sleep(50);
            pc[0].x = pc[1].x = (Integer) field(fb, "displayWidth") / 4;
        }
        TextView overlay = (TextView) field(fb, "balanceOverlay");
        // Balance, overlay text and visibility are checked in one string, so a failure shows all
        // three values.
        assertEquals("50 50 true", state.balance + " " + overlay.getText() + " " + overlay.isShown());
    }

    @Test
    public void presetLevelsScaleToASmallerRange() {
        // With a ±500 range the Bass Booster levels come out at half of the ±1500 values: 375
        // against 750, 263 against 526, 29 against 59.
        assertArrayEquals(new short[] {375, 263, 29, 0, 0}, EqualizerPresets.getEqualizerPresets(app, FREQS,
                (short) -500, (short) 500, new short[5], null, null, null, null).get(6).gains);
    }

    @Test
    public void speedStepsStopAtTheLimits() {
        // From 2.0 a right click must not go higher, so the left click gives 1.9. From 0.35 a left
        // click must not go lower, so the right click gives 0.45. Both limits use steps of 0.1.
        state.setPlaybackSpeed(2.0f);
        click(R.id.speed_label_right);
        click(R.id.speed_label_left);
        assertEquals(1.9f, state.getPlaybackSpeed(), 0.001f);
        state.setPlaybackSpeed(0.35f);
        click(R.id.speed_label_left);
        click(R.id.speed_label_right);
        assertEquals(0.45f, state.getPlaybackSpeed(), 0.001f);
    }
}
