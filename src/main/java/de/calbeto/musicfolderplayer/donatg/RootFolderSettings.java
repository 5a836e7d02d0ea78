/*
 * Mutable per-root playback options. The defaults mean no extra effects, normal speed and a gain
 * factor of 1.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * Playback settings of one audio root folder.
 */
public class RootFolderSettings {
	public boolean advancedEffectsEnabled = false;
	public boolean hz432Enabled = false;
	public float playbackSpeed = 1.0f;
	public float preampFactor = 1.0f;
}
