/*
 * An empty Activity that adds nothing to the platform's default behaviour.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;

public class InterstitialFallbackActivity extends Activity {

    public InterstitialFallbackActivity()
    {
        super();
    }
}
