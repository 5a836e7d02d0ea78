/*
 * Forwards a broadcast with the wake-lock action string to the handler registered through
 * setHandler, as an empty message whose what is the AppEvent ordinal; with no handler, nothing
 * happens.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class AlarmReceiver extends BroadcastReceiver {
    private static Handler handler;

    public static void setHandler(Handler h){
        handler = h;
    }

    @Override
	public void onReceive(Context c, Intent intent) {
		if (intent != null && handler != null && intent.getAction() != null) {
			if (intent.getAction().equals("INTENT_SET_ANTI_CUT_OFF_WAKERLOCK"))
				handler.sendEmptyMessage(AppEvent.SET_ANTI_CUT_OFF_WAKELOCK.ordinal());
		}
	}
}
