/*
 * Finds the first audio file under a folder on a background thread, stores it in the shared app
 * state as firstFile, then sends an event saying it is available.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.os.Handler;

import java.io.File;

public class FolderLoaderThread extends Thread {

	private AppState appState;
	private Handler handler;
	private File file;
	
	public FolderLoaderThread(AppState appState, Handler handler, File file) {
		this.appState = appState;
		this.handler = handler;
		this.file = file;
	}
	
	public void run() {
		// A run that starts while another holds the loading flag polls every 100 ms until the flag
		// clears; an interrupt ends the wait early.
		if (appState.loading) {
			appState.waiting = true;
			while (appState.loading) {
				try {sleep(100);} catch (InterruptedException ie) {break;}
			}
			appState.waiting = false;
		}
		appState.loading = true;
		
		appState.firstFile = appState.getFolderScanner().findFirstAudioFile(file);
		appState.loading = false;
		appState.sendEvent(AppEvent.FOLDER_PLAY_MODE_FIRST_FILE_AVAILABLE);
	}
}
