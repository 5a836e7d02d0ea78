/*
 * Plain data holder for one preset, filled and read by other classes.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * One equalizer preset: a level per device band, in millibel. Custom presets can be edited.
 */
public class EqualizerPreset {
	public String name;
	public String title;
	public short[] gains;
	public boolean custom;
}
