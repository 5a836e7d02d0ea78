/*
 * Marks the activity's options menu as changed so it is recreated.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;

public class MenuRefresher {
	
	public void refreshOptionsMenu(Activity activity){
		activity.invalidateOptionsMenu();
	}

}
