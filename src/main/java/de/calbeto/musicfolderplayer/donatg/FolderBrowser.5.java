package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.c.a.b.d_2;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Main browsing activity. It receives pager, check box, radio group, slider and list item events
 * itself, so all of them act on the single AppState held in browserState.
 */
public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2,
		Slider.a_2, Slider.b, ItemClickListener {

	public static final Set openFolders = new HashSet<>();

	// Option menu items.
	private MenuItem searchMenuItem;
	private MenuItem shuffleMenuItem;
	private boolean folderLoaded;

	// Visual elements
	private Button nextButton;
	private Button prevButton;
	private Button actionButton;
	private ImageView albumArtView;
	private ImageView coverImage;
	private ImageView albumArt;
	private TextView titleView;
	private LinearLayout bottomBar;
	private TextView countView;
	private LinearLayout backlightPanel;
	private CustomViewPager viewPager;
	private TextView durationView;
	private TextView titleText2;
	private TextView bitrateText;
	private TextView balanceOverlay;
	private TextView emptyView;
	private Button shuffleButton2;

	// Resources
	private int backlightSetting;
	private int playIconRes;
	private int arrowUpDrawable;
	private int arrowDownDrawable;
	private int carModeTextColor;
	private int carModeStrokeColor;

	private AppState browserState;
	private Float pendingFloatValue;
	private Integer pendingIntegerValue;
	private String currentFolderPath2;
	private TextView titleText;
	private long elapsedMillis;
	private boolean dragSortEnabled;

	// Images
	private d_2 imageLoader;

	private boolean bound;
	private Equalizer equalizer;
	private FolderListAdapter listAdapter;
	private PlayerService playerService;
	private String currentFolderPath;
	private boolean countryFlag;
	private MenuItem favoriteRemoveItem;
	private MenuItem addItem;
	private MenuItem menuItemSecond;
	/**
	 * The handler holds the activity only weakly, so queued delayed messages (such as the 500 ms
	 * preference check) do not keep a finished activity alive. Messages that arrive after it is
	 * collected or destroyed are dropped.
	 */
	private final BrowserHandler handler = new BrowserHandler(this);
	public MediaScannerConnection mediaScanner = null;
	private int currentPage = 0;
	public int pageLimit = 18;
	private ViewMode viewMode = ViewMode.LIST_VIEW;
	private int displayWidth = -1;
	private Float storedFloatValue = null;

	/**
	 * Runs a service task on the thread pool executor.
	 */
	static class ServiceTaskRunner {
		/**
		 * Tasks go to THREAD_POOL_EXECUTOR so they run in parallel instead of queueing behind
		 * other AsyncTasks. executeOnExecutor needs API 11, which is why the lint check is
		 * suppressed.
		 */
		@SuppressLint("NewApi")
		static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, final PlayerService playerService) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{playerService});
		}
	}

	/**
	 * Runs a task without parameters on the thread pool executor.
	 */
	static class VoidTaskRunner {
		/**
		 * Same as ServiceTaskRunner, but for tasks that take no parameters.
		 */
		@SuppressLint("NewApi")
		static void execute(AsyncTask<Void, Void, Void> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	private static class BrowserHandler extends Handler {
		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(final FolderBrowser browser) {
			this.browserRef = new WeakReference<>(browser);
		}

		@Override
		public void handleMessage(Message msg) {
			final FolderBrowser browser = browserRef.get();
			if (browser == null || browser.destroyed)
				return;

			browser.processMessage(msg);
		}
	}

	private enum ViewMode {
		PLAYING_NOW_VIEW,
		LIST_VIEW,
		EQUALIZER_VIEW,
		CAR_SPORTS_VIEW
	}

	private enum FabState {
		INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT
	}

	/**
	 * Renames the given file.
	 * @param browseEntry The browse entry to be renamed.
	 * @param newFileName The new file name.
	 */
	private void renameItem(BrowseEntry browseEntry, String newFileName) {
		// Check arguments
		if(browseEntry == null || browseEntry.file == null
				|| newFileName == null || newFileName.length() == 0)
			return;

		// Determine extension
		String oldFileName = browseEntry.file.getName();
		// extIndex > 0 keeps a leading dot, as in ".nomedia", from being treated as an extension.
		// Example: renaming "song.mp3" to "track" gives "track.mp3". "track.MP3" is kept as typed,
		// because the extension check ignores case.
		int extIndex = oldFileName.lastIndexOf('.');
		if(extIndex > 0) {
			String fileExt = oldFileName.substring(extIndex);
			int newExtIndex = newFileName.lastIndexOf('.');
			// If the new filename does not end with the extension of the old file, append it
			if(!(newExtIndex > 0 ? newFileName.substring(newExtIndex) : "").equalsIgnoreCase(fileExt))
				newFileName = newFileName + fileExt;
		}

		// Rename the file
		if(newFileName.equals(browseEntry.file.getName())) {
			// If new and old file name are the same, do nothing
			return;
		}
		// Only the name changes; the file stays in its current parent directory.
		File newFile = new File(browseEntry.file.getParent(), newFileName);
		// An existing target is never overwritten. The user gets an error dialog and nothing is
		// renamed.
		if(newFile.exists()) {
			// A dialog must not be shown on a finishing activity, so this is checked both before
			// building the dialog and before showing it.
			if(isFinishing()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog permissonAlert = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.rename_file_exists_message)).setCancelable(true)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();
			if(!isFinishing()) permissonAlert.show();
			return;
		}

		// Give it a try the normal way
		boolean renamed = browseEntry.file.renameTo(newFile);

		// Give it a try via SAF
		if(!renamed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Storage Access Framework fallback, for storage where File.renameTo fails. Any exact
			// document match is used first; otherwise the fallback lookup is tried.
			DocumentFile df = browserState.findDocumentFile(browseEntry.file);
			if(df == null) df = browserState.findDocumentFileFallback(browseEntry.file);
			if(df != null) {
				try {
					// Exceptions are logged and count as failure, so the second method below still
					// runs.
					renamed = df.renameTo(newFile.getName());
				} catch(Exception e) {
					MfpLog.errorException("MFP.FolderBrowser", "Exception while renaming file " + df.getUri().toString(), e);
				}
				if(!renamed) {
					try {
						// The return value is not used. Success is judged only by whether the new
						// path now exists.
						DocumentsContract.renameDocument(getContentResolver(), df.getUri(), newFile.getName());
						renamed = newFile.exists();
					} catch(Exception e) {
						MfpLog.errorException("MFP.FolderBrowser", "Exception while renaming file " + df.getUri().toString(), e);
					}
				}
			}
			// Pressing OK opens the document tree picker so the user can grant write access. The
			// result comes back as request code 2.
			if(!renamed) {
				if(isFinishing()) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog permissonAlert = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.rename_failed_permission_message)).setCancelable(true)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openDocumentTree();
							}
						}).create();
				if(!isFinishing()) permissonAlert.show();
			}
		}

		// If the file could not be renamed
		if(!renamed) {
			if(!isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog permissonAlert = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.rename_failed_permission_message)).setCancelable(true)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openDocumentTree();
							}
						}).create();
				if(!isFinishing()) permissonAlert.show();
			}
			return;
		}

		// Change entry
		File oldFile = browseEntry.file;
		// The entry is updated before the parent lookup, so the lookup is done with the new file.
		browseEntry.setFile(newFile);

		// Change play queue
		BrowseEntry parentFolder = browserState.getParentFolderEntry(browseEntry.file);

		// No parent entry found for the renamed file
		if(parentFolder == null) {
			// Without a parent entry, the method returns here. In that case no alias is recorded,
			// history and searches are kept, and no media scan runs, even though the file on disk
			// was renamed.
			return;
		}
		parentFolder.replaceFile(oldFile, newFile);

		// Fix browser state
		browserState.aliasEntry(oldFile, newFile);
		// Back, forward and search history are cleared because they may still hold the old path.
		clearAdapterSelection();
		browserState.backStack.clear();
		browserState.forwardStack.clear();
		browserState.recentSearches.clear();

		// Let the media scanner pick up the renamed file
		mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				// Connecting is asynchronous, so the scan can only start once this callback fires.
				mediaScanner.scanFile(newFile.getAbsolutePath(), null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				// The connection is closed only after the scan of this exact path completes.
				// Callbacks for any other path are ignored.
				if(path.equals(newFile.getAbsolutePath())) {
					mediaScanner.disconnect();
				}
			}
		});
		// Each rename replaces the mediaScanner field with a new connection.
		mediaScanner.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes: 1 and 4 recheck preferences after a delay (1 regardless of the result, 4
		// only on RESULT_OK). 2 is the document tree picker. 3 sets pendingTreeMode to 1 whatever
		// the result.
		if(requestCode == 1) {
			// Wait a moment so that the preferences are saved
			handler.sendEmptyMessageDelayed(AppEvent.CHECK_CHANGED_PREFERENCES.ordinal(), 500);
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == 2) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && data != null && data.getData() != null) {
				Uri treeUri = data.getData();
				browserState.addTreeRootUri(treeUri.toString());
				// The grant is persisted so that access to the tree survives process restarts.
				persistTreeUriPermission(data);
			}
		}
		else if(requestCode == 3) {
			browserState.pendingTreeMode = 1;
			applySettings();
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == 4) {
			// Wait a moment before checking the changed preferences
			handler.sendEmptyMessageDelayed(AppEvent.CHECK_CHANGED_PREFERENCES.ordinal(), 500);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void persistTreeUriPermission(Intent data) {
		try {
			Uri treeUri = data.getData();
			DocumentFile df = DocumentFile.fromTreeUri(this, treeUri);
			int flags = data.getFlags();
			// Only the read and write grant bits may be passed to takePersistableUriPermission;
			// other intent flags would make it throw. Any failure here is silently ignored.
			int takeFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getApplicationContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
		}
		catch(Exception e) { }
	}

	/**
	 * Reloads the preferences and applies what has changed.
	 */
	private void applyPreferenceChanges() {

		// Each old value is captured before loadPreferences overwrites it, so that only settings
		// that actually changed trigger work below.
		boolean oldHideTrackDetails = browserState.hideTrackDetails;
		boolean oldHideFolderDetails = browserState.hideFolderDetails;
		boolean oldUseCustomAudioFolders = browserState.useCustomAudioFolders;
		String oldAudioFocusBehavior = browserState.audioFocusBehavior;

		String oldSeekButton1 = browserState.seekButton1;
		String oldSeekButton2 = browserState.seekButton2;
		String oldSeekButton3 = browserState.seekButton3;
		String oldSeekButton4 = browserState.seekButton4;

		boolean oldGroupByAudioFolders = browserState.groupByAudioFolders;
		boolean oldSaveShuffleModeOfAudioFolders = browserState.saveShuffleModeOfAudioFolders;
		boolean oldShowExitAds = browserState.showExitAds;
		boolean oldAlwaysShowFilenamesInWidgets = browserState.alwaysShowFilenamesInWidgets;
		boolean oldShowCoverInCarControls = browserState.showCoverInCarControls;
		String oldCarModeTitleTextType = browserState.carModeTitleTextType;
		boolean oldExtractCoversFromAudioFiles = AppState.extractCoversFromAudioFiles;
		String oldColorScheme = browserState.colorScheme;
		boolean oldMultipleLines = browserState.multipleLines;
		boolean oldCompactList = browserState.compactList;
		boolean oldDarkFileIcon = browserState.darkFileIcon;
		boolean oldShowFavoriteActionButton = browserState.showFavoriteActionButton;
		boolean oldShowSearchActionButton = browserState.showSearchActionButton;
		boolean oldShowShareActionButton = browserState.showShareActionButton;
		boolean oldShowMultiselectActionButton = browserState.showMultiselectActionButton;
		boolean oldShowAddRootFolderButton = browserState.showAddRootFolderButton;
		boolean oldShowAddPlaylistButton = browserState.showAddPlaylistButton;
		boolean oldShowFavoritesInFolderList = browserState.showFavoritesInFolderList;
		boolean oldShowPlaylistsInFolderList = browserState.showPlaylistsInFolderList;
		int oldViewMode = browserState.viewMode;
		String oldFolderProgressStyle = browserState.folderProgressStyle;
		boolean oldGaplessPlayback = browserState.gaplessPlayback;
		boolean oldMarkFavoritesInListView = browserState.markFavoritesInListView;
		boolean oldDisablePlayingNowScreen = browserState.disablePlayingNowScreen;
		boolean oldDisableEqualizer = browserState.disableEqualizer;
		boolean oldHideFileExtension = browserState.hideFileExtension;
		boolean oldShowSeekbar = browserState.showSeekbar;
		boolean oldShowSeekButtons = browserState.showSeekButtons;
		boolean oldShowNotificationFavoriteButton = browserState.showNotificationFavoriteButton;
		String oldShowCoverForTracks = browserState.showCoverForTracks;
		int oldFontSize = browserState.fontSize;

		// Preferences have been changed
		browserState.loadPreferences();

		// The two imageLoader calls run only when cover extraction is switched off, not when it is
		// switched on.
		if(oldExtractCoversFromAudioFiles != AppState.extractCoversFromAudioFiles &&
				!AppState.extractCoversFromAudioFiles) {
			imageLoader.c();
			imageLoader.b();
		}

		boolean refreshFolderEntries = false;
		boolean refreshAdapter = false;

		// unusedRootList carries the new root list. Roots missing from it are recorded in
		// removedRootFolders. The list then replaces audioRootFolders and is set to null so it is
		// applied only once.
		if(browserState.unusedRootList != null && browserState.rootsChanged) {
			// Remember folders that are no longer in the root list as removed
			for(String lastRoot : browserState.audioRootFolders) {
				if(!browserState.unusedRootList.contains(lastRoot)) {
					browserState.removedRootFolders.add(lastRoot);
				}
			}
			// Readd folders that are added back
			Set<String> removedFoldersToRemove = new HashSet<>();
			for(String currentRoot : browserState.unusedRootList) {
				if(!browserState.audioRootFolders.contains(currentRoot)) {
					if(browserState.removedRootFolders.contains(currentRoot)) {
						browserState.removedRootFolders.remove(currentRoot);
					}
				}
			}

			browserState.audioRootFolders = browserState.unusedRootList;
			// applySettings runs after audioRootFolders has been replaced, so it sees the new
			// roots.
			applySettings();
			browserState.unusedRootList = null;
		}
		browserState.updateRootFolderFlag();
		updateDrawerItems();

		// Changes to the roots, grouping or custom folders need the folder entries rebuilt and
		// mark refreshPending.
		if(browserState.rootsChanged || oldGroupByAudioFolders != browserState.groupByAudioFolders ||
				oldUseCustomAudioFolders != browserState.useCustomAudioFolders) {
			refreshFolderEntries = true;
			browserState.refreshPending = true;
		}
		if(oldMultipleLines != browserState.multipleLines) {
			refreshFolderEntries = true;
		}

		if(oldHideTrackDetails != browserState.hideTrackDetails && this.listAdapter != null)
			refreshAdapter = true;
		if(oldHideFolderDetails != browserState.hideFolderDetails && this.listAdapter != null)
			refreshAdapter = true;

		if(oldCompactList != browserState.compactList) {
			// backlightSetting holds the row layout id that is passed to the new adapter below.
			backlightSetting = browserState.compactList ? R.layout.recycler_view_row_compact : R.layout.recycler_view_row;
			refreshAdapter = true;
		}

		// The dark file icon setting only matters under the "dark" color scheme.
		if(oldDarkFileIcon != browserState.darkFileIcon
				&& browserState.colorScheme.equals("dark"))
			refreshAdapter = true;

		if(oldSaveShuffleModeOfAudioFolders != browserState.saveShuffleModeOfAudioFolders
				|| oldUseCustomAudioFolders != browserState.useCustomAudioFolders)
			updateShuffleButton();

		boolean resetBottomButtons = false;

		if(!oldSeekButton1.equals(browserState.seekButton1)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_1);
			// Buttons 1 and 2 show their arrow on the left; buttons 3 and 4 show it on the right.
			if(browserState.seekButton1Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, 0, 0, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, 0, 0, 0);
			}
			// Single-digit values get larger text. Example: "5s" is shown at 16, "30%" at 12.
			if(browserState.seekButton1Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			// The suffix is "s" for a seek in seconds and "%" for a seek by percentage.
			seekButton.setText(browserState.seekButton1Value + (browserState.seekButton1Seconds ? "s" : "%"));
			resetBottomButtons = true;
		}
		if(!oldSeekButton2.equals(browserState.seekButton2)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_2);
			if(browserState.seekButton2Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, 0, 0, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, 0, 0, 0);
			}
			if(browserState.seekButton2Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton2Value + (browserState.seekButton2Seconds ? "s" : "%"));
			resetBottomButtons = true;
		}
		if(!oldSeekButton3.equals(browserState.seekButton3)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_3);
			if(browserState.seekButton3Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowUpDrawable, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDownDrawable, 0);
			}
			if(browserState.seekButton3Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton3Value + (browserState.seekButton3Seconds ? "s" : "%"));
			resetBottomButtons = true;
		}
		if(!oldSeekButton4.equals(browserState.seekButton4)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_4);
			if(browserState.seekButton4Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowUpDrawable, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDownDrawable, 0);
			}
			if(browserState.seekButton4Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton4Value + (browserState.seekButton4Seconds ? "s" : "%"));
			resetBottomButtons = true;
		}
		if(resetBottomButtons)
			setupBottomButtons();

		if(oldFontSize != browserState.fontSize)
			refreshAdapter = true;

		if(oldShowExitAds != browserState.showExitAds && browserState.showExitAds) {
			onArtistHidden();
		}

		if(oldAlwaysShowFilenamesInWidgets != browserState.alwaysShowFilenamesInWidgets) {
			setupBottomButtons();
		}

		if(oldShowCoverInCarControls != browserState.showCoverInCarControls) {
			loadCoverArt(albumArtView, true);
		}

		if(!oldAudioFocusBehavior.equals(browserState.audioFocusBehavior)) {
			if(!browserState.audioFocusBehavior.equals("ignore")
					&& browserState.playbackStatus == 2
					&& playerService != null) {
				playerService.requestAudioFocus();
			}
			else if(!browserState.audioFocusBehavior.equals("ignore") && playerService != null) {
				playerService.abandonAudioFocus();
			}
		}

		if(!browserState.serviceEnabled
				&& playerService != null) {
			playerService.onIdle();
		}

		if(!oldFolderProgressStyle.equals(browserState.folderProgressStyle)) {
			refreshAdapter = true;
		}

		if(oldMarkFavoritesInListView != browserState.markFavoritesInListView) {
			refreshAdapter = true;
		}

		if(!oldShowCoverForTracks.equals(browserState.showCoverForTracks)) {
			refreshAdapter = true;
		}

		// In view mode 0, the library is reloaded when custom folders or roots change.
		if(browserState.viewMode == 0
				&& (oldUseCustomAudioFolders != browserState.useCustomAudioFolders || browserState.rootsChanged)) {
			reloadLibrary(false);
		}

		if(!oldCarModeTitleTextType.equals(browserState.carModeTitleTextType)) {
			updateTrackDisplay();
		}

		if(refreshFolderEntries) {
			// In view mode 0, the root virtual entry is shown only if it has playlists; otherwise
			// the all-folder entry is shown. Other modes reload the root folders first.
			if(browserState.viewMode == 0) {
				if(browserState.rootFolderMode && browserState.rootVirtualEntry != null
						&& browserState.rootVirtualEntry.playlists.size() > 0)
					setCurrentTrackOnUi(browserState.rootVirtualEntry);
				else
					setCurrentTrackOnUi(browserState.allFolderEntry);
			}
			else {
				browserState.loadRootFolders(false, false);
				if(browserState.rootFolderMode && browserState.rootVirtualEntry != null)
					setCurrentTrackOnUi(browserState.rootVirtualEntry);
				else
					setCurrentTrackOnUi(browserState.getFolderEntry((File) null));
			}
			// The current entry is set again to itself so it is reapplied to the rebuilt entries.
			if(browserState.currentEntry != null) {
				browserState.setCurrentEntry(browserState.currentEntry);
			}
			browserState.queueDetailsScan(browserState.listEntry);
		}

		// Rebuild the list adapter so that the list shows the new settings
		if(refreshAdapter) {
			// The new adapter is attached before the old one's state is cleared.
			FolderListAdapter oldAdapter = listAdapter;
			listAdapter = new FolderListAdapter(this, browserState, imageLoader, backlightSetting, this);
			attachRecyclerView(false);
			if(oldAdapter != null)
				oldAdapter.clearState();
		}
		else if(refreshFolderEntries && this.listAdapter != null) {
			setupAdapter();
		}

		// Shuffle setting 3 needs at least one root folder. With none, the display falls back to
		// mode 0.
		if(browserState.shuffleSetting == 3 && (browserState.audioRootFolders == null
				|| browserState.audioRootFolders.size() == 0)) {
			setDisplayMode(0);
		}

		if(browserState.rootsChanged && browserState.viewMode == 1
				&& (browserState.shuffleSetting == 3 || browserState.shuffleSetting == 2)) {
			browserState.startPreload();
		}

		if(viewPager != null)
			viewPager.setSwipeGestureEnabled(!browserState.disableViewPagerSwipe);

		// A new color scheme needs a restart of the activity
		if(!oldColorScheme.equals(browserState.colorScheme)) {
			// The flag is set before finish, and the activity is then relaunched with the same
			// intent so the new scheme is applied.
			browserState.restartPending = true;
			finish();
			startActivity(getIntent());
		}

		if(oldShowFavoriteActionButton != browserState.showFavoriteActionButton
				|| oldShowShareActionButton != browserState.showShareActionButton) {
			updateMenuVisibility();
		}
		if(oldShowMultiselectActionButton != browserState.showMultiselectActionButton
				|| oldShowMultiselectActionButton != browserState.showMultiselectActionButton) {
			updateMenuVisibility();
		}
		if(oldShowSearchActionButton != browserState.showSearchActionButton && addItem != null)
			addItem.setVisible(browserState.showSearchActionButton);

		if(oldViewMode != browserState.viewMode)
			refreshForMode(browserState.viewMode);

		boolean restartAlert = false;

		// Turning gapless playback off only adds to the general restart prompt. Turning it on
		// shows its own dialog offering to exit.
		if(oldGaplessPlayback != browserState.gaplessPlayback) {
			if(!browserState.gaplessPlayback)
				restartAlert = true;
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog permissonAlert = builder
						.setTitle(R.string.info)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.preferences_gapless_playback_message)
						.setCancelable(false)
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										exitApp();
									}
								})
						.setNegativeButton(getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).create();
				if(!isFinishing()) permissonAlert.show();
			}
		}

		if(oldShowFavoritesInFolderList != browserState.showFavoritesInFolderList) {
			restartAlert = true;
		}
		if(oldShowPlaylistsInFolderList != browserState.showPlaylistsInFolderList) {
			restartAlert = true;
		}
		// The new value only takes effect after a restart, so the old one is kept for now
		if(oldDisablePlayingNowScreen != browserState.disablePlayingNowScreen) {
			// The override carries the new value until the restart.
			browserState.disablePlayingNowOverride = browserState.disablePlayingNowScreen;
			browserState.disablePlayingNowScreen = oldDisablePlayingNowScreen;
			restartAlert = true;
		}
		if(oldDisableEqualizer != browserState.disableEqualizer) {
			browserState.disableEqualizerOverride = browserState.disableEqualizer;
			browserState.disableEqualizer = oldDisableEqualizer;
			restartAlert = true;
		}
		if(oldHideFileExtension != browserState.hideFileExtension) {
			restartAlert = true;
		}

		if(!(oldShowSeekbar == browserState.showSeekbar) && browserState.playbackStatus != 0) {
			if(browserState.showSeekbar && (viewMode == ViewMode.LIST_VIEW || viewMode == ViewMode.PLAYING_NOW_VIEW))
				bottomBar.setVisibility(View.VISIBLE);
			else
				bottomBar.setVisibility(View.GONE);
		}

		if(!(oldShowSeekButtons == browserState.showSeekButtons) && browserState.playbackStatus != 0) {
			if(browserState.showSeekButtons && viewMode == ViewMode.LIST_VIEW)
				backlightPanel.setVisibility(View.VISIBLE);
			else
				backlightPanel.setVisibility(View.GONE);
		}

		if(!(oldShowNotificationFavoriteButton == browserState.showNotificationFavoriteButton) && browserState.playbackStatus != 0) {
			playerService.showFolderBrowser();
		}

		// OK exits the app so the changed settings take effect. Cancel leaves the app running.
		if(restartAlert) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog permissonAlert = builder
					.setTitle(R.string.info)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.restart_required_message)
					.setCancelable(false)
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									exitApp();
								}
							})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create();
			if(!isFinishing()) permissonAlert.show();
		}

		// The bottom bar is updated after every preference check, whether or not anything changed.
		updateBottomBar();
	}
}
