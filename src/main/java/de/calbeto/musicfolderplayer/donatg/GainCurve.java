/*
 * Maps a frequency to a gain from two parallel arrays, which must have equal length and ascending
 * frequencies.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * Gain in dB between anchor frequencies, linearly interpolated; flat beyond the first and last anchor.
 */
public class GainCurve {
	private final float[] freqs;
	private final float[] gains;

	public GainCurve(float[] freqsHz, float[] gainsDb) {
		this.freqs = freqsHz;
		this.gains = gainsDb;
	}

	public float gainAt(float hz) {
		if (hz <= freqs[0]) {
			return gains[0];
		}
		for (int i = 1; i < freqs.length; i++) {
			if (hz <= freqs[i]) {
				// For anchors at 100 and 1000 Hz with gains of 0 and 6 dB, 550 Hz gives 0 + 6 *
				// 450 / 900 = 3 dB.
				return gains[i - 1] + (gains[i] - gains[i - 1]) * (hz - freqs[i - 1]) / (freqs[i] - freqs[i - 1]);
			}
		}
		return gains[gains.length - 1];
	}
}
