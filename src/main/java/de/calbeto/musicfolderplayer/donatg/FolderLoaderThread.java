package de.calbeto.musicfolderplayer.donatg;

import android.os.Handler;

import java.io.File;

public class FolderLoaderThread extends Thread {

	private AppState player;
	private Handler handler;
	private File file;
	
	public FolderLoaderThread(AppState player, Handler handler, File file) {
		this.player = player;
		this.handler = handler;
		this.file = file;
	}
	
	/**
	 * While another load runs, this waits in 100 ms steps. An interrupt ends the wait but still
	 * loads. The event is sent only after the scan stores its result.
	 */
	public void run() {
		System.currentTimeMillis();
		if (player.loading) {
			player.waiting = true;
			while (player.loading) {
				try {sleep(100);} catch (InterruptedException ie) {break;}
			}
			player.waiting = false;
		}
		player.loading = true;
		
		player.firstFile = player.getFolderScanner().findFirstAudioFile(file);
		player.loading = false;
		player.sendEvent(AppEvent.FOLDER_PLAY_MODE_FIRST_FILE_AVAILABLE);
	}
}
