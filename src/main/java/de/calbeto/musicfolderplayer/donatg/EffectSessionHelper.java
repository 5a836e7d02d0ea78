/*
 * Gives the audio session id that effects attach to, and prefers the MediaPlayer when both players
 * exist.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.media.MediaPlayer;

import speedpitch.SpeedPitchPlayer;

/**
 * The audio session of whichever player exists; -1 when there is none.
 */
public class EffectSessionHelper {

	public static int getAudioSessionId(MediaPlayer mediaPlayer, SpeedPitchPlayer altPlayer) {
		try {
			if (mediaPlayer != null) {
				return mediaPlayer.getAudioSessionId();
			}
			if (altPlayer != null) {
				return altPlayer.getAudioSessionId();
			}
		} catch (Exception e) {}
		// Reached when both players are null or a getter throws.
		return -1;
	}
}
