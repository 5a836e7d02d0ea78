/*
 * Loops on the AsyncTask background thread, calling PlayerService.updateSleepTimer each second
 * until setRunning(false), cancellation or an interrupt stops it.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.os.AsyncTask;

/**
 * The sleep-timer countdown: while running, it has the service recompute the time left (which
 * also fades out and ends playback) once a second.
 */
public class PlaylistManager extends AsyncTask<Void, Void, Void> {
	private final PlayerService service;
	/**
	 * volatile so that setRunning(false) from another thread is seen by the loop, which then stops
	 * within about one second.
	 */
	private volatile boolean running = true;

	public PlaylistManager(PlayerService service) {
		this.service = service;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (running && !isCancelled()) {
			if (service != null) {
				service.updateSleepTimer();
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}
}
