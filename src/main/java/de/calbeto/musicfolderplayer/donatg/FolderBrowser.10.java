package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.c.a.b.d_2;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2,
		Slider.a_2, Slider.b, ItemClickListener {

	/**
	 * Static, so every instance of this activity in the process shares one set, and it outlives a
	 * recreated activity.
	 */
	public static final Set openFolders = new HashSet<>();
	static class VoidTaskRunner {
		/**
		 * NewApi is suppressed because executeOnExecutor needs API 11. Callers must check the SDK
		 * version before using this.
		 */
		@SuppressLint("NewApi")
		static void execute(AsyncTask<Void, Void, Void> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	static class ServiceTaskRunner {
		/**
		 * Same API 11 requirement as VoidTaskRunner. refreshPlaybackViews checks the version
		 * before calling this.
		 */
		@SuppressLint("NewApi")
		static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, service);
		}
	}

	/**
	 * Holds the activity only through a weak reference, so queued messages do not keep a closed
	 * activity in memory.
	 */
	private static class BrowserHandler extends Handler {
		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(FolderBrowser browser) {
			browserRef = new WeakReference<>(browser);
		}

		@Override
		public void handleMessage(Message msg) {
			FolderBrowser browser = browserRef.get();
			// Messages that arrive after the activity is collected or marked destroyed are
			// dropped, not processed.
			if (browser != null && !browser.destroyed)
				browser.processMessage(msg);
		}
	}

	private static enum ViewMode {
		PLAYING_NOW_VIEW,
		LIST_VIEW,
		EQUALIZER_VIEW,
		CAR_SPORTS_VIEW,
	}

	private static enum FabState {
		INVISIBLE,
		ADD_ROOT_FOLDER,
		ADD_PLAYLIST,
		FINISH_DRAG_SORT
	}

	private LinearLayout bassLayout;

	private Slider seekSlider2;

	private LinearLayout bottomBar;
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton shuffleButton;
	private LinearLayout playingNowLayout;
	private CheckBox checkBoxMain;
	private Slider seekSlider;
	private android.widget.ImageButton equalizerButton;
	private ImageView albumArtView;
	private ImageView albumArt;
	private TextView carModeTotalTime;
	private Button repeatButton;
	private Button prevButton;
	private TextView albumText;

	private ContextMenuRecyclerView recyclerView;
	private FastScroller fastScroller;


	private boolean isPaused = false;

	private a.a.a.c equalizerPopup;

	private FolderListAdapter listAdapter;
	private TextView titleText2;
	private TextView subtitleText;

	private a.a.a.c darkTheme;
	private TextView currentTimeView2;
	private TextView currentTimeView;
	private TextView activePresetLabel;
	private TextView folderView;

	private MenuItem equalizerMenuItem;

	private MenuItem shuffleMenuItem;

	private MenuItem repeatMenuItem;


	private int currentPage = 0;

	public int pageLimit = 18;

	private int displayWidth = -1;

	private Float floatStart = null;

	private FolderModel adapter;

	private boolean folderLoaded;

	private boolean bound;

	private String currentFolderPath2;

	private BrowserState browserState;

	private PlayerService playerService;

	private final BrowserHandler handler = new BrowserHandler(this);

	private Drawable checkedIcon;

	private Drawable blueStarDrawable;

	private d_2 imageLoader;

	private FastScrollerAdapter currentListAdapter;


	/**
	 * Does nothing until both the service and the state exist and at least one folder is known.
	 * The FolderModel task is created and started once; later calls only hand it the current
	 * views.
	 */
	private void refreshPlaybackViews() {
		if ((playerService == null) || (browserState == null))
			return;
		if (browserState.folderCount == 0)
			return;

		currentTimeView2.setText(FolderModel.formatTime(getPlayerDuration()));
		if (currentTimeView != null)
			currentTimeView.setText(FolderModel.formatTime(getPlayerDuration()));
		seekSlider2.setValueRange(0, getPlayerDuration(), false);
		if (seekSlider != null)
			seekSlider.setValueRange(0, getPlayerDuration(), false);
		// Runs after both sliders get their range, so the position is applied against the current
		// duration.
		setPlaybackPosition(getPlayerPosition(), false);


		if (adapter != null) {
			adapter.attachViews(seekSlider2, seekSlider, albumText, carModeTotalTime);
		} else {
			adapter = new FolderModel(seekSlider2, seekSlider, albumText, carModeTotalTime, this, playerService, browserState);
			if (Build.VERSION.SDK_INT < 11)
				adapter.execute(playerService);
			else
				ServiceTaskRunner.executeOnPool(adapter, playerService);
		}
	}

	private void restoreLastPlayedSongIfEnabled() {
		restoreLastPlayedSong(false);
	}

	/**
	 * A null file is ignored. Any lookup that fails clears currentFolderPath2 and returns.
	 */
	private void showFileInBrowser(File file) {
		if (file == null)
			return;
		// If either the folder or the track is not cached, the parent folder is loaded.
		BrowseEntry folder = browserState.getEntryOrNull(file.getParentFile(), false);
		BrowseEntry track = browserState.getEntryOrNull(file, false);
		if ((folder == null) || (track == null)) {
			folder = browserState.getOrLoadFolderEntry(file.getParentFile(), false);
		}
		if (folder == null) {
			folder = browserState.getFolderEntry(file.getParentFile());
			if (folder == null) {
				currentFolderPath2 = null;
				return;
			}
		}
		if (track == null)
			track = browserState.getEntryOrNull(file, false);
		if ((folder == null) || (folder.file == null) || (track == null) || (file.getParentFile() == null)) {
			currentFolderPath2 = null;
			return;
		}
		browserState.lastPlayedEntry = folder;
		browserState.lastPlayedFolderPath = browserState.lastPlayedEntry.file.getAbsolutePath();
		browserState.updateCurrentRoot(track);
		openFolder(browserState.lastPlayedEntry, true);
		playTrack(track, 0, false, false);
		scrollToCurrentTrack(true);
		setupAdapter();
	}

	/**
	 * Has two paths. If a playback action is pending in currentFolderPath2, that path runs.
	 * Otherwise the last song is restored from preferences on startup. Every exit of the first
	 * path clears currentFolderPath2, so an action is used at most once. Returns true only when a
	 * track was resolved.
	 */
	private boolean restoreLastPlayedSong(boolean force) {
		browserState.restoreAttempted = true;
		if (currentFolderPath2 != null) {
			// Started by a playback action: restore the last played track first
			SharedPreferences sharedPreferences = getSharedPreferences("last_played_song_info", 0);
			if (sharedPreferences == null) {
				currentFolderPath2 = null;
				return false;
			}
			String fileName = sharedPreferences.getString("last_played_track_file", null);
			if (fileName == null) {
				currentFolderPath2 = null;
				return false;
			}
			browserState.lastPlayedFromFavorites = sharedPreferences.getBoolean("last_played_track_is_from_favorites", false);
			browserState.lastPlayedFromPlaylist = sharedPreferences.getBoolean("last_played_track_is_from_playlist", false);

			File file = new File(fileName);
			if (!file.exists() || !file.isFile()) {
				currentFolderPath2 = null;
				return false;
			}
			BrowseEntry folder = browserState.getEntryOrNull(file.getParentFile(), false);
			BrowseEntry track = browserState.getEntryOrNull(file, false);
			// A track last played from favorites or a playlist reopens in that list, not in its
			// file system folder.
			if (browserState.lastPlayedFromFavorites)
				folder = browserState.favoritesEntry;
			else if (browserState.lastPlayedFromPlaylist)
				folder = browserState.playlistsEntry;

			// Lookups fall back in order: cached entry, then loading the parent folder, then
			// getFolderEntry. The first non-null result wins.
			if ((folder == null) || (track == null)) {
				folder = browserState.getOrLoadFolderEntry(file.getParentFile(), false);
			}
			if (folder == null) {
				folder = browserState.getFolderEntry(file.getParentFile());
				if (folder == null) {
					currentFolderPath2 = null;
					return false;
				}
			}
			if (track == null)
				track = browserState.getEntryOrNull(file, false);
			if ((folder == null) || (folder.file == null) || (track == null) || (file.getParentFile() == null)) {
				currentFolderPath2 = null;
				return false;
			}
			browserState.lastPlayedEntry = folder;
			browserState.lastPlayedFolderPath = browserState.lastPlayedEntry.file.getAbsolutePath();
			browserState.updateCurrentRoot(track);

			// Only these three actions open the folder and start playback. Any other pending value
			// still updates the state and returns true.
			if (currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK") ||
				currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK") ||
				currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_PREV_TRACK")) {
				openFolder(browserState.lastPlayedEntry, true);
				if (currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK"))
					playTrack(track, 0, false, false);
				else if (currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK")) {
					playTrack(track, 0, true, false);
					setPlayerCrossfade(false, true);
				}
				else if (currentFolderPath2.equals("de.calbeto.musicfolderplayer.ACTION_PREV_TRACK")) {
					playTrack(track, 0, true, false);
					setPlayerRepeat(true);
				}
				scrollToCurrentTrack(true);
				updateShuffleButton();
				setupAdapter();
			}
			currentFolderPath2 = null;

			return true;
		} else if (browserState.startupPending || (browserState.pendingStartupEntry == null)) {
			// Without force, nothing happens unless autostart or show-last-folder is enabled.
			if (!force && !browserState.autostartLastPlayedFile && !browserState.showLastPlayedFolderAfterStartup)
				return false;

			BrowseEntry lastTrack = null;
			SharedPreferences sharedPreferences = getSharedPreferences("last_played_song_info", 0);
			boolean lastPlayedFromFavorites = false;
			boolean lastPlayedFromPlaylist = false;
			String playlistPath = null;
			String fileName = null;
			if (sharedPreferences != null) {
				lastPlayedFromFavorites = sharedPreferences.getBoolean("last_played_track_is_from_favorites", false);
				lastPlayedFromPlaylist = sharedPreferences.getBoolean("last_played_track_is_from_playlist", false);
				playlistPath = sharedPreferences.getString("last_played_playlist", null);
				fileName = sharedPreferences.getString("last_played_track_file", null);
			}

			if (playerService == null)
				return false;

			// A track that is already playing is left alone unless force is set.
			if (force || !playerService.isPlaying()) {

				if ((browserState.lastPlayedEntry != null) && (browserState.lastPlayedEntry.previewFile != null) && browserState.lastPlayedEntry.previewFile.isFile())
					lastTrack = browserState.getEntryOrNull(browserState.lastPlayedEntry.previewFile, false);

				BrowseEntry entry = lastTrack;
				if ((lastTrack != null) && lastPlayedFromFavorites) {
					if (browserState.isFavoriteEntry(lastTrack)) {
						browserState.lastPlayedEntry = browserState.favoritesEntry;
						browserState.lastPlayedFromFavorites = true;
						browserState.lastPlayedFromPlaylist = false;
					}
				} else if ((fileName != null) && lastPlayedFromPlaylist && (playlistPath != null) && (browserState.playlistsEntry != null) && (browserState.playlistsEntry.playlists != null)) {
					entry = browserState.getEntryOrNull(new File(fileName), false);
					BrowseEntry playlist = browserState.getEntryOrNull(new File(playlistPath), false);
					// The playlist is used only if it contains the stored track. Otherwise the
					// track from lastPlayedEntry.previewFile is used.
					if (browserState.containsEntryFile(entry, playlist)) {
						browserState.lastPlayedEntry = playlist;
						browserState.lastPlayedFromPlaylist = true;
						browserState.lastPlayedFromFavorites = false;
					} else
						entry = lastTrack;
				}
				if (entry == null)
					return false;

				browserState.updateCurrentRoot(entry);
				openFolder(browserState.lastPlayedEntry, true);
				if (force || browserState.autostartLastPlayedFile) {
					playTrack(entry, browserState.lastPlayedEntry.depth, false, false);
					scrollToCurrentTrack(true);
				} else if (browserState.showLastPlayedFolderAfterStartup) {
					scrollToTrack(true, entry);
				}
				updateShuffleButton();
				return true;
			} else
				return false;
		} else
			return false;
	}


	/**
	 * Splits milliseconds and drops the fractional second. For example, 3,725,000 gives 1 h, 2
	 * min, 5 s, shown as "1:02:05". 65,000 has no hours and is shown as "1:05".
	 */
	public static String formatDuration(int durationMillis2) {
		int hours = durationMillis2 / (60 * 60 * 1000);
		int minutes = (durationMillis2 - hours * (60 * 60 * 1000)) / (60 * 1000);
		int seconds = (durationMillis2 - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%d:%02d", minutes, seconds);
		}
	}


	private void checkNotFinishing() {
		if (isFinishing())
			return;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked view id is used directly as the index into the preset list.
		if (browserState.equalizerPresets == null) return;
		EqualizerPreset Preset = browserState.equalizerPresets.get(checkedId);

		if (Preset == null) return;

		browserState.activePresetName = Preset.name;
		browserState.activeEqualizerPreset = Preset;
		activePresetLabel.setText(getString(R.string.active_preset_label) + " " + browserState.activeEqualizerPreset.label);
		applyEqualizerBands(Preset.gains);
	}

	private List<Slider> sliders;

	private void setPlaybackPosition(Integer positionMillis, boolean animate) {
		if (positionMillis == null)
			return;
		if (seekSlider2 != null) {
			seekSlider2.setValueRange(0, getPlayerDuration(), animate);
			seekSlider2.setValue(positionMillis, true);
			albumText.setText(FolderModel.formatTime(positionMillis));
		}
		if (seekSlider != null)
			seekSlider.setValue(positionMillis, false);
		if (carModeTotalTime != null)
			carModeTotalTime.setText(FolderModel.formatTime(positionMillis));
	}

	private List<ToggleButton> presetButtons;

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// selectPreset stores a button's id in currentPage before unchecking that button. This
		// early return ignores that programmatic uncheck, so it does not call selectPreset again.
		if ((button.getId() == currentPage) && !isChecked)
			return;
		selectPreset(button.getId());
	}

	/**
	 * Button ids start at 1 and the preset list starts at 0. For example, id 3 selects
	 * equalizerPresets.get(2). The band sliders are enabled only while the active preset is
	 * editable.
	 */
	private void selectPreset(int presetIndex) {

		for (ToggleButton button : presetButtons) {
			if (presetIndex == button.getId()) {
				button.setChecked(true);
			} else if (button.isChecked()) {
				currentPage = button.getId();
				button.setChecked(false);
			}
		}

		EqualizerPreset preset = browserState.equalizerPresets.get(presetIndex - 1);
		browserState.activePresetName = preset.name;
		browserState.activeEqualizerPreset = preset;
		activePresetLabel.setText(getString(R.string.active_preset_label) + " " + browserState.activeEqualizerPreset.label);
		applyEqualizerBands(preset.gains);

		boolean presetEnabled = browserState.activeEqualizerPreset.editable;

		for (Slider slider : sliders)
			slider.setEnabled(presetEnabled);
	}


	/**
	 * Item 0 turns the equalizer off. Presets follow in list order, so popup item n is passed to
	 * selectPreset and becomes preset n-1. The checked icon marks the current state.
	 */
	private void showEqualizerMenu() {
		equalizerPopup = new a.a.a.c(this);
		a.a.a.a_2 equalizerPopupItem = new a.a.a.a_2();
		equalizerPopupItem.a(getString(R.string.eq_off));
		if (!browserState.eqEnabled) equalizerPopupItem.a(checkedIcon);
		else equalizerPopupItem.a(blueStarDrawable);

		equalizerPopup.a(equalizerPopupItem);

		for (EqualizerPreset preset : browserState.equalizerPresets) {
			a.a.a.a_2 playingPopupItem1 = new a.a.a.a_2();

			if (browserState.eqEnabled && preset.name.equals(browserState.activePresetName))
				playingPopupItem1.a(checkedIcon);
			else playingPopupItem1.a(blueStarDrawable);
			playingPopupItem1.a(preset.label);
			equalizerPopup.a(playingPopupItem1);
		}

		equalizerPopup.a(new a.a.a.c.a_2() {
			@Override
			public void a(a.a.a.c sender, int itemId, int menuId) {

				if (itemId == 0) browserState.eqEnabled = false;
				else {
					browserState.eqEnabled = true;
					selectPreset(itemId);
				}

				// Saves first, then syncs the checkbox, then rebuilds the service's audio session
				// so the change is heard.
				applySettings();

				checkBoxMain.setChecked(browserState.eqEnabled);

				if (playerService != null) {
					playerService.refreshAudioSession();
				}
			}
		});
		equalizerPopup.b(equalizerButton);
	}

	/**
	 * One item object is reused. Each field is set before every add call. The ids set here are the
	 * values that handleOptionsAction switches on.
	 */
	private void showPlaybackOptionsMenu(android.widget.ImageButton button) {
		darkTheme = new a.a.a.c(this);
		a.a.a.a_2 item = new a.a.a.a_2();

		boolean optionAdded = false;

		// Offer the playing folder when the list shows another one
		if (browserState.lastPlayedFromFavorites && !browserState.listEntry.forceRoot) {
			optionAdded = true;
		} else if (browserState.lastPlayedFromPlaylist && (browserState.lastPlayedPlaylistEntry != null)) {
			if (!browserState.containsEntryFile(browserState.playingTrack, browserState.lastPlayedPlaylistEntry))
				optionAdded = true;
		} else if ((browserState.playingTrack != null) && (browserState.listEntry != null)) {
			// Compares the playing file's parent directory with the folder shown in the list.
			if (!browserState.playingTrack.file.getParentFile().equals(browserState.listEntry.file))
				optionAdded = true;
		}
		if (optionAdded) {
			item.a(getString(R.string.quick_action_show_playing_folder));
			item.a(0);
			darkTheme.a(item);
			darkTheme.d();
		}

		if (browserState.repeatMode) {
			item.a(checkedIcon);
			item.a(getString(R.string.context_menu_repeat_off));
			item.a(7);
		} else {
			item.a(blueStarDrawable);
			item.a(getString(R.string.context_menu_repeat_on));
			item.a(6);
		}
		darkTheme.a(item);
		darkTheme.d();

		item.a(1);
		item.a(getString(R.string.shuffle_dialog_off));
		if (browserState.getShuffleMode() == 0)
			item.a(checkedIcon);
		else
			item.a(blueStarDrawable);
		darkTheme.a(item);

		item.a(getString(R.string.shuffle_dialog_current_folder));
		item.a(2);
		if (browserState.getShuffleMode() == 1)
			item.a(checkedIcon);
		else
			item.a(blueStarDrawable);
		darkTheme.a(item);

		// "All folders" is hidden only when shuffle modes are saved per folder and custom audio
		// folders are in use.
		if (!browserState.saveShuffleModeOfAudioFolders || !browserState.useCustomAudioFolders) {
			item.a(getString(R.string.shuffle_dialog_all_folders));
			item.a(3);
			if (browserState.getShuffleMode() == 2)
				item.a(checkedIcon);
			else
				item.a(blueStarDrawable);
			darkTheme.a(item);
		}

		// The audio root option needs custom folders with at least one root, a root entry, and
		// playback not coming from favorites.
		if (browserState.useCustomAudioFolders && (browserState.audioRootFolders != null) && (browserState.audioRootFolders.size() > 0) && (browserState.audioRootEntry != null) && !browserState.lastPlayedFromFavorites) {
			item.a(getString(R.string.shuffle_dialog_audio_root_folder));
			item.a(4);
			if (browserState.getShuffleMode() == 3)
				item.a(checkedIcon);
			else
				item.a(blueStarDrawable);
			darkTheme.a(item);
		}

		if ((browserState.shuffleSetting == 4) && (browserState.subfolderEntry != null)) {
			item.a(getString(R.string.shuffle_dialog_folder_with_subfolders));
			item.a(5);
			item.a(checkedIcon);
			darkTheme.a(item);
		}

		darkTheme.d();

		item.a(getString(R.string.sleep_timer_dialog_title));
		item.a(5);
		if (browserState.sleepTimer == null)
			item.a(blueStarDrawable);
		else
			item.a(checkedIcon);
		darkTheme.a(item);

		darkTheme.a(new a.a.a.c.a_2() {
			@Override
			public void a(a.a.a.c sender, int itemId, int menuId) {

				handleOptionsAction(menuId);
			}
		});

		darkTheme.b(button);
	}

	/**
	 * Ids 1 to 4 call setDisplayMode with the id minus one.
	 */
	private void handleOptionsAction(int itemId) {
		switch (itemId) {
			case 0:
				showPlayingFolder();
				break;
			case 1:
				setDisplayMode(0);
				break;
			case 2:
				setDisplayMode(1);
				break;
			case 3:
				setDisplayMode(2);
				break;
			case 4:
				setDisplayMode(3);
				break;

			case 5:
				showSleepTimerDialog();
				break;

			case 6:
				if (playerService != null)
					playerService.setGaplessDisabled(true);
				if (listAdapter != null)
					listAdapter.reload(false);
				break;

			case 7:
				if (playerService != null)
					playerService.setGaplessDisabled(false);
				if (listAdapter != null)
					listAdapter.reload(false);
				break;
		}
	}

	/**
	 * Favorites or the last playlist take priority over the track's own folder when choosing what
	 * to open.
	 */
	private void showPlayingFolder() {
		if ((browserState == null) || (browserState.playingTrack == null))
			return;
		BrowseEntry entry = browserState.getEntryForNavigation(browserState.playingTrack, true);
		if (browserState.lastPlayedFromFavorites && (browserState.favoritesEntry != null))
			entry = browserState.favoritesEntry;
		else if (browserState.lastPlayedFromPlaylist && (browserState.lastPlayedPlaylistEntry != null))
			entry = browserState.lastPlayedPlaylistEntry;
		if (entry != null) {
			setCurrentTrackOnUi(entry);
			openFolder(browserState.listEntry, false);
			scrollToCurrentTrack(true);
		}
	}


	/**
	 * The dialog cannot be cancelled, so only OK records that the warning was shown and saves it.
	 */
	private void showAdvancedEffectsWarning() {

		if (isFinishing())
			return;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				browserState.effectsWarningShown = true;
				applySettings();
			}
		};

		AlertDialog alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning_dialog_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getString(R.string.advanced_effects_warning))
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok), listener);
		alertDialog = builder.create();
		// Checked again after building, because showing a dialog over a finishing activity can
		// fail.
		if (!isFinishing())
			alertDialog.show();
	}

	/**
	 * Picks the message as follows. finishOnCancel means success. Otherwise a null file gives
	 * import_failed_message, and any other file gives import_failed_message_2. "{%EXPORTFILE}" is
	 * replaced with the file's absolute path.
	 */
	private void showImportResultDialog(final File exportFile, boolean finishOnCancel) {
		int messageId;
		messageId = R.string.import_failed_message_2;
		if (finishOnCancel) messageId = R.string.import_success_message;
		else if (exportFile == null) messageId = R.string.import_failed_message;

		String message = getString(messageId);
		if (exportFile != null) message = message.replace("{%EXPORTFILE}", exportFile.getAbsolutePath());

		AlertDialog alertDialog1 = createInfoDialog(message);

		final boolean finishOnCancel1 = finishOnCancel;
		alertDialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (finishOnCancel1) {
					// The close event is sent 250 ms later, while finish() runs immediately.
					browserState.sendEventDelayed(AppEvent.CLOSE_APPLICATION, 250);
					finish();
				}
			}
		});
		alertDialog1.show();
	}

	private AlertDialog createInfoDialog(String message) {
		return new AlertDialog
			.Builder(this)
			.setTitle(R.string.info)
			.setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(android.R.string.ok), null)
			.setMessage(message)
			.create();
	}

	/**
	 * May return null. A details scan is queued only for a track that was found.
	 */
	private BrowseEntry resolveTrack(BrowseEntry track, int folderPos) {
		BrowseEntry entry = browserState.getTrackAt(track, folderPos);
		if (entry != null)
			browserState.queueDetailsScan(entry);
		return entry;
	}

	private void applySettings() {
		browserState.savePreferences();
	}


	private ProgressDialog progressDialog;

	/**
	 * The back key cannot close this dialog. The optional cancel button posts
	 * FILESYSTEM_SCAN_CANCELED only when showFsScanCanceled is true.
	 */
	private void showScanProgressDialog(String message, final boolean showFsScanCanceled,
			final boolean button) {
		if (isFinishing())
			return;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (showFsScanCanceled)
					handler.sendEmptyMessage(AppEvent.FILESYSTEM_SCAN_CANCELED.ordinal());
			}
		};
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.scan_storage_title));
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		if (button)
			progressDialog.setButton(getString(R.string.cancel), clickListener);
		progressDialog.show();

		if (!isFinishing())
			progressDialog.show();
	}
}
