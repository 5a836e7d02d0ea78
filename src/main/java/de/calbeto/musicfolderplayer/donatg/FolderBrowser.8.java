package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.d_2;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements
        ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, c_2.a_2,
        Slider.a_2, Slider.b,
        FolderListCallback {

    public static final Set openFolders = new HashSet<>();

    private final BrowserHandler handler = new BrowserHandler(this);
    private d_2 imageLoader;

    private AppState browserState;

    private c_2 drawer;

    private TextView backgroundText;
    private boolean foreground;
    private boolean destroyed;
    private boolean bound;
    private boolean scrollSmooth;
    private boolean dragSortEnabled;
    private int currentPage = 0;
    public int pageLimit = 18;
    private int lastVisiblePosition;
    private ViewMode viewMode = ViewMode.LIST_VIEW;
    private PlayerService playerService;
    private FolderListAdapter listAdapter;

    private TextView titleText;
    private TextView artistText;
    private LinearLayout bottomBar;
    private TextView durationView;

    private LinearLayout backlightPanel;
    private boolean folderLoaded;
    private boolean started;

    private LinearLayout sleepTimerPanel;

    private TextView balanceView;
    private TextView createdTitleText;
    private TextView statusText;
    private TextView currentTimeView;
    private TextView albumText;
    private Slider seekSlider2;

    private Button primaryButton;
    private Button secondaryButton;

    private int backlightSetting;
    private int folderSortMode;
    private int lastSelectedPosition;

    private int arrowUpDrawable;
    private int arrowDownDrawable;

    private LinearLayoutManager layoutManager;

    private int fileCount;
    private CharSequence[] entryNames;

    private MenuItem repeatMenuItem;
    private MenuItem shuffleMenuItem;
    private MenuItem addItem;
    private MenuItem menuItemSecond;
    private MenuItem menuItemThird;
    private MenuItem favoriteRemoveItem;

    private WindowManager windowManager;

    /**
     * executeOnExecutor requires API 11; the lint check is suppressed here.
     */
    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer,
                Void> t, PlayerService service) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, service);
        }
    }

    /**
     * A weak reference lets the activity be collected while messages are queued. Messages arriving
     * after onDestroy are dropped.
     */
    private static class BrowserHandler extends Handler {
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            browserRef = new WeakReference<>(browser);
        }

        @Override
        public void handleMessage(Message msg) {
            FolderBrowser browser = browserRef.get();
            if (browser == null || browser.destroyed) {
                return;
            }
            browser.processMessage(msg);
        }
    }

    private enum ViewMode {
        PLAYING_NOW_VIEW, LIST_VIEW,
        EQUALIZER_VIEW, CAR_SPORTS_VIEW
    }

    private enum FabState {
        INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT
    }

    /**
     * Leaving mode 4 (as read from arrowUpDrawable) drops the special entry and its cached
     * listings. Any real mode change also empties the back stack, so Back cannot return into the
     * previous mode's folders.
     */
    private void setDisplayMode(int mode) {
        if (browserState.arrowUpDrawable == 4 &&
                mode != 4) {
            browserState.specialModeEntry = null;
            browserState.folderListings.clear();
        }
        if (browserState.getShuffleMode() != mode) {
            browserState.backStack.clear();
        }
        browserState.setShuffleMode(mode);
        updateShuffleButton();
        sendWidgetUpdate();
    }

    private void refreshForMode(int mode) {
        browserState.viewMode = mode;
        applySettings();
        // Mode 0 needs a complete folder scan. With no scan, an empty scan, or root folders
        // enabled but no root entry yet, it rescans instead of building the list.
        if (browserState.viewMode == 0) {
            if (browserState.rescanRequired || browserState.allFolderEntry == null
                    || browserState.allFolderEntry.folders.size() == 0 ||
                    (browserState.rootFoldersEnabled &&
                            browserState.rootVirtualEntry == null)) {
                String s = getString(
                        R.string.scan_storage_text);
                if (browserState.scanSource.equalsIgnoreCase(
                        "cache_scan_results")) {
                    s = getString(
                            R.string.loading_cached_scan_text);
                }
                // The flag is set before the dialog and refresh start, and rescanRequired is
                // cleared only after the refresh has been started.
                browserState.scanInProgress = true;
                showScanProgressDialog(s, true, true);
                browserState.startFolderRefresh(true, false);
                browserState.rescanRequired = false;
            } else {
                // Only jump to a root when the current folder is not among the known folders
                if (browserState.currentFolder == null ||
                        browserState.currentFolder.directory == null ||
                        !browserState.allFolderEntry.folders.
                                contains(browserState.currentFolder.directory)) {
                    if (browserState.rootFoldersEnabled &&
                            browserState.audioRootFolders.size() > 0 &&
                            browserState.rootVirtualEntry != null) {
                        setCurrentTrackOnUi(browserState.rootVirtualEntry);
                    } else {
                        setCurrentTrackOnUi(browserState.allFolderEntry);
                    }
                }
                // The new adapter is attached before the old one is released, so the list is never
                // left without an adapter.
                FolderListAdapter oldAdapter = this.listAdapter;
                this.listAdapter = new FolderListAdapter(this,
                        browserState, imageLoader,
                        backlightSetting, this);
                attachRecyclerView(false);
                setTitle(R.string.app_name);
                if (oldAdapter != null) {
                    oldAdapter.release();
                }
            }
        } else {
            browserState.loadRootFolders(false, false);
            // The all-folders entry is not used as the current folder in this mode; it is replaced
            // by the entry for a null directory.
            if (browserState.allFolderEntry != null &&
                    browserState.currentFolder != null &&
                    browserState.currentFolder == browserState.allFolderEntry) {
                setCurrentTrackOnUi(
                        browserState.getFolderEntry(
                                (File) null));
            }
            if (browserState.currentFolder == null) {
                if (browserState.rootFoldersEnabled &&
                        browserState.audioRootFolders.size() > 0 &&
                        browserState.rootVirtualEntry != null) {
                    setCurrentTrackOnUi(browserState.rootVirtualEntry);
                } else {
                    setCurrentTrackOnUi(
                            browserState.getFolderEntry(
                                    (File) null));
                }
            } else {
                if (browserState.rootFoldersEnabled &&
                        browserState.audioRootFolders.size() > 0 &&
                        browserState.rootVirtualEntry != null) {
                    setCurrentTrackOnUi(browserState.rootVirtualEntry);
                } else {
                    setCurrentTrackOnUi(browserState.
                            getFolderEntry(browserState.currentFolder.directory));
                }
            }
            openFolder(browserState.currentFolder, false);
            browserState.queueDetailsScan(browserState.currentFolder);
            if (browserState.parentEntry != null) {
                browserState.updateCurrentRoot(browserState.parentEntry);
            }
        }
        // Re-applying the current entry and reloading the adapter runs for both branches, and only
        // once an adapter exists.
        if (browserState.currentEntry != null
                && this.listAdapter != null) {
            browserState.setCurrentEntry(browserState.currentEntry);
            this.listAdapter.reload(true);
        }
    }

    private void showSleepTimerDialog() {
        if (isFinishing()) {
            return;
        }
        int selection = 0;

        // The names are built once and reused. Index 0 is "end of track"; indices 1..48 are 5..240
        // minutes in 5-minute steps, so index 3 reads "15 <minutes>".
        if (entryNames == null) {
            entryNames = new CharSequence[49];
            entryNames[0] = getString(
                    R.string.sleep_timer_dialog_end_of_track);
            String s = getString(
                    R.string.sleep_timer_dialog_minutes);
            int index = 0;
            while (index < 48) {
                index++;
                entryNames[index] = ((5 * index) + " " + s);
            }
        }
        int checkedItem = -1;
        // Mode 1 (end of track) keeps selection 0. A timed timer between 5 and 120 minutes maps
        // back to its list index, e.g. 1500 s / 300 = 5. Anything else selects nothing (-1).
        if (browserState.sleepTimerMode != 1) {
            if (browserState.sleepTimerMode == 2 &&
                    browserState.sleepTimerSeconds >= 5 * 60 &&
                    browserState.sleepTimerSeconds <= 120 * 60) {
                // specific amount of time
                selection = browserState.sleepTimerSeconds / (60 * 5);
            } else {
                selection = -1;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.sleep_timer_dialog_title)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton(getString(android.R.string.cancel), null);
        // A choice is pre-checked and a Stop button offered only while a timer is running.
        if (browserState.sleepTimerActive) {
            builder.setPositiveButton(getString(
                    R.string.sleep_timer_dialog_stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    cancelSleepTimer(true);
                }
            });
            checkedItem = selection;
        }
        builder.setSingleChoiceItems(entryNames, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (which == 0) {
                    browserState.sleepTimerMode = 1;
                } else {
                    browserState.sleepTimerMode = 2;
                    // This is the inverse of the index mapping above: which = 4 gives 1200 s.
                    browserState.sleepTimerSeconds = 5 * 60 * which;
                }
                // The start time is recorded before the timer is marked active, so the service
                // never sees an active timer with an old start time.
                browserState.sleepTimerStartTime = System.currentTimeMillis();
                di.cancel();
                browserState.sleepTimerActive = true;
                playerService.updateSleepTimer();
                sleepTimerPanel.setVisibility(View.VISIBLE);
                applySettings();
                // Only one countdown task exists at a time. Picking a new duration while it runs
                // reuses it and only changes the mode, seconds and start time.
                if (browserState.sleepTimerTask == null) {
                    browserState.sleepTimerTask = new PlaylistManager(
                            playerService);
                    // Before API 11 executeOnExecutor does not exist, so the task runs through
                    // plain execute().
                    if (Build.VERSION.SDK_INT < 11) {
                        browserState.sleepTimerTask.execute((Void[]) null);
                    } else {
                        VoidTaskRunner.execute(browserState.sleepTimerTask);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
            dialog.getListView().setSelection(selection);
        }
    }

    /**
     * Kept in its own class so the API 11 executeOnExecutor call is reached only after the
     * caller's SDK check.
     */
    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> t) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private void updateSleepTimerText() {
        durationView.setText(formatDuration(browserState.sleepTimerRemaining));
    }

    private void cancelSleepTimer(boolean z1) {
        browserState.sleepTimerActive = false;
        if (browserState.sleepTimerTask != null) {
            // The running flag is cleared before cancel(true), so the task stops even if it does
            // not react to the interrupt.
            browserState.sleepTimerTask.setRunning(false);
            browserState.sleepTimerTask.cancel(true);
            browserState.sleepTimerTask = null;
        }
        // The sleep-timer-finished path passes false and calls seekPlayback(1.0F) itself at the
        // end.
        if (z1) {
            seekPlayback(1.0F);
        }
        sleepTimerPanel.setVisibility(View.GONE);
    }

    private void onSleepTimerFinished() {
        cancelSleepTimer(false);
        // The toast and the paused UI state are only applied while the activity is alive. The
        // service is paused whenever it is bound.
        if (!destroyed) {
            Toast toast = Toast.makeText(this, getString(
                    R.string.sleep_timer_finished_toast), Toast.LENGTH_LONG);
            toast.show();
            setPaused(true);
        }
        if (playerService != null) {
            playerService.pausePlayback();
        }
        playerSkipNext();
        playerPlay();
        seekPlayback(1.0F);
        exitApp();
    }

    private void toggleSortPanel() {
        browserState.sortPanelVisible = !browserState.sortPanelVisible;
        applySettings();
        // The panel is shown only in list view. Toggling in another view flips the stored flag but
        // keeps the bar hidden.
        if (browserState.sortPanelVisible && viewMode == ViewMode.LIST_VIEW) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void toggleBacklightPanel() {
        browserState.backlightPanelVisible = !browserState.backlightPanelVisible;
        applySettings();
        if (browserState.backlightPanelVisible && viewMode == ViewMode.LIST_VIEW) {
            backlightPanel.setVisibility(View.VISIBLE);
        } else {
            backlightPanel.setVisibility(View.GONE);
        }
    }

    private void showBacklightDialog() {
        CharSequence[] items = new CharSequence[]{
                getString(R.string.backlight_dialog_dim),
                getString(R.string.backlight_dialog_allow_off),
                getString(R.string.backlight_dialog_always_on)
        };
        // All dialogs here check isFinishing(), because showing a dialog on a finishing activity
        // fails with a bad window token.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backlight_dialog_title);
        builder.setSingleChoiceItems(items, browserState.backlightSetting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // The chosen list index is stored directly: 0 dim, 1 allow off, 2 always
                        // on. The wake lock is re-acquired only when the service is bound.
                        browserState.backlightSetting = which;
                        di.cancel();
                        if (playerService != null) {
                            playerService.acquireWakeLock(browserState.
                                    backlightSetting, false);
                        }
                        applySettings();
                    }
                });
        AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showSortDialog() {
        if (isFinishing()) {
            return;
        }
        final Dialog sortDialog = new Dialog(this);
        sortDialog.setContentView(R.layout.sorting_dialog);
        sortDialog.setTitle(R.string.sort_dialog_title);
        RadioButton radioButton = null;
        // Folder sorting 0 is name, 1 path, 2 date. Any other value leaves no button checked.
        switch (browserState.folderSorting) {
            case 0:
                radioButton = (RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_name);
                break;
            case 1:
                radioButton = (RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_path);
                break;
            case 2:
                radioButton = (RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_date);
                break;
        }
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
        final android.widget.CheckBox reverseFolderCb =
                (android.widget.CheckBox) sortDialog.findViewById(
                        R.id.sort_dialog_reverse_folder_sorting);
        if (reverseFolderCb != null) {
            reverseFolderCb.setChecked(browserState.reverseFolderSorting);
        }
        radioButton = null;
        // File sorting 0 is name, 1 date.
        switch (browserState.fileSorting) {
            case 0:
                radioButton = (RadioButton) sortDialog.findViewById(
                        R.id.sort_files_by_name);
                break;
            case 1:
                radioButton = (RadioButton) sortDialog.findViewById(
                        R.id.sort_files_by_date);
                break;
        }
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
        final android.widget.CheckBox reverseFileCb =
                (android.widget.CheckBox) sortDialog.findViewById(
                        R.id.sort_dialog_reverse_file_sorting);
        if (reverseFileCb != null) {
            reverseFileCb.setChecked(browserState.reverseFileSorting);
        }
        final android.widget.Button okButton =
                (android.widget.Button) sortDialog.findViewById(
                        R.id.sort_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no button is checked, both sort values fall back to 0 (by name).
                int nFolderSort = 0;
                if (((RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_name)).isChecked()) {
                    nFolderSort = 0;
                } else if (((RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_path)).isChecked()) {
                    nFolderSort = 1;
                } else if (((RadioButton) sortDialog.findViewById(
                        R.id.sort_folders_by_date)).isChecked()) {
                    nFolderSort = 2;
                }
                int nFileSort = 0;
                if (((RadioButton) sortDialog.findViewById(
                        R.id.sort_files_by_name)).isChecked()) {
                    nFileSort = 0;
                } else if (((RadioButton) sortDialog.findViewById(
                        R.id.sort_files_by_date)).isChecked()) {
                    nFileSort = 1;
                }

                boolean bReverseFolderSort = reverseFolderCb.isChecked();
                boolean bReverseFileSort = reverseFileCb.isChecked();

                sortDialog.dismiss();

                applySortOrder(nFolderSort, nFileSort,
                        bReverseFolderSort, bReverseFileSort);
            }
        });
        sortDialog.show();
        if (!isFinishing()) {
            sortDialog.show();
        }
    }

    private void applySortOrder(int folderSort, int fileSort,
                                boolean bReverseFolderSort, boolean bReverseFileSort) {
        boolean changed =
                (browserState.folderSorting != folderSort) ||
                        (browserState.fileSorting != fileSort) ||
                        (browserState.reverseFolderSorting != bReverseFolderSort) ||
                        (browserState.reverseFileSorting != bReverseFileSort);

        // An unchanged selection skips both the settings write and the re-sort.
        if (!changed) {
            return;
        }

        browserState.folderSorting = folderSort;
        browserState.fileSorting = fileSort;
        browserState.reverseFolderSorting = bReverseFolderSort;
        browserState.reverseFileSorting = bReverseFileSort;

        // Settings are stored before re-sorting, so the persisted order matches what is displayed.
        browserState.storeSettings();

        browserState.refreshSorting();
    }

    private void showInfoDialog() {
        if (isFinishing()) {
            return;
        }
        String info = getText(R.string.info_dialog_message).toString();
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        // The placeholders are replaced only when the package info is found. Otherwise the message
        // is shown with them unreplaced.
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            info = info.replace("{%VERSION}", pi.versionName);
            info = info.replace("{%REVISIONHISTORY}",
                    getString(R.string.revision_history));
            info = info.replace("{%RESOURCES}",
                    getString(R.string.resources));
            info = info.replace("{%MARKET_LINK}",
                    getString(R.string.google_play_link_donate_version));
        } catch (PackageManager.NameNotFoundException e1) {
        }
        SpannableString msg = new SpannableString(info);
        // Links are added to the text before it is handed to the dialog. Clicking them also needs
        // the movement method set after show().
        Linkify.addLinks(msg, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(android.R.string.ok), null)
                .setMessage(msg)
                .create();
        if (!isFinishing()) {
            dialog.show();
            // The message view exists only once the dialog is shown, hence the lookup after
            // show().
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setTextSize(14.0F);
            }
        }
    }

    @Override
    public void a(Slider slider, boolean fromUser,
                  float oldValuePercent, float newValuePercent,
                  int oldValue, int newValue) {
        // Programmatic slider updates are ignored, so refreshing the position from playback does
        // not seek.
        if (!fromUser) return;
        if (slider == seekSlider2) {
            final int duration = getDuration();
            // Seeking to or past the end is ignored.
            if (newValue >= duration) {
                return;
            }
            setPlaybackPosition(newValue, true);
            String time = FolderModel.formatTime(newValue);
            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
            if (albumText != null) {
                albumText.setText(time);
            }
        } else {
            // font size slider: preview the chosen size
            pageLimit = newValue + 10;
            balanceView.setTextSize(pageLimit);
            balanceView.setText(getString(R.string.font_size_dialog_example) + " " + pageLimit);
        }
    }

    @Override
    public void a_() {
        savePlayerState();
    }

}
