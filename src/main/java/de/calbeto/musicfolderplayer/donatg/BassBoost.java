/*
 * Wraps android.media.audiofx.BassBoost so that strength, enable and release calls swallow any
 * exception the effect throws.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * Error-swallowing wrapper over the platform bass boost, like EqualizerWrapper.
 */
public class BassBoost {

	private android.media.audiofx.BassBoost bassBoost;

	public BassBoost(int priority, int audioSession) {
		// Construction is not guarded, so a failure here reaches the caller.
		bassBoost = new android.media.audiofx.BassBoost(priority, audioSession);
	}

	public void setStrength(short strength) {
		try {
			bassBoost.setStrength(strength);
		} catch (Exception e) {}
	}

	public void setEnabled(boolean enabled) {
		try {
			bassBoost.setEnabled(enabled);
		} catch (Exception e) {}
	}

	public void release() {
		try {
			bassBoost.release();
			// After release, later calls hit a NullPointerException inside their try and do
			// nothing.
			bassBoost = null;
		} catch (Exception e) {}
	}
}
