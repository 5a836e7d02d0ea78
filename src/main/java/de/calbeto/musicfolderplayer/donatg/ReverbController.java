/*
 * Wraps a platform preset reverb bound to an audio session and swallows any exception from setting
 * a preset, enabling it or releasing it.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.media.audiofx.PresetReverb;

public class ReverbController {

    static {
        // Loading this class throws a RuntimeException if the Virtualizer effect class cannot be
        // loaded; calling warmUp runs this check early.
        try {
            Class.forName("android.media.audiofx.Virtualizer");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void warmUp() {};

    private PresetReverb reverb;


    public ReverbController(int priority, int audioSession) {
        reverb = new PresetReverb(priority, audioSession);
    }

    public void setPreset(short preset) {
        try {
            reverb.setPreset(preset);
        } catch (Exception ignore) {
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            reverb.setEnabled(enabled);
        } catch (Exception ignore) {
        }
    }

    public void release() {
        try {
            reverb.release();
            reverb = null;
        } catch (Exception ignore) {
        }
    }
}
