/*
 * Checks the four home-screen widgets under Robolectric's AppWidgetManager shadow. Before each
 * test the AppState singleton is reset, and a last-played track is written to shared preferences:
 * an empty song.mp3 with a title and an artist. update creates a widget of the given provider and
 * layout, sends it the update broadcast through onReceive and returns the view Robolectric
 * rendered. Tests read texts and visibility from that view and click its buttons to inspect the
 * started service. One test builds an AppState with a current entry, so the entry's tags replace
 * the saved ones.
 */
package de.calbeto.musicfolderplayer.donatg.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.calbeto.musicfolderplayer.donatg.PlayerService;
import de.calbeto.musicfolderplayer.donatg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

/** No AppState exists, so each widget shows the last played track saved in "last_played_song_info". */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void lastPlayedTrack() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Nulls the private static instance field by reflection, the same reset freshState does.
		java.lang.reflect.Field instance = de.calbeto.musicfolderplayer.donatg.AppState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// A real file is made at the saved path; widget4 expects its name and folder when the tags
		// are missing.
		File song = new File(app.getFilesDir(), "song.mp3");
		song.createNewFile();
		// commit writes synchronously, so the values are in place before any widget updates.
		app.getSharedPreferences("last_played_song_info", 0).edit().putString("last_played_track_file", song.getPath())
				.putString("last_played_track_title", "Blue Train").putString("last_played_track_artist", "Coltrane").commit();
	}

	/** Creates the widget and then updates it the way the launcher does, through onReceive. */
	private View update(Class<? extends AppWidgetProvider> kind, int layout) {
		// createWidget binds a new id to the provider and inflates the given layout for it.
		int id = widgets.createWidget(kind, layout);
		// Only this id is listed in EXTRA_APPWIDGET_IDS, so only this widget is drawn.
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		return widgets.getViewFor(id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widget1ShowsTrackAndPlayButtonTogglesPlayback() {
		View v = update(Widget1.class, R.layout.widget_1);
		assertEquals("Blue Train", text(v, R.id.title));
		assertEquals("Coltrane", text(v, R.id.artist));
		// The click fires the button's pending intent, which must start PlayerService with the
		// toggle action.
		v.findViewById(R.id.widget_play_button).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		assertEquals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK", started.getAction());
	}

	@Test
	public void withATrackPlayingTheWidgetShowsItsTags() throws Exception {
		de.calbeto.musicfolderplayer.donatg.AppState state = de.calbeto.musicfolderplayer.donatg.ScreensTestSupport.freshState("Jazz/naima.mp3");
		// A BrowseEntry for the file is made current and tagged, and playbackState is set to 2;
		// the widget must then show the entry's title and artist, not the saved ones.
		state.currentEntry = new de.calbeto.musicfolderplayer.donatg.BrowseEntry(
				new File(android.os.Environment.getExternalStorageDirectory(), "Jazz/naima.mp3"), 2, null, false);
		state.currentEntry.setTrackInfo(1, "Coltrane", "Giant Steps", "Naima", 260000);
		state.playbackState = 2;
		View v = update(Widget1.class, R.layout.widget_1);
		assertEquals("Naima", text(v, R.id.title));
		assertEquals("Coltrane", text(v, R.id.artist));
	}

	@Test
	public void widget2ShowsSeekButtonDefaults() {
		View v = update(Widget2.class, R.layout.widget_2);
		// Defaults: the first button shows 5% and only its backward side, while the third shows 5s
		// forward.
		assertEquals("5%", text(v, R.id.widget_seek_button_1_backward));
		assertEquals(View.GONE, v.findViewById(R.id.widget_seek_button_1_forward).getVisibility());
		assertEquals("5s", text(v, R.id.widget_seek_button_3_forward));
		assertEquals(View.VISIBLE, v.findViewById(R.id.widget_seek_button_3_forward).getVisibility());
	}

	@Test
	public void widget3ShowsTrack() {
		View v = update(Widget3.class, R.layout.widget_3);
		assertEquals("Blue Train", text(v, R.id.title));
	}

	@Test
	public void widget4FallsBackToFileNameAndFolder() {
		// With title and artist removed, the widget shows the file name as title and its folder
		// path as artist.
		app.getSharedPreferences("last_played_song_info", 0).edit().remove("last_played_track_title").remove("last_played_track_artist").commit();
		View v = update(Widget4.class, R.layout.widget_4);
		assertEquals("song.mp3", text(v, R.id.title));
		assertEquals(app.getFilesDir().getPath(), text(v, R.id.artist));
	}

	@Test
	public void updateWidgetBroadcastRedrawsEveryWidgetOfItsKind() {
		View v = update(Widget1.class, R.layout.widget_1);
		// Only the saved title changes; the same view is checked again after the broadcast.
		app.getSharedPreferences("last_played_song_info", 0).edit().putString("last_played_track_title", "Giant Steps").commit();
		// The UPDATE_WIDGET action with WIDGET_TASK 0 must redraw existing Widget1 instances from
		// the current saved values. Robolectric applies the new RemoteViews to the same view, so v
		// shows the change.
		new Widget1().onReceive(app, new Intent(app, Widget1.class).setAction("de.calbeto.musicfolderplayer.donatg.UPDATE_WIDGET").putExtra("WIDGET_TASK", 0));
		assertEquals("Giant Steps", text(v, R.id.title));
	}
}
