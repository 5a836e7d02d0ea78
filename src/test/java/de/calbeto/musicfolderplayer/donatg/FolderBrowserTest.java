/*
 * Robolectric tests that drive FolderBrowser end to end on a small fake storage. start resets
 * static state, lays out four tracks in two roots, registers their durations with
 * ShadowMediaPlayer and binds PlayerService after the activity's onCreate. titles reads the list
 * rows after a forced layout, or taps one of them. Each test then follows one user path: the
 * permission screen, folder navigation and sorting, flat view, playback controls, notification
 * buttons and a VIEW intent.
 */
package de.calbeto.musicfolderplayer.donatg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Index 1, the write permission, is what the permission screen is expected to request.
     */
    private static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A first start over Alpha (2 tracks, Deep/) and Beta (1 track). */
    private FolderBrowser start(Intent intent, boolean grant) throws Exception {
        PlayerService.mediaPlayer = null; // players of an earlier test
        PlayerService.altPlayer = null;
        String[] tracks = {"Alpha/01 One.mp3", "Alpha/02 Two.mp3", "Beta/Beat.mp3", "Alpha/Deep/Deep.mp3"};
        ScreensTestSupport.freshState(tracks);
        field(AppState.class, "instance").set(null, null); // the app makes its own, as on a first start
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("appVersionCode").commit(); // no version saved yet
        AppState.mediaScanEnabled = true;
        for (String p : tracks)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(storage, p).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Without the grant the app shows its permission screen, which
        // permissionScreenThenMainScreen relies on.
        if (grant) shadowOf(app).grantPermissions(PERMS);
        // what bindService reaches on a device: the service, created after the activity's onCreate
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class);
        Set<Object> done = new HashSet<>();
        // Binding to PlayerService hands back this LocalBinder of a service not yet created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().new LocalBinder());
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (o, m, a) -> {
                    // The proxy answers every lifecycle callback with null and acts only on
                    // onActivityPostCreated. done.add(m) is true just the first time, so the
                    // service is created and bound once, and only after the app has made its
                    // AppState.
                    if (m.getName().equals("onActivityPostCreated") && AppState.getExistingInstance() != null && done.add(m))
                        service.create().bind();
                    return null;
                }));
        // setup runs create, start, postCreate, resume and visible, so the proxy fires during this
        // call.
        return Robolectric.buildActivity(FolderBrowser.class, intent).setup().get();
    }

    private static void idle() throws Exception {
        // Each round advances looper time by 100 ms and also sleeps 50 ms of real time, so both
        // main-thread tasks and background threads such as scans move on; ten rounds add 1 s of
        // playback clock.
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
    }

    /** The row titles as laid out on a 480x800 screen, or a tap on the row titled tap. */
    private static String titles(FolderBrowser fb, String... tap) throws Exception {
        idle();
        View root = fb.getWindow().getDecorView();
        // ORing a size with EXACTLY builds the same value as makeMeasureSpec, since these sizes
        // stay below the mode bits.
        root.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        root.layout(0, 0, 480, 800);
        RecyclerView list = fb.findViewById(R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = "" + ((TextView) list.getChildAt(i).findViewById(R.id.row_line_1)).getText();
            // Only children attached after layout are seen, so a row must fall within the 800 px
            // height to be tapped.
            if (tap.length > 0 && tap[0].equals(title)) { list.getChildAt(i).performClick(); idle(); return title; }
            s.append(title).append('|');
        }
        // Reaching this line with a tap name means no row matched, which fails the test.
        assertEquals(0, tap.length);
        return s.toString();
    }

    @Test
    public void permissionScreenThenMainScreen() throws Exception {
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), false);
        fb.findViewById(R.id.storage_access_request_button).performClick();
        assertEquals(PERMS[1], shadowOf(fb).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(PERMS);
        // The grant is made before the callback so the app's own permission check passes; the
        // results array claims both permissions granted, as 0 is PERMISSION_GRANTED.
        fb.onRequestPermissionsResult(5, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, 0});
        assertTrue(fb.isFinishing());
        // Robolectric records started activities without launching them, so the next one is built
        // by hand.
        FolderBrowser main = Robolectric.buildActivity(FolderBrowser.class, shadowOf(fb).getNextStartedActivity()).setup().get();
        assertTrue(main.findViewById(R.id.toolbar).isShown() && main.findViewById(R.id.viewpager).isShown());
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(main));
    }

    @Test
    public void folderListOpenSortAndBack() throws Exception {
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), true);
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(fb));
        titles(fb, "Alpha");
        assertEquals("Back|Deep|01 One.mp3|02 Two.mp3|", titles(fb));
        shadowOf(fb).clickMenuItem(R.id.action_sorting);
        Dialog d = ShadowDialog.getLatestDialog();
        ((CompoundButton) d.findViewById(R.id.sort_dialog_reverse_file_sorting)).setChecked(true);
        d.findViewById(R.id.sort_dialog_ok_button).performClick();
        // Reverse sorting flips only the tracks; the Deep subfolder stays above them.
        assertEquals("Back|Deep|02 Two.mp3|01 One.mp3|", titles(fb));
        // The back key leaves the folder, just as tapping the Back row does below.
        fb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(fb));
        titles(fb, "Beta");
        titles(fb, "Back"); // the row that goes up
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(fb));
    }

    @Test
    public void flatViewListsEveryAudioFolder() throws Exception {
        // Set before start so the app reads flat mode on its first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("viewMode2", "flat").commit();
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), true);
        AppState st = AppState.getExistingInstance();
        // Waits up to 30 idle rounds for the background scan to fill allFolderEntry with at least
        // five entries.
        for (int i = 0; i < 30 && (st.allFolderEntry == null || st.allFolderEntry.playlists.size() < 5); i++) idle();
        assertTrue(st.allFolderEntry.playlists.contains(new File(storage, "Alpha/Deep"))); // nested folder, listed flat
        titles(fb, "Beta");
        assertEquals("Back|Beat.mp3|", titles(fb));
    }

    @Test
    public void flatViewWithGroupedRootsListsTheFoldersUnderARoot() throws Exception {
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), true);
        ((Thread) field(AppState.class, "scanThread").get(AppState.getExistingInstance())).join(); // the first start's root scan ends
        idle();
        shadowOf(fb).clickMenuItem(R.id.action_preferences); // Folder view: flat, as its list dialog sets it
        ShadowActivity.IntentForResult request = shadowOf(fb).getNextStartedActivityForResult();
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
        android.preference.ListPreference folderView = (android.preference.ListPreference) prefs.findPreference("viewMode2");
        // The change listener is called as the list dialog would, and the value is stored only if
        // the listener accepts it.
        if (folderView.getOnPreferenceChangeListener().onPreferenceChange(folderView, "flat")) folderView.setValue("flat");
        prefs.finish();
        // Delivering the result runs FolderBrowser's onActivityResult, as a real return from
        // preferences would.
        shadowOf(fb).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        for (int i = 0; i < 5; i++) idle();
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(fb));
        titles(fb, "Alpha");
        // In this mode, the Alpha root lists both itself and its nested Deep folder as rows.
        assertEquals("Back|Alpha|Deep|", titles(fb));
        titles(fb, "Deep");
        assertEquals("Back|Deep.mp3|", titles(fb));
        fb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Back|Alpha|Deep|", titles(fb));
        titles(fb, "Back");
        assertEquals("Favorites|Playlists|Alpha|Beta|", titles(fb));
    }

    @Test
    public void tapTrackPlaysAndControlsChangeIt() throws Exception {
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), true);
        titles(fb, "Alpha");
        titles(fb, "01 One.mp3");
        AppState s = AppState.getExistingInstance();
        PlayerService p = player(fb);
        assertTrue(p.isPlaying() && s.currentEntry.file.getName().equals("01 One.mp3"));
        // 20 s of looper time plus the idle rounds' 1 s puts playback at 0:21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();
        assertEquals("0:21 1:00", text(fb, R.id.current_time) + " " + text(fb, R.id.total_time));
        // steps holds the expected change in seconds, and each click also idles 1 s. So 5% of 60 s
        // back (-3 s) shows as -2, 5 s back as -4, 5 s on as +6 and 5% on as +4.
        int[] buttons = {R.id.seek_button_1, R.id.seek_button_2, R.id.seek_button_3, R.id.seek_button_4}, steps = {-2, -4, 6, 4};
        for (int b = 0; b < 4; b++) { // 5% and 5 s back, 5 s and 5% on, with 1 s idling
            int before = p.getCurrentPosition();
            click(fb, buttons[b]);
            assertEquals(before + steps[b] * 1000, p.getCurrentPosition(), 100);
        }
        shadowOf(fb).clickMenuItem(R.id.action_show_seek_buttons);
        shadowOf(fb).clickMenuItem(R.id.action_show_slider);
        assertEquals(View.VISIBLE, fb.findViewById(R.id.seekbuttons_panel).getVisibility());
        assertEquals(View.GONE, fb.findViewById(R.id.seekbar_panel).getVisibility());
        SeekBar slider = fb.findViewById(R.id.music_seekbar); // dragged to 0:40
        // The listener is called around setProgress as a finger drag would, so the app sees a user
        // seek.
        shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
        slider.setProgress(40000);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();
        // The expected 41000 is the 40000 set plus the 1 s of idle time.
        assertEquals(41000, p.getCurrentPosition(), 100);
        click(fb, R.id.play_button);
        assertFalse(p.isPlaying());
        click(fb, R.id.play_button);
        assertTrue(p.isPlaying());
        click(fb, R.id.next_button);
        assertEquals("02 Two.mp3", s.currentEntry.file.getName());
        click(fb, R.id.prev_button);
        assertEquals("01 One.mp3", s.currentEntry.file.getName());
        View next = fb.findViewById(R.id.next_button); // a press that the pager takes over, then a tap
        // The cancel models the pager taking over the press; only the second down and up pair
        // should count as a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            next.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        idle();
        // Starting from 01 One.mp3 after prev, exactly one tap lands on 02, so the cancelled press
        // moved nothing.
        assertEquals("02 Two.mp3", s.currentEntry.file.getName());
    }

    /** Presses a button of the playback notification; its PendingIntent's service start reaches the service, as the system sends it. */
    private static void notificationButton(PlayerService p, int id) throws Exception {
        // Waits up to 5 s for the service to post its foreground notification.
        for (int i = 0; i < 50 && shadowOf(p).getLastForegroundNotification() == null; i++) Thread.sleep(100);
        // Clearing first makes getNextStartedService return the intent from this click.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Inflating the notification's RemoteViews and clicking the button fires its
        // PendingIntent, which Robolectric records as a started service.
        shadowOf(p).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(id).performClick();
        // The recorded intent is delivered to the service by hand, with start id 1.
        p.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        idle();
    }

    @Test
    public void notificationButtonsChangePlaybackOnceStartupIsComplete() throws Exception {
        FolderBrowser fb = start(new Intent(Intent.ACTION_MAIN), true);
        titles(fb, "Alpha");
        titles(fb, "01 One.mp3");
        PlayerService p = player(fb);
        notificationButton(p, R.id.notification_play_pause);
        assertFalse(p.isPlaying());
        // The next button also resumes playback after the pause.
        notificationButton(p, R.id.notification_next);
        assertTrue(p.isPlaying() && AppState.getExistingInstance().currentEntry.file.getName().equals("02 Two.mp3"));
    }

    @Test
    public void viewIntentOpensTheFile() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(storage, "Beta/Beat.mp3")), "audio/mpeg");
        // Checks that the manifest routes an audio VIEW intent to FolderBrowser before the test
        // launches it directly.
        assertEquals(FolderBrowser.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        FolderBrowser fb = start(view, true);
        // The app opens the file's folder and plays the file.
        assertEquals("Back|Beat.mp3|", titles(fb));
        assertTrue(player(fb).isPlaying() && AppState.getExistingInstance().currentEntry.file.getName().equals("Beat.mp3"));
    }

    private static void click(FolderBrowser fb, int id) throws Exception { fb.findViewById(id).performClick(); idle(); }

    private static String text(FolderBrowser fb, int id) { return "" + ((TextView) fb.findViewById(id)).getText(); }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, and setAccessible lets the
        // tests read and write private ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static PlayerService player(FolderBrowser fb) throws Exception { return (PlayerService) field(FolderBrowser.class, "playerService").get(fb); }
}
