/*
 * Handles audio-becoming-noisy and media-button broadcasts. Noisy events are always re-sent as a
 * forwarded broadcast, while media-button key events are re-sent only while PlayerService.running
 * is true. When the service is not running, a play, play/pause or headset-hook key, or a pause key
 * before any AppState instance exists, starts PlayerService with the toggle-playback action if the
 * start-player-remotely setting allows it. Any exception during handling is ignored.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "MFP.MusicIntentReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A broadcast with a null intent, action or context is ignored.
		if (intent == null || intent.getAction() == null || ctx == null)
			return;

		try {
			if (intent.getAction().equals(
					android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			    // forward broadcast to the player service
				Intent forwardedIntent = new Intent("de.calbeto.musicfolderplayer.ACTION_FORWARDED_AUDIO_BECOMING_NOISY");
				ctx.sendBroadcast(forwardedIntent);
			} else if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BUTTON)) {
				// Broadcasts that lack a KeyEvent extra, or carry a null one, are dropped.
				if(!intent.hasExtra(android.content.Intent.EXTRA_KEY_EVENT))
					return;
				KeyEvent event = (KeyEvent) intent.getExtras().get(android.content.Intent.EXTRA_KEY_EVENT);
				if(event==null)
					return;
			    if(PlayerService.running){
                    // forward broadcast to the player service
                    final Intent forwardedIntent = new Intent("de.calbeto.musicfolderplayer.ACTION_FORWARDED_MEDIA_BUTTON");
                    forwardedIntent.putExtra(android.content.Intent.EXTRA_KEY_EVENT, event);
                    ctx.sendBroadcast(forwardedIntent);
                } else {
                    // A pause key counts as play/pause only when no AppState instance exists, so
                    // it can then start playback the same way the play keys do.
                    int keyCode = event.getKeyCode();
                    // convert pause to play/pause when no app state instance exists
                    if(!AppState.isInstanceCreated() && keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
                        keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    // check for play/pause event
                    if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    {
                        // check that the app setting for start the player via the media buttons is true
                        boolean startRemotely = false;
                        // The setting comes from the live AppState if one exists; otherwise it is
                        // read from the default shared preferences under "startPlayerRemotely" and
                        // is true when that key is absent.
                        if(AppState.isInstanceCreated()) {
                            startRemotely = AppState.getExistingInstance().startPlayerRemotely;
                        } else {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                            startRemotely = preferences.getBoolean("startPlayerRemotely", true);
                        }
                        if(startRemotely){
                            ComponentName serviceName = new ComponentName(ctx,
                                    PlayerService.class);
                            // start the player service with the toggle playback action
                            Intent play = new Intent(ctx, PlayerService.class)
                                    .setAction("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK")
                                    .setComponent(serviceName);
                            // From Android 8.0 (API 26), a service started from the background
                            // must be started with startForegroundService; older releases use
                            // startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                ctx.startForegroundService(play);
                            }
                            else
                            {
                                ctx.startService(play);
                            }
                        }
                    }
                }
				
			}
		} catch (Exception e) { /* ignore */ }
	}
}
