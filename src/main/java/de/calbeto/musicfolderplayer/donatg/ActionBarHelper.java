/*
 * Toggles the action bar home button, ignoring any exception such as a missing action bar.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;

public class ActionBarHelper {
	
	public void setHomeButtonEnabled(Activity activity, boolean enabled){
		try {
			activity.getActionBar().setHomeButtonEnabled(enabled);
		} catch (Exception e){}
	}

}
