package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.d_2;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Main browsing screen. It is the listener for pager changes, check boxes, radio groups, sliders
 * and list item clicks, and it reacts to app events posted to its own handler.
 */
public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2,
        Slider.a_2, Slider.b, ItemClickListener {

    /**
     * Static, so one set is shared by every instance of this activity and outlives any single one
     * of them.
     */
    public static final Set openFolders = new HashSet<>();
    private MenuItem searchMenuItem;
    private MenuItem favoriteRemoveItem;
    private WindowManager windowManager;
    private int lastVisiblePosition;
    private int fileCount;
    private boolean scrollSmooth;
    private boolean dragSortEnabled;
    private ListHelper listHelper;
    private ContextMenuRecyclerView recyclerView;
    private FastScroller fastScroller;
    private ImageButton playButton;
    private Button prevButton;
    private Button nextButton;
    private Button shuffleButton;
    private Button stopButton;
    private ImageView albumArtView;
    private LinearLayout controlsLayout;
    private ImageView coverImage;
    private ImageView backgroundImage;
    private TextView titleText;
    private FloatingActionButton actionFab;
    private Slider seekSlider;
    private TextView albumText;
    private TextView carModeTotalTime;
    private LinearLayout sleepTimerPanel;
    private LinearLayout backlightPanel;
    private LinearLayout bassLayout;
    private TextView emptyView;
    private LinearLayout playingNowLayout;
    private Slider seekSlider2;
    private TextView currentTimeView;
    private TextView currentTimeView2;
    private TextView bitrateText;
    private Drawable checkedIcon;
    private CustomViewPager viewPager;
    private TextView artistView;
    private TextView albumView;
    private TextView balanceView;
    private TextView backlightView;
    private TextView favoritesView;
    private TextView visualizerView;
    private TextView effectsLabel;
    private TextView trackNumberView;
    private TextView folderNameView;
    private ImageButton carModePlayButton;
    private ImageButton nextButton3;
    private Button moreButton;
    private int backlightSetting;
    private int previousIconRes;
    private int folderSortMode;
    private AppState browserState;
    private boolean autoPlayPending;
    private int savedListPosition;
    private TextView speedText;
    private CheckBox shuffleCheckBox;
    private Slider balanceSlider;
    private TextView balanceOverlay;
    private d_2 imageLoader;
    private c_2 drawer;
    private boolean firstStart;
    private FolderModel adapter;
    private ProgressDialog progressDialog;
    private FolderListAdapter listAdapter;
    private PlayerService playerService;
    private String currentFolderPath2;
    private boolean bound;
    private MenuItem addItem;
    private MenuItem sortMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem shareMenuItem;
    /**
     * Created with this activity. Messages are delivered on the thread that constructs the
     * activity.
     */
    private final BrowserHandler handler = new BrowserHandler(this);
    public int pageLimit = 18;
    private ViewMode viewMode = ViewMode.LIST_VIEW;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private Float floatStart = null;

    /**
     * executeOnExecutor exists only from Honeycomb on, which is why the lint check is suppressed.
     * Callers must check the SDK level first, as the START_PROGRESS_TASK case does. The thread
     * pool lets this task run alongside other AsyncTasks instead of queueing behind them on the
     * serial default executor.
     */
    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{service});
        }
    }

    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            // The cast selects the varargs call with a null parameter array. doInBackground then
            // gets no arguments.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Static, and holding the activity only weakly, so queued or delayed messages do not keep a
     * destroyed activity in memory. Messages that arrive after the activity is collected or marked
     * destroyed are dropped.
     */
    private static class BrowserHandler extends Handler {

        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            this.browserRef = new WeakReference<>(browser);
        }

        @Override
        public void handleMessage(Message msg) {
            FolderBrowser browser = this.browserRef.get();
            if (browser != null && !browser.destroyed) {
                browser.processMessage(msg);
            }
        }
    }

    /**
     * The screens the view pager can show. getPagerIndex maps a mode to its page.
     */
    private enum ViewMode {
        PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW
    }

    /**
     * What the floating action button currently offers.
     */
    private enum FabMode {
        INVISIBLE,
        ADD_ROOT_FOLDER,
        ADD_PLAYLIST,
        FINISH_DRAG_SORT
    }

    /**
     * msg.what is used as an index into AppState.eventValues, so senders must post a valid index.
     * Any exception in a case, including a bad index, is caught at the end and dropped. The
     * remaining steps of that case are then skipped without notice.
     */
    private void processMessage(Message msg) {
        try {
            switch (AppState.eventValues[msg.what]) {
            case FILE_SCAN_FINISHED:
                // scanRunning is cleared only when a progress dialog exists. Without a dialog the
                // flag keeps its value.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    AppState.scanRunning = false;
                }
                // A canceled scan leaves the list and the current entry as they were.
                if (browserState.scanCanceled) {
                    break;
                }
                if (browserState.needsReload && browserState.currentEntry != null) {
                    // the current folder may have changed during the scan, so look it up again
                    final BrowseEntry updatedEntry = browserState.getEntryOrNull(browserState.currentEntry.file, false);
                    if (updatedEntry != null) {
                        browserState.setCurrentEntry(updatedEntry);
                    }
                }
                // The new adapter is created before the old one's state is cleared, so the list
                // always has an adapter to attach.
                final FolderListAdapter oldAdapter = listAdapter;
                listAdapter = new FolderListAdapter(this, browserState, imageLoader, backlightSetting, this);
                if (oldAdapter != null) {
                    oldAdapter.clearState();
                }
                attachRecyclerView(false);
                setTitle(R.string.app_name);
                System.currentTimeMillis();
                // A missing result and a result with no playlists are treated the same way: the
                // user is told that no music was found.
                if (browserState.allFolderEntry == null || browserState.allFolderEntry.playlists.size() == 0) {
                    showInfoDialog(getString(R.string.no_music_files_found), false);
                }
                // This is read before needsReload is reset below, so playback resumes only after a
                // scan that was not a reload. Without a connected service the request is parked in
                // lastPlayedPending. PLAYERSERVICE_CONNECTED picks it up later.
                if (!browserState.needsReload && browserState.lastPlayedEntry != null) {
                    if (browserState.autostartLastPlayedFile || currentFolderPath2 != null) {
                        if (playerService != null) {
                            resumeLastPlayed();
                        } else {
                            browserState.lastPlayedPending = true;
                        }
                    }
                }
                browserState.needsReload = false;
                updateBottomBar();
                break;
            case ROOT_FOLDER_SCAN_FINISHED:
                // The dialog stays open while a full file scan is still running.
                // FILE_SCAN_FINISHED dismisses it in that case.
                if (progressDialog != null && browserState != null && !AppState.scanRunning) {
                    progressDialog.dismiss();
                }
                browserState.updateRootFolderFlag();
                updateDrawerItems();
                // In browseMode 0 only the root flag and the drawer are refreshed.
                if (browserState.browseMode == 0) {
                    break;
                }
                if (browserState.listEntry == null || browserState.listEntry.sortable) {
                    restoreStartupState();
                }
                break;
            case ROOT_BACKGROUND_FOLDER_SCAN_FINISHED:
                browserState.updateRootFolderFlag();
                updateDrawerItems();
                if (browserState.rootVirtualEntry != null && browserState.rootVirtualEntry.playlists != null && browserState.rootVirtualEntry.folders != null) {
                    // the favorites entry is kept out of sorting and stays at the top
                    browserState.rootVirtualEntry.playlists.remove(BrowseEntry.FAVORITES_VIEW);
                    browserState.rootVirtualEntry.folders.remove(BrowseEntry.FAVORITES_VIEW);
                    // Both lists use the same comparator, so playlists and folders keep the same
                    // order.
                    Collections.sort(browserState.rootVirtualEntry.playlists, new FileSortComparator(browserState));
                    Collections.sort(browserState.rootVirtualEntry.folders, new FileSortComparator(browserState));
                    browserState.rootVirtualEntry.playlists.add(0, BrowseEntry.FAVORITES_VIEW);
                    browserState.rootVirtualEntry.folders.add(0, BrowseEntry.FAVORITES_VIEW);
                }
                // The adapter is rebuilt only while a sortable list is shown. Otherwise the sorted
                // lists appear the next time that list is built.
                if (browserState.listEntry != null && browserState.listEntry.sortable) {
                    setupAdapter();
                    browserState.queueDetailsScan(browserState.rootVirtualEntry);
                }
                break;
            case DELETE_SERIALIZED_APP_STATE:
                // runs in a background thread because of the file IO
                final Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            browserState.deleteAllAppFiles();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });
                t.start();
                break;
            case CHECK_CHANGED_PREFERENCES:
                applyPreferenceChanges();
                break;
            case STARTUP_COMPLETE:
                // A one-shot skip: the flag is consumed here, so only the next STARTUP_COMPLETE is
                // ignored.
                if (browserState.skipStartup) {
                    browserState.skipStartup = false;
                    break;
                }
                if (playerService != null) {
                    playerService.setKeepAlive(true);
                }
                // A requested root path takes precedence over resuming the last played folder.
                // None of the later startup steps run in that case.
                if (!browserState.rootsReady && browserState.pendingRoot != null) {
                    loadRequestedPath();
                    break;
                }
                if (browserState.autostartLastPlayedFile || browserState.showLastPlayedFolderAfterStartup || currentFolderPath2 != null) {
                    if (playerService != null) {
                        if (browserState.browseMode == 1) {
                            // If lastPlayedFolderPath is null, new File throws a
                            // NullPointerException. The outer catch swallows it, and the rest of
                            // startup in this case is skipped.
                            browserState.lastPlayedEntry = browserState.getFolderEntry(new File(browserState.lastPlayedFolderPath));
                            browserState.queueDetailsScan(browserState.lastPlayedEntry);
                        }
                        browserState.lastPlayedPending = false;
                        resumeLastPlayed();
                    } else {
                        browserState.lastPlayedPending = true;
                    }
                }
                if (!browserState.gdprChecked) {
                    // The delays are in milliseconds: consent is asked 1 s after startup, and the
                    // switch to car mode happens after 0.5 s.
                    browserState.sendEventDelayed(AppEvent.REQUEST_GDPR_CONSENT, 1000);
                }
                if (browserState.browseMode == 1 && browserState.refreshOnStart && browserState.detectNewAudioRootFolders) {
                    browserState.startScan(true, false, true);
                }
                if (browserState.isCarModeActive()) {
                    browserState.sendEventDelayed(AppEvent.SWITCH_TO_CAR_SPORTS_MODE, 500);
                }

                updateDrawerItems();

                if (MfpLog.debugEnabled && MfpLog.logFile != null) {
                    Toast.makeText(this, "Logfile: " + MfpLog.logFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
                break;
            case DETAILS_SCAN_FINISHED:
                if (browserState.scanCanceled) {
                    break;
                }
                // listEntry must be set here, because it is read without a null check.
                if (browserState.listEntry.viewMode == 0 || browserState.listEntry.viewMode == 1) {
                    if (msg.obj != null && msg.obj instanceof BrowseEntry) {
                        scrollToTrack((BrowseEntry) msg.obj);
                    }
                }
                // msg.obj is compared as a path prefix. For example, a finished scan of /music
                // refreshes a current entry at /music/rock.
                if (browserState.currentEntry != null && browserState.currentEntry.file != null && msg.obj != null && browserState.currentEntry.file.getAbsolutePath().startsWith(msg.obj.toString())) {
                    // The same entry is set again so that its freshly scanned details are applied.
                    browserState.setCurrentEntry(browserState.currentEntry);
                }
                break;
            case TRACK_DETAILS_SCAN_FINISHED:
                if (browserState.scanCanceled) {
                    break;
                }
                if (browserState.listEntry.viewMode == 0 && msg.obj != null && msg.obj instanceof BrowseEntry) {
                    scrollToTrack((BrowseEntry) msg.obj);
                }
                break;
            case PLAYERSERVICE_CONNECTED:
                refreshPlaybackViews();
                // A pending root request is handled before any resume. Failures are ignored so
                // that the track and info updates below still run.
                if (!browserState.rootsReady && browserState.pendingRoot != null) {
                    try {
                        playerSkipNext();
                        loadRequestedPath();
                    } catch (Exception e) {
                        // ignored
                    }
                } else if ((browserState.autostartLastPlayedFile || browserState.showLastPlayedFolderAfterStartup || currentFolderPath2 != null) && browserState.lastPlayedPending && browserState.lastPlayedPending && !browserState.resumeDeferred && browserState.lastPlayedFolderPath != null) {
                    browserState.lastPlayedEntry = browserState.getFolderEntry(new File(browserState.lastPlayedFolderPath));
                    browserState.queueDetailsScan(browserState.lastPlayedEntry);
                    browserState.lastPlayedPending = false;
                    resumeLastPlayed();
                }
                updateTrackDisplay();
                updateNowPlayingInfo();
                // The playing folder is shown only while bound is false.
                if (!bound && browserState.currentEntry != null) {
                    showPlayingFolder();
                }
                // The wake lock follows the backlight setting held in browserState.
                if (playerService != null) {
                    playerService.acquireWakeLock(browserState.backlightSetting, false);
                }
                break;
            case DESERIALIZING_FOLDER_LIST_FINISHED:
                if ((browserState.autostartLastPlayedFile || currentFolderPath2 != null) && browserState.lastPlayedFolderPath != null) {
                    resumeLastPlayed();
                }
                break;
            case FILESYSTEM_SCAN_CANCELED:
                // Waits at most 5000 ms for the refresh thread to end. This runs on the handler's
                // thread. An InterruptedException reaches the outer catch, which skips the rest of
                // the case.
                if (browserState != null && browserState.refreshThread != null) {
                    browserState.scanCanceled = true;
                    browserState.refreshThread.join(5000L);
                }
                // Reset after the join, so later scans are not treated as canceled.
                browserState.scanCanceled = false;
                browserState.scanIncomplete = true;
                browserState.allFolderEntry = null;
                // With configured audio root folders, browsing falls back to those folders instead
                // of the incomplete scan result.
                if (browserState.audioRootFolders != null && browserState.audioRootFolders.size() > 0) {
                    browserState.useCustomAudioFolders = true;
                    browserState.updateRootFolderFlag();
                    applySettings();
                }
                refreshForMode(1);
                break;
            case REQUEST_NEW_BANNER_AD:
                browserState.bannerRequested = false;
                break;
            case UPDATE_WIDGETS:
                sendWidgetUpdate();
                break;
            case HANDLE_SLEEP_TIMER_FINISHED:
                onSleepTimerFinished();
                break;
            case CREATE_UNDO_ITEM:
                savePlayerState();
                break;
            case UPDATE_PROGRESS_BAR:
                setPlaybackPosition(Integer.valueOf(browserState.progressValue), false);
                break;
            case STOP_PROGRESS_TASK:
                // At most one progress task is kept. A new one is started only after the old one
                // is canceled and released.
                if (adapter != null) {
                    adapter.cancel(true);
                    adapter = null;
                }
                break;
            case START_PROGRESS_TASK:
                if (adapter != null) {
                    adapter.cancel(true);
                    adapter = null;
                }
                if (playerService != null) {
                    adapter = new FolderModel(seekSlider2, seekSlider, currentTimeView, albumText, this, playerService, browserState);
                    // Before Honeycomb, execute already runs tasks in parallel and
                    // executeOnExecutor is not available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        adapter.execute(new PlayerService[]{playerService});
                    } else {
                        ServiceTaskRunner.executeOnPool(adapter, playerService);
                    }
                }
                break;
            case INITIALIZE_SEEK_BAR:
                currentTimeView2.setText(FolderModel.formatDuration(getPlayerDuration()));
                if (carModeTotalTime != null) {
                    carModeTotalTime.setText(FolderModel.formatDuration(getPlayerDuration()));
                }
                if (seekSlider2 != null) {
                    // Both sliders span 0 to the track duration. Only seekSlider2 is set to
                    // msg.arg1 directly. setPlaybackPosition then moves both to the player
                    // position.
                    seekSlider2.setValueRange(0, getPlayerDuration(), false);
                    seekSlider2.setValue(msg.arg1, false);
                }
                if (seekSlider != null) {
                    seekSlider.setValueRange(0, getPlayerDuration(), false);
                }
                setPlaybackPosition(getPlayerPosition(), false);
                break;
            case SET_UNDO_BUTTON:
                // folderSortMode holds the drawable resource shown while undo is possible.
                // REMOVE_UNDO_BUTTON restores previousIconRes.
                playButton.setImageResource(folderSortMode);
                if (nextButton3 != null) {
                    nextButton3.setImageResource(folderSortMode);
                }
                break;
            case REMOVE_UNDO_BUTTON:
                playButton.setImageResource(previousIconRes);
                if (nextButton3 != null) {
                    nextButton3.setImageResource(previousIconRes);
                }
                break;
            case UPDATE_PLAY_STATE:
                updateRepeatButton();
                break;
            case NOTIFY_DATASET_CHANGED:
                setupAdapter();
                break;
            case REFRESH_VISIBLE_LIST_ITEMS:
                updateVisibleRange();
                break;
            case REFRESH_ALL_LIST_ITEMS:
                listAdapter.reload(false);
                break;
            case UPDATE_BUTTON_PANELS:
                updateBottomBar();
                break;
            case UPDATE_SHUFFLE_STATE:
                updateShuffleButton();
                break;
            case SCROLL_TO_PLAYING_INDEX_FORCE:
                scrollToCurrentTrack(true);
                break;
            case SCROLL_TO_PLAYING_INDEX_NO_FORCE:
                scrollToCurrentTrack(false);
                break;
            case SHOW_FOLDER_CONTENT:
                playPendingTrack();
                break;
            case UPDATE_SEEK_BAR:
                setPlaybackPosition(Integer.valueOf(msg.arg1), false);
                break;
            case EXIT_AT_END_OF_FOLDER:
                // Shutdown order: mark paused, rewind to the start, pause the player, drop the
                // foreground notification, then exit.
                setPaused(true);
                seekPlayback(0.0f);
                playerPause();
                if (playerService != null) {
                    playerService.stopForegroundNotification();
                }
                exitApp();
                break;
            case EXIT_AT_AFTER_HEADSET_UNPLUG:
                setPaused(true);
                seekPlayback(0.0f);
                playerPause();
                if (playerService != null) {
                    playerService.stopForegroundNotification();
                }
                exitApp();
                break;
            case UPDATE_SLEEP_TIMER:
                updateSleepTimerText();
                break;
            case SLEEP_TIMER_FINISHED:
                onSleepTimerFinished();
                break;
            case ONLINE_CONFIG_LOADED:
                onArtistHidden();
                break;
            case UPDATE_CAR_MODE_INFOS:
                updateTrackDisplay();
                loadCoverArt(albumArtView, true);
                break;
            case UPDATE_PLAYING_NOW_INFOS:
                updateNowPlayingInfo();
                loadCoverArt(coverImage, false);
                break;
            case SWITCH_TO_CAR_SPORTS_MODE:
                // The page changes only when car mode is not already active, so repeated events do
                // not restart the page animation.
                if (viewMode != ViewMode.CAR_SPORTS_VIEW) {
                    viewMode = ViewMode.CAR_SPORTS_VIEW;
                    viewPager.setCurrentItem(getPagerIndex(ViewMode.CAR_SPORTS_VIEW), true);
                }
                break;
            case CLOSE_APPLICATION:
                // Unlike the two other exit cases, closing calls playerSkipNext before stopping.
                playerSkipNext();
                setPaused(true);
                seekPlayback(0.0f);
                playerPause();
                if (playerService != null) {
                    playerService.stopForegroundNotification();
                }
                exitApp();
                break;
            case REMOVE_BALANCE_VALUE_OVERLAY:
                if (balanceOverlay != null) {
                    balanceOverlay.setVisibility(View.GONE);
                }
                break;
            case UPDATE_LIST_ENTITY_ADAPTER:
                // Here the new adapter is attached before the old one's state is cleared.
                // FILE_SCAN_FINISHED clears the old state first.
                final FolderListAdapter oldListAdapter = listAdapter;
                listAdapter = new FolderListAdapter(this, browserState, imageLoader, backlightSetting, this);
                attachRecyclerView(false);
                if (oldListAdapter != null) {
                    oldListAdapter.clearState();
                }
                break;
            case ROOT_FOLDER_CHANGED:
                // Below Jelly Bean this event is ignored, and the effect controls keep their
                // current values.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    break;
                }
                setAdvancedEffectsChecked(browserState.isAdvancedEffectsEnabled());
                updateSpeedLabel(browserState.getPlaybackSpeed());
                updatePreampLabel(browserState.getPreampFactor());
                set432HzChecked(browserState.is432HzEnabled());
                break;
            case FOLDER_PLAY_MODE_FIRST_FILE_AVAILABLE:
                if (browserState.firstFile != null) {
                    // A cached entry is used if one exists. Otherwise the parent folder entry is
                    // built.
                    BrowseEntry tmpEntry = browserState.getEntryOrNull(browserState.firstFile.getParentFile(), false);
                    if (tmpEntry == null) {
                        tmpEntry = browserState.getFolderEntry(browserState.firstFile.getParentFile());
                    }
                    if (tmpEntry != null && tmpEntry.audioFiles != null && tmpEntry.audioFiles.size() > 0) {
                        showFileInBrowser(tmpEntry.audioFiles.get(0));
                        browserState.queueDetailsScan(tmpEntry);
                    }
                }
                break;
            case FOLDER_SHUFFLE_MODE_SCAN_FINISHED:
                if (browserState.shuffleFolderEntry == null || playerService == null || browserState.shuffleFolders == null) {
                    break;
                }
                final List<File> files = browserState.getFolderListing(browserState.shuffleFolderEntry.file, true);
                // An empty or missing listing switches the display with setDisplayMode(0), and
                // nothing is played.
                if (files == null || files.size() == 0) {
                    setDisplayMode(0);
                    break;
                }
                final File tmpFile = files.get(0);
                // The counter rises even when the first file turns out to be null.
                browserState.shuffleCounter++;
                if (tmpFile != null) {
                    // fall back to a direct folder lookup and finally to loading the folder
                    BrowseEntry tmpEntry = browserState.getEntryOrNull(tmpFile.getParentFile(), false);
                    if (tmpEntry == null || tmpEntry.audioFiles == null || tmpEntry.audioFiles.size() <= 0) {
                        tmpEntry = browserState.getFolderEntry(tmpFile.getParentFile());
                        if (tmpEntry == null || tmpEntry.audioFiles == null || tmpEntry.audioFiles.size() <= 0) {
                            tmpEntry = browserState.getOrLoadFolderEntry(tmpFile.getParentFile(), true);
                        }
                    }
                    if (tmpEntry != null && tmpEntry.audioFiles != null && tmpEntry.audioFiles.size() > 0) {
                        showFileInBrowser(tmpFile);
                        browserState.markRecentFolder(tmpFile);
                        browserState.queueDetailsScan(tmpEntry);
                    }
                }
                break;
            case SHOW_LONG_TOAST_MESSAGE:
                if (browserState != null && browserState.toastMessage != null) {
                    Toast.makeText(this, browserState.toastMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case SHOW_SHORT_TOAST_MESSAGE:
                if (browserState != null && browserState.toastMessage != null) {
                    Toast.makeText(this, browserState.toastMessage, Toast.LENGTH_SHORT).show();
                }
                break;
            case COVER_IMAGE_EXTRACTION_FINISHED:
                if (browserState != null && albumArtView != null) {
                    final Bitmap artworkBitmap = browserState.getArtworkBitmap();
                    if (artworkBitmap != null) {
                        albumArtView.setImageBitmap(artworkBitmap);
                    } else {
                        // Clears the image, so artwork from the previous track is not left on
                        // screen.
                        albumArtView.setImageBitmap(null);
                    }
                }
                break;
            case LOAD_NEXT_INTERSTITIAL:
                onArtistHidden();
                break;
            case HANDLE_PENDING_SCROLLING:
                // Integer.MIN_VALUE marks that no scroll is pending.
                if (lastVisiblePosition != Integer.MIN_VALUE) {
                    scrollToPosition(Integer.valueOf(lastVisiblePosition), Integer.valueOf(fileCount), scrollSmooth, dragSortEnabled);
                }
                break;
            case SHOW_INVITE_FRIENDS_DIALOG:
                // 20 * 60 * 60 = 72000, which is 20 hours if totalPlayTime counts seconds. The
                // dialog is considered only while inviteCount is 0.
                if (browserState.inviteCount == 0 && browserState.totalPlayTime > (20 * 60 * 60)) {
                    checkNotFinishing();
                }
                break;
            case UPDATE_FAVORITES_BUTTONS:
                updateMenuVisibility();
                break;
            case CONFIRM_FOLDER_DELETION_WITH_NON_AUDIO_FILES:
                showDeleteFolderContentsDialog();
                break;
            case FOLDER_DELETION_SUCCESSFUL:
                // The three deletion flags are reset on success, failure and permission failure
                // alike.
                browserState.folderDeleting = false;
                browserState.folderDeleteFailed = false;
                browserState.folderDeleteDenied = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Listings are updated before the parent lookup. If no parent entry is found, the
                // case ends there and pendingDeleteEntry stays set.
                browserState.removeFolderFromListings(browserState.pendingDeleteEntry);
                final BrowseEntry parentEntry = browserState.getParentFolderEntry(browserState.pendingDeleteEntry.file);
                if (parentEntry == null) {
                    break;
                }
                // In browseMode 0 the entry is removed from the all-folder tree. Otherwise it is
                // removed from its parent only.
                if (browserState.browseMode == 0) {
                    browserState.allFolderEntry.removeUnder(browserState.pendingDeleteEntry);
                } else {
                    browserState.removeEntryFromParent(browserState.pendingDeleteEntry, parentEntry);
                }
                clearAdapterSelection();
                browserState.pendingDeleteEntry = null;
                break;
            case FOLDER_DELETION_FAILED:
                browserState.folderDeleting = false;
                browserState.folderDeleteFailed = false;
                browserState.folderDeleteDenied = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.delete_folder_failed_message)).setCancelable(true)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                // Showing a dialog from a finishing activity can throw a BadTokenException, so the
                // dialog is skipped then.
                if (!isFinishing()) {
                    alertDialog.show();
                }
                browserState.pendingDeleteEntry = null;
                break;
            case FOLDER_DELETION_FAILED_BECAUSE_OF_PERMISSIONS:
                browserState.folderDeleting = false;
                browserState.folderDeleteFailed = false;
                browserState.folderDeleteDenied = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Below Lollipop no dialog is shown, and only the flags and the pending entry are
                // reset. From Lollipop on, the OK button leads to openDocumentTree.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // builder and alertDialog are declared in the previous case. All cases of a
                    // switch share one scope, so they are reassigned here.
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.delete_folder_failed_permissions_message)).setCancelable(true)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    openDocumentTree();
                                }
                            });
                    alertDialog = builder.create();
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }
                browserState.pendingDeleteEntry = null;
                break;
            case PLAYLIST_DELETION_SUCCESSFUL:
                browserState.playlistDeleting = false;
                browserState.pendingPlaylist = null;
                clearAdapterSelection();
                break;
            case PLAYLIST_IMPORT_FINISHED:
                browserState.playlistImported = true;
                showImportResultDialog();
                break;
            case PLAYLIST_IMPORT_NAME_ALREADY_EXISTS:
                browserState.playlistNameExists = true;
                showPlaylistExistsDialog();
                break;
            case HIDE_BUTTON_PANELS:
                hideOptionalPanels();
                break;
            case REFRESH_LIST_VIEW_ADAPTER:
                clearAdapterSelection();
                break;
            case INITIALIZE_ADS:
                onResetStub();
                break;
            case METADATA_UPDATED:
                updateNowPlayingInfo();
                break;
            case MULTISELECTION_CHANGED:
                updateMenuVisibility();
                break;
            case DISABLE_MULTISELECT:
                stopSelectionMode();
                break;
            case REQUEST_GDPR_CONSENT:
                onRefreshStub();
                break;
            case FREE_VERSION_PREFERENCES_IMPORT_FAILED:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // No file is passed. The boolean alone selects the failure or success message.
                showPreferencesImportResult((File) null, false);
                break;
            case FREE_VERSION_PREFERENCES_IMPORT_SUCCESS:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showPreferencesImportResult((File) null, true);
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            // ignored
        }
    }

}
