/*
 * Checks how MusicIntentReceiver handles a media play key when PlayerService is not running and no
 * AppState exists. By default it starts PlayerService with the toggle-playback action. With the
 * startPlayerRemotely preference set to false, it starts no service at all.
 */
package de.calbeto.musicfolderplayer.donatg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MusicIntentReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noServiceNoState() throws Exception {
        // Both the running flag and the singleton are static. They are reset before each test so
        // the receiver sees a stopped service and no state, even after other test classes.
        PlayerService.running = false;
        Field f = AppState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void pressPlay() {
        // An ACTION_DOWN play key event is handed straight to a new receiver's onReceive; no
        // broadcast is sent.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        new MusicIntentReceiver().onReceive(app, button);
    }

    @Test
    public void playKeyStartsThePlayerWithToggle() {
        pressPlay();
        // Robolectric records each started service. getNextStartedService returns null when none
        // was started, which the second test relies on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK", started.getAction());
    }

    @Test
    public void playKeyDoesNothingWhenRemoteStartIsOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startPlayerRemotely", false).commit();
        pressPlay();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
