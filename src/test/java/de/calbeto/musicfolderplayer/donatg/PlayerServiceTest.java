/*
 * Exercises PlayerService directly, without an activity. Before each test, Music is set as the
 * audio root and a fresh state is created with three tracks in folder A and one in B. Every track
 * gets one minute of fake media info, and the service is created, started and bound through its
 * LocalBinder. Tests play a track and advance the main looper's clock to simulate playback time.
 * They check track order, end-of-folder handling, shuffle and undo history, resuming after the
 * player is released, media keys, audio focus and calls. They also check the PCM that the speed
 * and 432 Hz paths write to AudioTrack through fake extractors and decoders.
 */
package de.calbeto.musicfolderplayer.donatg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private AppState state;
    private PlayerService player;
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    /**
     * Three tracks in A and one in B, so the folder after A is B and next after a3 crosses
     * folders.
     */
    private final File a1 = new File(music, "A/1.mp3"), a2 = new File(music, "A/2.mp3"), a3 = new File(music, "A/3.mp3");
    private final File b1 = new File(music, "B/1.mp3");

    /** Storage with two folders of tracks; the service is started and bound as the app does. */
    @Before
    public void startAndBind() throws Exception {
        // Both players are static. They are reset so each test starts without a player left from
        // another test.
        PlayerService.mediaPlayer = null;
        PlayerService.altPlayer = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("audioRootFolder_0", music.getAbsolutePath()).commit();
        state = ScreensTestSupport.freshState("Music/A/1.mp3", "Music/A/2.mp3", "Music/A/3.mp3", "Music/B/1.mp3");
        for (File f : new File[] {a1, a2, a3, b1})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is created and started with start id 1, then bound. getService on the
        // returned LocalBinder is the object the tests drive.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        player = ((PlayerService.LocalBinder) service.onBind(new Intent())).getService();
        idle(1);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void play(File track) {
        // The folder is loaded first so findEntry returns the track's entry. The track then plays
        // from position 0, and one looper pass runs the posted start work.
        state.getOrLoadFolderEntry(track.getParentFile(), true);
        player.playTrack(state.findEntry(track, false), 0, false, true, false);
        idle(0);
    }

    private File playing() {
        return state.currentEntry.file;
    }

    @Test
    public void playsPausesAndShowsTheTitle() throws InterruptedException {
        play(a1);
        assertTrue(player.isPlaying());
        idle(5);
        player.togglePlayback();
        int position = player.getCurrentPosition();
        assertFalse(player.isPlaying());
        // Five idle seconds move the fake player to 5000 ms. After the pause, another five seconds
        // must leave the position unchanged.
        assertEquals(5000, position);
        idle(5);
        assertEquals(position, (int) player.getCurrentPosition());

        // the notification with the folder's artwork is built on a background thread
        for (int i = 0; i < 50 && shadowOf(player).getLastForegroundNotification() == null; i++)
            Thread.sleep(100);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        // The notification's RemoteViews are inflated to read the title; it must show the file
        // name 1.mp3.
        TextView title = notification.contentView.apply(RuntimeEnvironment.getApplication(), null)
                .findViewById(R.id.notification_title);
        assertEquals("1.mp3", title.getText().toString());
    }

    @Test
    public void nextPreviousAndOnToTheNextFolder() {
        play(a1);
        player.playNextTrack(false, true);
        assertEquals(a2, playing());
        player.playPreviousTrack(false);
        assertEquals(a1, playing());
        // With next_folder set, next after a3, A's last track, must go to b1.
        state.endOfFolderBehavior = "next_folder";
        play(a3);
        player.playNextTrack(false, true);
        assertEquals(b1, playing());
    }

    @Test
    public void endOfFolderPausePlaybackLoopsPaused() {
        state.endOfFolderBehavior = "pause_playback";
        play(a3);
        // 61 s passes the end of the 60 s track. With pause_playback, playback wraps to the
        // folder's first track and stays paused.
        idle(61);
        assertEquals(a1, playing());
        assertFalse(player.isPlaying());
    }

    @Test
    public void previousInShuffleReturnsToTheTrackPlayedBefore() {
        play(a2);
        // Shuffle is turned on after a2 starts. Previous must walk back through the shuffle
        // history: first to the track played before, then to a2.
        state.setShuffleMode(1);
        player.playNextTrack(false, true);
        File first = playing();
        player.playNextTrack(false, true);
        player.playPreviousTrack(false);
        assertEquals(first, playing());
        player.playPreviousTrack(false);
        assertEquals(a2, playing());
    }

    @Test
    public void previousSoonAfterASkipUndoesIt() {
        play(a1);
        idle(8);
        // An undo item is recorded at 8000 ms before skipping. An early previous must return to a1
        // at that exact position, not at its start.
        player.createUndoItem();
        player.playNextTrack(false, true);
        assertEquals(a2, playing());
        player.playPreviousTrack(false);
        idle(0);
        assertEquals(a1, playing());
        assertEquals(8000, (int) player.getCurrentPosition());
    }

    @Test
    public void resumeAfterIdleReleaseRewindsOnce() throws InterruptedException {
        // Paused at 10 000 ms, the player is then released by broadcast. Resuming must reopen a1
        // and rewind by 2000 ms once: 10 000 − 2000 = 8000.
        state.retraceTimeValue = 2000;
        play(a1);
        idle(10);
        player.togglePlayback();
        Thread.sleep(300); // the receiver ignores broadcasts for 250 ms (wall clock) after it starts
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.calbeto.musicfolderplayer.ACTION_RELEASE_MEDIA_PLAYER"));
        idle(0);
        player.togglePlayback();
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(8000, (int) player.getCurrentPosition());
    }

    @Test
    public void mediaButtonTogglesPlayback() throws InterruptedException {
        play(a1);
        Thread.sleep(300);
        // An ACTION_UP play/pause key is delivered straight to the receiver. It must pause the
        // track that is playing.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new MusicIntentReceiver().onReceive(RuntimeEnvironment.getApplication(), button);
        idle(0);
        assertFalse(player.isPlaying());
    }

    @Test
    public void atSpeed15TheSpeedPitchPlayerPlaysTheFileFaster() throws InterruptedException {
        // 2 s of 16-bit stereo PCM at 44100 Hz in 2.mp3; the decoder passes it through
        byte[] pcm = new byte[2 * 44100 * 4];
        // Loops over 16-bit samples and sets only each sample's high byte. i / 2 is the frame
        // index, so both channels of a frame carry the same value: samples 0 and 1 use frame 0,
        // samples 2 and 3 use frame 1.
        for (int i = 0; i < pcm.length / 2; i++)
            pcm[2 * i + 1] = (byte) (40 * Math.sin(i / 2 * 2 * Math.PI * 440 / 44100));
        MediaFormat format = MediaFormat.createAudioFormat("audio/x-test", 44100, 2);
        // 2 000 000 µs is the 2 s of PCM above.
        format.setLong(MediaFormat.KEY_DURATION, 2000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a2.getAbsolutePath()), format, pcm);
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        AtomicInteger played = new AtomicInteger();
        // Adds up the bytes written to every AudioTrack during the test.
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> played.addAndGet(data.length));

        play(a2);
        state.setAdvancedEffectsEnabled(true);
        state.setPlaybackSpeed(1.5f);
        // restartPlayback is called so the effects and speed set above take effect on the current
        // track.
        player.restartPlayback(true);
        assertTrue(PlayerService.altPlayer != null && player.isPlaying());
        for (int i = 0; i < 100 && player.isPlaying(); i++)
            Thread.sleep(100);
        // At 1.5× the 352 800 input bytes should come out as about 352 800 / 1.5 = 235 200 bytes.
        // The allowed difference is 2 %, which is 7056 bytes.
        assertEquals(pcm.length / 1.5, played.get(), pcm.length * 0.02);
        Thread.sleep(300); // the player thread posts the completion after it stops playing
        idle(0);
        // After the alt player finishes 2.mp3, playback must move on to a3.
        assertEquals(a3, playing());
    }

    @Test
    public void aCallLongAfterAFocusPauseDoesNotResumeAfterIt() throws InterruptedException {
        state.resumeAfterCall = true;
        play(a1);
        // A transient focus loss pauses playback. The call state change comes more than a second
        // later, so with resumeAfterCall set it must not restart playback.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Thread.sleep(1100); // the focus loss time is wall clock
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertFalse(player.isPlaying());
    }

    /** Stereo PCM with a tone on the left channel only, which the decoder passes through; counts the non-silent samples played per channel. */
    private AtomicIntegerArray leftOnlyTone(File track, int seconds) {
        // One frame is 4 bytes: left sample, then right sample. seconds × 44 100 frames gives
        // seconds of audio.
        byte[] pcm = new byte[seconds * 44100 * 4];
        // One iteration per frame: byte 4i + 1 is the high byte of the left sample, and bytes 4i +
        // 2 and 4i + 3, the right sample, stay zero.
        for (int i = 0; i < pcm.length / 4; i++)
            pcm[4 * i + 1] = (byte) (40 * Math.sin(i * 2 * Math.PI * 440 / 44100));
        MediaFormat format = MediaFormat.createAudioFormat("audio/x-test", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getAbsolutePath()), format, pcm);
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        AtomicIntegerArray nonSilent = new AtomicIntegerArray(2);
        ShadowAudioTrack.addAudioDataListener((t, data, audioFormat) -> {
            // Walks the written data in 2-byte samples. i / 2 % 2 is the channel, 0 for left and 1
            // for right, provided each buffer starts on a frame boundary.
            for (int i = 0; i + 1 < data.length; i += 2)
                if (data[i] != 0 || data[i + 1] != 0) nonSilent.incrementAndGet(i / 2 % 2);
        });
        return nonSilent;
    }

    @Test
    public void in432HzModeTheRightChannelGetsNothingOfTheLeft() throws InterruptedException {
        AtomicIntegerArray nonSilent = leftOnlyTone(a2, 1);
        play(a2);
        state.set432HzEnabled(true);
        player.restartPlayback(true);
        for (int i = 0; i < 100 && player.isPlaying(); i++)
            Thread.sleep(100);
        assertTrue(nonSilent.get(0) > 0);
        // The right channel must stay fully silent. Any left signal mixed into it by the 432 Hz
        // path would add to this count.
        assertEquals(0, nonSilent.get(1));
    }

    @Test
    public void resumeAfterIdleReleaseKeepsTheTrackWithAStaleNextTrack() throws InterruptedException {
        // A 20 s tone keeps a1 playing through the restart and release below.
        leftOnlyTone(a1, 20);
        state.gaplessPlayback = true;
        play(a1);
        // Waits up to 5 s for gapless playback to pick a next track before the player is switched.
        for (int i = 0; i < 50 && state.nextTrack == null; i++)
            Thread.sleep(100);
        // Turning on advanced effects and restarting moves a1 to the alt player while nextTrack is
        // still set from before.
        state.setAdvancedEffectsEnabled(true);
        player.restartPlayback(true);
        player.togglePlayback();
        Thread.sleep(300); // the receiver ignores broadcasts for 250 ms (wall clock) after it starts
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.calbeto.musicfolderplayer.ACTION_RELEASE_MEDIA_PLAYER"));
        idle(0);
        player.togglePlayback();
        // After release and resume, the current track must still be a1 and not the prepared next
        // track.
        assertEquals(a1, playing());
    }
}
