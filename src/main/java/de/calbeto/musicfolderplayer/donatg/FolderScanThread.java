/*
 * Runs AppState.loadTrackDetails for one folder, passing false, off the calling thread.
 */
package de.calbeto.musicfolderplayer.donatg;

/**
 * Loads the track details of a folder in the background.
 */
public class FolderScanThread extends Thread {

	private final BrowseEntry folder;
	private final AppState appState;

	public FolderScanThread(BrowseEntry folder, AppState appState) {
		this.folder = folder;
		this.appState = appState;
	}

	@Override
	public void run() {
		// Any exception from the load is dropped, so the thread simply ends.
		try {
			appState.loadTrackDetails(folder, false);
		} catch (Exception e) {}
	}
}
