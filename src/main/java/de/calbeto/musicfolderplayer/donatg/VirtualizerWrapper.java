/*
 * Lets callers probe whether the Virtualizer class exists. Calling initialize forces class
 * initialization, and a failed lookup surfaces there as ExceptionInInitializerError.
 */
package de.calbeto.musicfolderplayer.donatg;

public class VirtualizerWrapper {

	static {
		// a missing Virtualizer fails as soon as this class initializes
		try {
			Class.forName("android.media.audiofx.Virtualizer");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calling this runs the static check above; it does nothing else.
	 */
	public static void initialize() {}
}
