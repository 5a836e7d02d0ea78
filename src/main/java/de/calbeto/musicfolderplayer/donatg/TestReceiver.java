/*
 * Logs each broadcast it receives: the action at verbose level, each extra's key and value at
 * debug level when extras exist, and finally the whole intent.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TestReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		Bundle intentExtras = intent.getExtras();

		AppLog.verbose("MFP.TestReceiver", "Action received was: " + action);
		if (intentExtras != null)
			for (String key : intentExtras.keySet())
				AppLog.debug("MFP.TestReceiver", "Bundle: " + key + ": " + intentExtras.get(key));

		AppLog.verbose("MFP.TestReceiver", "intent: " + intent);
	}

}
