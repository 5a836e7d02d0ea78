package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, ItemClickListener {

    /**
     * Static, so the set is shared by every instance and lasts as long as the process.
     */
    public static final Set openFolders = new HashSet<>();
    private MenuItem addItem;

    private enum FabState {
        INVISIBLE,
        ADD_ROOT_FOLDER,
        ADD_PLAYLIST,
        FINISH_DRAG_SORT,
    }

    private boolean isPaused = false;
    private final BrowserHandler handler = new BrowserHandler(this);
    private Random random = new Random(System.currentTimeMillis());
    private int currentPage = 0;
    public int pageLimit = 18;
    private boolean dragSortEnabled;
    private PlayerService playerService;
    private BrowserDelegate browserDelegate;
    private boolean bound;
    private ViewMode viewMode = ViewMode.LIST_VIEW;
    /**
     * Stays -1 until the display size is stored. The gesture divides by these values.
     */
    private int displayWidth = -1;
    private int displayHeight = -1;
    private int folderSortMode;
    private Float floatStart = null;
    private Float floatEnd = null;
    private long elapsedMillis;
    private int carModeTextColor;
    private int carModeStrokeColor;
    private int nextIconRes;
    private Button addButton2;
    private Button bassDownButton;
    private Button actionButton;
    private ImageButton carModePlayButton;
    private ImageButton nextButton3;
    private Button carModeSeekButton4;
    private ImageButton carModeNextButton;
    private ImageView albumArt;
    private LinearLayout controlsLayout;
    private TextView titleView;
    private TextView artistText;
    private TextView albumText;
    private MyViewFlipper viewFlipper;
    private OutlineTextView titleText;
    private int arrowUpDrawable;
    private int arrowDownDrawable;
    private TableLayout eqTableTwo;
    private TextView composerTitleText;
    private TextView composerText;
    private TextView albumView;
    private TextView emptyView;
    private TextView countView;
    private TextView titleText2;
    private TextView artistLabel;
    private TextView albumLabel;
    private TextView countText;
    private TextView createdTitleText;
    private TextView bitrateText;
    private TextView bitrateTitleText;
    private TextView albumText2;
    private TextView fileTitleText;
    private TextView folderLabel;
    private TextView favoritesView;
    private Button footerButton;
    private TextView folderView;
    private CustomViewPager viewPager;
    private String currentFolderPath;
    private TextView balanceOverlay;
    private AppState browserState;
    private Integer startBalance;
    private Float startVolume;

    /**
     * Runs on the shared thread pool rather than the default serial executor, so one long task
     * does not hold back the others.
     */
    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, PlayerService player) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, player);
        }
    }

    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * The car-mode views may be absent from the layout, so each one is null-checked before it is
     * wired.
     */
    private void setupCarModeButtons() {
        carModePlayButton = (ImageButton) findViewById(R.id.car_mode_play_button);
        if(carModePlayButton != null) {
            carModePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While playState is non-zero this button goes to the previous track.
                    // Otherwise it restores the last played song.
                    if(browserState.playState != 0) {
                        playerPrevious();
                    } else {
                        // In view mode 1 the last played folder entry is rebuilt from its saved
                        // path and its details are queued for scanning before the restore.
                        if(browserState.viewMode == 1) {
                            if(browserState.lastPlayedFolderPath != null && browserState.lastPlayedFolderPath.length() > 0) {
                                browserState.lastPlayedEntry = browserState.getFolderEntry(new File(browserState.lastPlayedFolderPath));
                                browserState.queueDetailsScan(browserState.lastPlayedEntry);
                            }
                        }
                        // The pending-restore flag is cleared before the explicit restore call.
                        browserState.pendingRestore = false;
                        restoreLastPlayedSong(true);
                    }
                }
            });
            // Returning true consumes the long press, so onClick does not also fire after it.
            carModePlayButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPlaybackOptionsMenu(carModePlayButton);
                    return true;
                }
            });
        }

        nextButton3 = (ImageButton) findViewById(R.id.car_mode_prev_button);
        if(nextButton3 != null) {
            if(browserState.showPrevIcon) {
                nextButton3.setImageResource(folderSortMode);
            }
            nextButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPlayerPlaying()) {
                        playerPlay();
                    }
                    setPlayerRepeat(false);
                }
            });
            nextButton3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press only sets isPaused. Returning true keeps the click from
                    // firing as well.
                    isPaused = true;
                    return  true;
                }
            });
            nextButton3.setOnTouchListener(touchListener);
        }

        carModeNextButton = (ImageButton) findViewById(R.id.car_mode_next_button);
        if(carModeNextButton != null) {
            carModeNextButton.setImageResource(nextIconRes);
            carModeNextButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isPaused = true;
                    return true;
                }
            });
            carModeNextButton.setOnTouchListener(touchListener);
            carModeNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPlayerPlaying()) {
                        playerPlay();
                    }
                    savePlayerState();
                    setPlayerCrossfade(false, true);
                }
            });
        }
        updateRepeatButton();
    }

    /**
     * All four seek buttons must exist in the current layout. Button n calls seekByButton(n - 1),
     * so the indexes run 0..3.
     */
    private void setupCarModeSeekButtons() {
        addButton2 = (Button) findViewById(R.id.car_mode_seek_button_1);
        // Buttons 1 and 2 show an arrow on the left when set forward. Buttons 3 and 4 show one on
        // the right when not forward.
        if(browserState.seekButton1Forward) {
            addButton2.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, 0, 0, 0);
        }
        // Single-digit values use 16 sp text and larger values 12 sp. The label ends in "s" for
        // seconds or "%" for percent, for example "5s" or "10%".
        addButton2.setTextSize(browserState.seekButton1Value < 10 ? 16 : 12);
        addButton2.setText(browserState.seekButton1Value + (browserState.seekButton1Seconds ? "s" : "%"));
        addButton2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(0);
            }
        });
        addButton2.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        addButton2.setOnTouchListener(touchListener);
        bassDownButton = (Button) findViewById(R.id.car_mode_seek_button_2);
        if(browserState.seekButton2Forward) {
            bassDownButton.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, 0, 0, 0);
        }
        bassDownButton.setTextSize(browserState.seekButton2Value < 10 ? 16 : 12);
        bassDownButton.setText(browserState.seekButton2Value + (browserState.seekButton2Seconds ? "s" : "%"));
        bassDownButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(1);
            }
        });
        bassDownButton.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        bassDownButton.setOnTouchListener(touchListener);
        actionButton = (Button) findViewById(R.id.car_mode_seek_button_3);
        if(!browserState.seekButton3Forward) {
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDownDrawable, 0);
        }
        actionButton.setTextSize(browserState.seekButton3Value < 10 ? 16 : 12);
        actionButton.setText(browserState.seekButton3Value + (browserState.seekButton3Seconds ? "s" : "%"));
        actionButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(2);
            }
        });
        actionButton.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        actionButton.setOnTouchListener(touchListener);
        carModeSeekButton4 = (Button) findViewById(R.id.car_mode_seek_button_4);
        if(!browserState.seekButton4Forward) {
            carModeSeekButton4.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDownDrawable, 0);
        }
        carModeSeekButton4.setTextSize(browserState.seekButton4Value < 10 ? 16 : 12);
        carModeSeekButton4.setText(browserState.seekButton4Value + (browserState.seekButton4Seconds ? "s" : "%"));
        carModeSeekButton4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(3);
            }
        });
        carModeSeekButton4.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        carModeSeekButton4.setOnTouchListener(touchListener);
    }

    /**
     * Shares only when selection mode is on and the shown list and the track entry point to the
     * same file. If any selected id fails to resolve, nothing is shared. An empty selection still
     * starts the share with no streams.
     */
    private void shareSelectedTracks() {
        if(browserState == null) {
            return;
        }
        if(!browserState.selectionActive) {
            return;
        }
        final BrowseEntry playlistEntry = browserState.listEntry;
        if(browserState.selectedIds == null || playlistEntry == null || browserState.trackEntry == null) {
            return;
        }
        if(!playlistEntry.file.equals(browserState.trackEntry.file)) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(Integer id : browserState.selectedIds) {
            BrowseEntry entry = resolveTrack(playlistEntry, id.intValue());
            if(entry == null) {
                return;
            }
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uris.add(FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.donatg.provider", entry.file));
            } else {
                uris.add(Uri.parse("file://" + entry.file.getAbsolutePath()));
            }
        }
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Every file is offered as audio/mpeg whatever its actual format.
        intent.setType("audio/mpeg");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    /**
     * Any failure, including FileProvider rejecting the path, is ignored and no chooser appears.
     */
    private void shareTrack(BrowseEntry entry) {
        if(entry != null) {
            try {
                final Intent share = new Intent(Intent.ACTION_SEND);
                Uri sharedUri;
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    sharedUri = FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.donatg.provider", entry.file);
                } else {
                    sharedUri = Uri.parse("file://" + entry.file.getAbsolutePath());
                }
                share.putExtra(Intent.EXTRA_STREAM, sharedUri);
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.setType("audio/mpeg");
                startActivity(Intent.createChooser(share, "Share via"));
            } catch(Exception e) {
            }
        }
    }

    /**
     * Adds the track to favorites. A null track or missing state does nothing.
     */
    private void playTrack(BrowseEntry track) {
        if(track == null || browserState == null) {
            return;
        }
        browserState.addToFavorites(track);
    }

    private void setAsRingtone(BrowseEntry entry) {
        if(entry != null) {
            try {
                Uri sharedUri = Uri.parse("file://" + entry.file.getAbsolutePath());
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, sharedUri);
                } catch(Throwable t) {
                    AppLog.debugException("MFP.FolderBrowser", "Could not set ringtone.", t);
                }
            } catch(Exception e) {
            }
        }
    }

    private enum ViewMode {
        PLAYING_NOW_VIEW,
        LIST_VIEW,
        EQUALIZER_VIEW,
        CAR_SPORTS_VIEW,
    }

    /**
     * Pager order: playing-now (only if enabled), list, equalizer (only if supported), car mode.
     * Example: playing-now disabled and equalizer supported gives list 0, equalizer 1, car mode 2.
     */
    private int getPagerIndex(ViewMode searchMode) {
        switch(searchMode) {
            case PLAYING_NOW_VIEW:
                return 0;
            case LIST_VIEW: {
                if(browserState.disablePlayingNowScreen) return 0;
                else return 1;
            }
            case CAR_SPORTS_VIEW: {
                if(browserState.disablePlayingNowScreen) {
                    return AppState.equalizerSupported ? 2 : 1;
                } else {
                    return AppState.equalizerSupported ? 3 : 2;
                }
            }
            case EQUALIZER_VIEW: {
                if(browserState.disablePlayingNowScreen) return 1;
                else return 2;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Posted to the UI thread, so the null check on the state happens when it runs, not when it is
     * posted.
     */
    private void setCurrentTrackOnUi(final BrowseEntry entry) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(browserState != null) {
                    browserState.listEntry = entry;
                    setupAdapter();
                }
            }
        });
    }

    /**
     * Needs both the player service and the state. Album art and controls are only changed while
     * playState is non-zero and otherwise keep their visibility.
     */
    private void updateNowPlayingInfo() {
        if(playerService == null || browserState == null)	{
            return;
        }
        if(albumArt != null) {
            if(browserState.playState != 0) {
                albumArt.setVisibility(View.GONE);
            }
        }
        if(controlsLayout != null) {
            if(browserState.playState != 0) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        }
        String infoLine;
        if(titleView != null) {
            infoLine = playerService.getArtist();
            // The "<unknown>" placeholder is shown as blank, the same as a missing value.
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            titleView.setText(infoLine);
        }
        if(artistText != null) {
            infoLine = playerService.getTitle();
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            artistText.setText(infoLine);
        }
        if(albumText != null) {
            infoLine = playerService.getAlbum();
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            albumText.setText(infoLine);
        }
        // Each value is shown or hidden together with its label, so no label appears without text.
        if(composerText != null && composerTitleText != null) {
            if(!TextUtils.isEmpty(browserState.composerInfo)) {
                composerText.setText(browserState.composerInfo);
                composerText.setVisibility(View.VISIBLE);
                composerTitleText.setVisibility(View.VISIBLE);
            } else {
                composerText.setVisibility(View.GONE);
                composerTitleText.setVisibility(View.GONE);
            }
        }
        if(albumView != null && emptyView != null) {
            if(!TextUtils.isEmpty(browserState.albumInfo)) {
                albumView.setText(browserState.albumInfo);
                albumView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                albumView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        }
        if(countView != null && titleText2 != null) {
            if(!TextUtils.isEmpty(browserState.countInfo)) {
                countView.setText(browserState.countInfo);
                countView.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
                titleText2.setVisibility(View.GONE);
            }
        }
        if(artistLabel != null && albumLabel != null) {
            if(!TextUtils.isEmpty(browserState.artistInfo)) {
                artistLabel.setText(browserState.artistInfo);
                artistLabel.setVisibility(View.VISIBLE);
                albumLabel.setVisibility(View.VISIBLE);
            } else {
                artistLabel.setVisibility(View.GONE);
                albumLabel.setVisibility(View.GONE);
            }
        }
        if(countText != null && createdTitleText != null) {
            if(!TextUtils.isEmpty(browserState.createdInfo)) {
                countText.setText(browserState.createdInfo);
                countText.setVisibility(View.VISIBLE);
                createdTitleText.setVisibility(View.VISIBLE);
            } else {
                countText.setVisibility(View.GONE);
                createdTitleText.setVisibility(View.GONE);
            }
        }
        if(bitrateText != null && bitrateTitleText != null) {
            if(!TextUtils.isEmpty(browserState.bitrateInfo)) {
                bitrateText.setText(browserState.bitrateInfo);
                bitrateText.setVisibility(View.VISIBLE);
                bitrateTitleText.setVisibility(View.VISIBLE);
            } else {
                bitrateText.setVisibility(View.GONE);
                bitrateTitleText.setVisibility(View.GONE);
            }
        }
        if(albumText2 != null && fileTitleText != null) {
            if(browserState.currentEntry != null && browserState.currentEntry.file != null) {
                albumText2.setText(browserState.currentEntry.file.getAbsolutePath());
                albumText2.setVisibility(View.VISIBLE);
                fileTitleText.setVisibility(View.VISIBLE);
            } else {
                albumText2.setVisibility(View.GONE);
                fileTitleText.setVisibility(View.GONE);
            }
        }
        if(folderView != null && folderLabel != null && favoritesView != null) {
            if(!TextUtils.isEmpty(browserState.folderInfo)) {
                folderView.setText(browserState.folderInfo);
                folderLabel.setVisibility(View.VISIBLE);
                folderView.setVisibility(View.VISIBLE);
                folderView.setVisibility(View.VISIBLE);
                favoritesView.setVisibility(View.GONE);
            } else {
                // With no folder text, the folder label and the favorites view are shown only
                // while playing. Otherwise they keep their visibility.
                if(browserState.playState != 0) {
                    folderLabel.setVisibility(View.VISIBLE);
                    favoritesView.setVisibility(View.VISIBLE);
                }
                folderView.setVisibility(View.GONE);
            }
        }
        if(eqTableTwo != null) {
            eqTableTwo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title modes are "off", "changing" and "scrolling". Any other value leaves both views
     * unchanged. No player service hides both views.
     */
    private void updateTrackDisplay() {
        if(playerService == null || browserState.carModeTitleTextType.equals("off"))	{
            if(viewFlipper != null) {
                viewFlipper.setVisibility(View.GONE);
            }
            if(titleText != null) {
                titleText.setVisibility(View.GONE);
            }
        } else {
            if(browserState.carModeTitleTextType.equals("changing")) {
                if(titleText != null) {
                    titleText.setVisibility(View.GONE);
                }
                if(viewFlipper == null)	{
                    return;
                }
                viewFlipper.setVisibility(View.VISIBLE);

                List<String> trackLines = playerService.getTrackInfoLines();
                if(trackLines == null || trackLines.size() == 0) {
                    viewFlipper.setVisibility(View.GONE);
                    return;
                }

                // Stops the flipper and clears it before refilling, so repeated calls do not pile
                // up old lines.
                viewFlipper.stopFlipping();
                viewFlipper.removeAllViews();
                // dpToPx truncates, so very low densities could give 0. The stroke is kept at 1 px
                // or more.
                int strokeWidth = dpToPx(2.0f, this);
                if(strokeWidth < 1) {
                    strokeWidth = 1;
                }
                for(String trackLine : trackLines) {
                    OutlineTextView tv = new OutlineTextView(getApplicationContext());
                    tv.setText(trackLine);
                    //noinspection deprecation
                    tv.setTextColor(getResources().getColor(carModeTextColor));
                    //noinspection deprecation
                    tv.setStrokeColor(getResources().getColor(carModeStrokeColor));
                    tv.setStrokeWidth(strokeWidth);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    tv.setSingleLine();
                    // Lines starting with "/" are paths. They are cut at the start so the end of
                    // the path stays visible.
                    if(trackLine.startsWith("/")) {
                        tv.setEllipsize(TextUtils.TruncateAt.START);
                    }
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    viewFlipper.addView(tv);
                }

                viewFlipper.startFlipping();
            } else if(browserState.carModeTitleTextType.equals("scrolling")) {
                if(viewFlipper != null) {
                    viewFlipper.setVisibility(View.GONE);
                }
                if(titleText == null) {
                    return;
                }
                titleText.setVisibility(View.VISIBLE);
                if(playerService != null) {
                    try {
                        titleText.setText(playerService.getDisplayTitle() + "   ");
                        titleText.startScroll();
                    } catch(Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Density is densityDpi / 160 and the result is truncated. Example: 480 dpi gives 3.0, so 2 dp
     * is 6 px. At 120 dpi, 2 dp gives 1 px.
     */
    public static int dpToPx(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return (int) (dp * density);
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive. Messages that
     * arrive after it is collected or destroyed are dropped.
     */
    private static class BrowserHandler extends Handler {
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser activity) {
            browserRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            FolderBrowser activity = browserRef.get();
            if(activity != null && !activity.destroyed) {
                activity.processMessage(msg);
            }
        }
    }

    /**
     * viewMode is set before paging, so updateViewSwitchButtons sees the new mode.
     */
    private void showListView() {
        viewMode = ViewMode.LIST_VIEW;
        viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
        updateViewSwitchButtons();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if(!browserState.allowBalanceGesture && !browserState.allowVolumeGesture) {
                return super.dispatchTouchEvent(ev);
            }
            final int action = MotionEventCompat.getActionMasked(ev);
            // Any action other than a second finger going down or a move clears the gesture's
            // start values and passes the event on, so lifting a finger ends the gesture and the
            // next one needs a fresh second-finger touch.
            if(action == MotionEvent.ACTION_POINTER_DOWN) {//down
                // floatEnd keeps the X position and floatStart the Y position where the second
                // finger went down. Volume and balance at that moment are the baseline the gesture
                // moves from.
                floatEnd = ev.getX();
                floatStart = ev.getY();
                startVolume = browserState.getVolumeFraction();
                startBalance = browserState.balance;
            }
            else if(action == MotionEvent.ACTION_MOVE) {
                // keep tracking the running gesture
            }
            else {
                floatEnd = null;
                floatStart = null;
                startVolume = null;
                startBalance = null;
                return super.dispatchTouchEvent(ev);
            }
            // A move with no recorded start, such as a one-finger drag, is handled as a normal
            // touch.
            if (startVolume == null || floatEnd == null || floatStart == null) {
                return super.dispatchTouchEvent(ev);
            }
            // Exactly two pointers are needed. A third finger passes the event through without
            // changing anything.
            if (MotionEventCompat.getPointerCount(ev) != 2) {
                return super.dispatchTouchEvent(ev);
            }
            // two fingers side by side change the volume, one above the other the balance
            boolean isHorizontal = Math.abs(MotionEventCompat.getX(ev, 0) - MotionEventCompat.getX(ev, 1)) > Math.abs(MotionEventCompat.getY(ev, 0) - MotionEventCompat.getY(ev, 1));
            if(isHorizontal && !browserState.allowVolumeGesture) {
                return super.dispatchTouchEvent(ev);
            }
            if(!isHorizontal && !browserState.allowBalanceGesture) {
                return super.dispatchTouchEvent(ev);
            }
            // Moves less than 40 ms after the last applied step are consumed but not applied, so
            // there are at most about 25 updates per second.
            if (System.currentTimeMillis() - elapsedMillis < 40)
                return true;
            elapsedMillis = System.currentTimeMillis();

            // A cancel copy of the event is sent to the child views first, so a list or button
            // under the fingers stops tracking the touch while the gesture changes sound.
            final MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            //reset sub views
            super.dispatchTouchEvent(cancel);
            if(isHorizontal)
            {
                // Vertical travel over the display height, scaled by 1.5. Example: height 1000 px,
                // fingers move up 200 px, start 0.4 gives 0.4 + 0.3 = 0.7. The result is clamped
                // to 0..1.
                float volume = -(ev.getY() - floatStart) / displayHeight * 1.5f + startVolume;
                if(volume > 1) volume = 1;
                if(volume < 0) volume = 0;
                browserState.setVolumeFraction(volume);
                return super.dispatchTouchEvent(ev);
            }
            else
            {
                // Horizontal travel over the display width, scaled so a full width equals 200
                // balance steps. Example: width 1000 px, fingers move right 250 px, start 0 gives
                // moving -0.25 and balance +50. The result is clamped to -100..100.
                float moving = -(ev.getX() - floatEnd) / displayWidth;
                int balance = startBalance - (int)(moving * 200);
                if(balance > 100) balance = 100;
                if(balance < -100) balance = -100;
                // The balance is stored on the state before the player service re-applies the
                // volume.
                browserState.balance = balance;
                playerService.applyVolume(1.0f);
            }

        }
        catch (Exception dte) {// something went wrong
            return super.dispatchTouchEvent(ev);
        }
        // Only the balance path reaches here. The volume path has already returned.
        try {
            if (balanceOverlay != null) {
                balanceOverlay.setText("" + browserState.balance);
                balanceOverlay.setVisibility(View.VISIBLE);
                // Pending hide messages are removed first, so each balance step restarts the 3000
                // ms timer and the overlay stays visible while the gesture goes on.
                handler.removeMessages(AppEvent.REMOVE_BALANCE_VALUE_OVERLAY.ordinal());
                handler.sendEmptyMessageDelayed(AppEvent.REMOVE_BALANCE_VALUE_OVERLAY.ordinal(), 3000);
            }
        }
        catch(Exception ignored)
                {
                }
            return true;
    }

    /**
     * With root folders showing, this ends drag sorting. In a playlist it opens the
     * create-playlist dialog. Otherwise it opens RootFoldersActivity with request code 4.
     */
    private void onFolderButtonClick() {
        if(browserState.showingRootFolders) {
            stopDragSort();
        } else if(browserState.listEntry != null && browserState.listEntry.isPlaylist) {
            showCreatePlaylistDialog(null, false);
        } else {
            startActivityForResult(new Intent(this, RootFoldersActivity.class), 4);
        }
    }

}
