/*
 * Per-playback options; a new instance is unmuted, not looping, and has speed and pitch factors of
 * 1.
 */
package de.calbeto.musicfolderplayer.donatg;

public class PlaybackSettings {
	public boolean muted;
	public boolean looping;
	public float speedFactor;
	public float pitchFactor;
	
	public PlaybackSettings() {
		muted = false;
		looping = false;
		speedFactor = 1f;
		pitchFactor = 1f;
	}
}
