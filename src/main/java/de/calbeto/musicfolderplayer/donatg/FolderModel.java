/*
 * Polls the player service on the AsyncTask background thread twice a second and publishes its
 * position. onProgressUpdate, on the UI thread, formats that position and pushes it to whichever
 * sliders and time labels are currently set.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.os.AsyncTask;
import android.widget.TextView;

import com.rey.material.widget.Slider;

/**
 * The playback-progress task: while the screen lives it moves the position sliders and time
 * labels of the main and the car-mode page along with the playing track.
 */
class FolderModel extends AsyncTask<PlayerService, Integer, Void> {
	private Slider seekSlider;
	private Slider carSeekSlider;
	private TextView timeView;
	private TextView carTimeView;
	private final FolderBrowser browser;
	private final PlayerService service;
	private final AppState state;

	FolderModel(Slider seekSlider, Slider carSeekSlider, TextView timeView, TextView carTimeView, FolderBrowser browser,
			PlayerService service, AppState state) {
		setProgressViews(seekSlider, carSeekSlider, timeView, carTimeView);
		this.browser = browser;
		this.service = service;
		this.state = state;
	}

	// The car-mode page is built later than the main page, so the views can be handed over again.
	void setProgressViews(Slider seekSlider, Slider carSeekSlider, TextView timeView, TextView carTimeView) {
		this.seekSlider = seekSlider;
		this.carSeekSlider = carSeekSlider;
		this.timeView = timeView;
		this.carTimeView = carTimeView;
	}

	@Override
	protected Void doInBackground(PlayerService... services) {
		// A service passed to execute wins; otherwise the one given to the constructor is polled.
		PlayerService player = services != null && services.length > 0 && services[0] != null ? services[0] : service;
		while (!isCancelled() && player != null) {
			if (player.isPlaying()) {
				// While playback is paused nothing is published, so the views keep showing the
				// last position.
				publishProgress(player.getCurrentPosition());
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				// An interrupt, such as cancel(true) sends, ends the loop; otherwise it runs until
				// cancelled.
				break;
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The isCancelled check drops updates still queued after cancel, and a finishing
		// activity's views are left untouched.
		if (isCancelled() || browser.isFinishing() || values[0] == null || state == null)
			return;
		int position = values[0];
		String time = FolderBrowser.formatDuration(position);
		// A slider the user is dragging is left alone.
		if (seekSlider != null && !seekSlider.isPressed())
			seekSlider.setValue(position, false);
		if (carSeekSlider != null && !carSeekSlider.isPressed())
			carSeekSlider.setValue(position, false);
		if (timeView != null)
			timeView.setText(time);
		if (carTimeView != null)
			carTimeView.setText(time);
	}
}
