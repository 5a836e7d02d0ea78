/*
 * Sets the static AppState.deviceShuttingDown flag when the system broadcasts ACTION_SHUTDOWN.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Marks a device shutdown, so the completion caused by it does not advance to the next track.
 */
public class ShutDownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a null intent, leaves the flag as it is; nothing here ever resets
		// it.
		if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			AppState.deviceShuttingDown = true;
		}
	}
}
