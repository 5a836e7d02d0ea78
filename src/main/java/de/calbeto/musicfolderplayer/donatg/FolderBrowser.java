package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b,
        ItemClickListener {
    private static final String TAG = "MFP.FolderBrowser";

    /**
     * Must match the request code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERM_READ_STORAGE = 5;

    /**
     * Uses the thread pool instead of the default serial executor, so this task can run alongside
     * other AsyncTasks. The service is the task's only parameter.
     */
    static class ServiceTaskExecutor {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{service});
        }
    }

    /**
     * Same as ServiceTaskExecutor, for tasks without parameters.
     */
    static class VoidTaskExecutor {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Holds the activity weakly so delayed messages cannot keep a destroyed activity alive.
     * Messages that arrive after collection or destroy are dropped.
     */
    private static class BrowserHandler extends Handler {
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            browserRef = new WeakReference<>(browser);
        }

        @Override
        public void handleMessage(Message message) {
            FolderBrowser browser = browserRef.get();
            if (browser != null && !browser.destroyed) {
                browser.processMessage(message);
            }
        }
    }

    private enum ViewMode {
        PLAYING_NOW_VIEW,
        LIST_VIEW,
        EQUALIZER_VIEW,
        CAR_SPORTS_VIEW
    }

    private enum FabState {
        INVISIBLE,
        ADD_ROOT_FOLDER,
        ADD_PLAYLIST,
        FINISH_DRAG_SORT
    }

    /**
     * Counts live instances for logging only. The finalizer decrements it on the finalizer thread.
     */
    private static volatile int instanceCount;
    /**
     * Static, so it stays true for the rest of the process once any instance has run onCreate.
     */
    private static boolean created;
    // Country codes of the locales for which countryFlag is set
    public static final Set openFolders = new HashSet<>();
    private MenuItem playlistMenuItem;
    private MenuItem settingsMenuItem;
    private MenuItem helpMenuItem;
    private MenuItem exitMenuItem;
    private WindowManager windowManager;
    private boolean fullScreen;
    private int screenWidth;
    private int screenHeight;
    private boolean landscape;
    private boolean tablet;
    private BrowserAdapter listAdapter;
    private ContextMenuRecyclerView recyclerView;
    private FastScroller fastScroller;
    private ImageButton playPauseButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private Button seekButton1;
    private Button seekButton2;
    private Button seekButton3;
    private Button seekButton4;
    private ImageView coverImage;
    private LinearLayout footerLayout;
    private ImageView shuffleImage;
    private ImageView repeatImage;
    private TextView titleText;
    private TextView artistText;
    private FloatingActionButton floatingActionButton;
    private Slider positionSlider;
    private OutlineTextView carTitleText;
    private MyViewFlipper viewFlipper;
    private TextView carArtistText;
    private TextView carTimeText;
    private LinearLayout carControlsLayout;
    private LinearLayout carSeekLayout;
    private LinearLayout equalizerLayout;
    private LinearLayout playingNowLayout;
    private TextView sleepTimerText;
    private LinearLayout bottomBarLayout;
    private Slider volumeSlider;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView folderInfoText;
    private Drawable checkedIcon;
    private Drawable blueStarDrawable;
    private android.widget.ImageButton smallPreviousButton;
    private android.widget.ImageButton smallPlayButton;
    private android.widget.ImageButton smallNextButton;
    private CustomViewPager viewPager;
    private ViewsPagerAdapter pagerAdapter;
    private CheckBox equalizerEnabledCheckBox;
    private LinearLayout equalizerBandsLayout;
    private TableLayout equalizerTable;
    private TextView albumText;
    private TableLayout infoTable;
    private TextView trackNumberText;
    private TextView durationText;
    private TextView positionText;
    private TextView folderText;
    private TextView fileNameText;
    private TextView genreText;
    private TextView yearText;
    private TextView bitrateText;
    private TextView sampleRateText;
    private TextView formatText;
    private TextView sizeText;
    private TextView pathText;
    private TextView composerText;
    private TextView commentText;
    private TextView albumArtistText;
    private TextView playlistPositionText;
    private TextView remainingTimeText;
    private ImageButton carPlayPauseButton;
    private ImageButton carRewindButton;
    private ImageButton carForwardButton;
    private Button carSeekButton1;
    private Button carSeekButton2;
    private Button carSeekButton3;
    private Button carSeekButton4;
    private com.mikepenz.materialdrawer.d.h bookmarksDrawerItem;
    private int backlightSetting;
    private int playIconRes;
    private int pauseIconRes;
    private int nextIconRes;
    private int previousIconRes;
    private int folderSortMode;
    private int arrowUpDrawable;
    private int arrowDownDrawable;
    private int reverseFileSort;
    private int carModeTextColor;
    private int carModeStrokeColor;
    private AppState browserState;
    private boolean destroyed;
    private boolean listInitialized;
    private CharSequence[] sortOptions;
    private long startTime;
    private Float currentSpeed;
    private Integer pendingSeekPosition;
    private String currentFolderPath;
    private int themeRes;
    private List<Slider> bandSliders;
    private List<TextView> bandLabels;
    private List<ToggleButton> bandToggles;
    private TextView bassBoostLabel;
    private TextView virtualizerLabel;
    private CheckBox bassBoostCheckBox;
    private Slider bassBoostSlider;
    private Slider virtualizerSlider;
    private CheckBox virtualizerCheckBox;
    private CheckBox loudnessCheckBox;
    private TextView presetLabel;
    private TextView balanceLabel;
    private a.a.a.c primaryOverlay;
    private a.a.a.c secondaryOverlay;
    private int[] bandLevels;
    private TextView emptyListText;
    private long lastBackPressTime;
    private boolean countryFlag;
    private d_2 imageLoader;
    private c_2 drawer;
    private LinearLayoutManager layoutManager;
    private boolean drawerOpen;
    private DialogHelper dialogHelper;
    private com.mikepenz.materialdrawer.d.h playlistsDrawerItem;
    private long lastClickTime;
    private boolean folderLoaded;
    private EqualizerController equalizer;
    private ProgressDialog progressDialog;
    private PlaylistManager playlistManager;
    private PlayerService player;
    private MenuRefresher appIndexer;
    private ActionBarHelper analyticsHelper;
    private String pendingAction;
    private boolean restoredState;
    private MenuItem sortMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem viewModeMenuItem;
    private MenuItem equalizerMenuItem;
    private MenuItem sleepTimerMenuItem;
    private MenuItem shuffleMenuItem;
    private MenuItem repeatMenuItem;
    private boolean dragging = false;
    /**
     * Created in the field initializer so it already exists when onCreate hands it to AppState.
     */
    private final BrowserHandler handler = new BrowserHandler(this);
    public MediaScannerConnection mediaScannerConnection = null;
    private Random random = new Random(System.currentTimeMillis());
    private int counter = 0;
    private int scrollPosition = Integer.MIN_VALUE;
    private int scrollOffset = Integer.MIN_VALUE;
    public int listTextSize = 18;
    private ViewMode currentView = ViewMode.LIST_VIEW;
    private int lastSelectedPosition = -1;
    private int lastSelectedOffset = -1;
    private Float pendingSpeed = null;
    private Float pendingPitch = null;
    // Repeats seeking while a seek button is held down
    View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
        // Non-null exactly while a press is tracked. ACTION_DOWN creates it and ACTION_UP removes
        // the pending run and clears it.
        private Handler repeatHandler;
        private int pressedViewId;
        // Runs 500 ms after ACTION_DOWN, then reschedules itself every 250 ms, seeking once per
        // run until the view is no longer pressed.
        Runnable seekRunnable = new Runnable() {
            @Override
            public void run() {
                boolean forward = false;
                // This default of 3 applies only to the forward and rewind buttons, which take
                // their unit from seekButton1InSeconds, so each step is 3 seconds or 3% of the
                // duration.
                int seekAmount = 3;
                boolean inSeconds;
                View view;
                if (pressedViewId == FolderBrowser.this.forwardButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.forwardButton;
                    forward = true;
                } else if (pressedViewId == FolderBrowser.this.rewindButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.rewindButton;
                } else if (pressedViewId == FolderBrowser.this.seekButton1.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton1Amount;
                    forward = FolderBrowser.this.browserState.seekButton1Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.seekButton1;
                } else if (pressedViewId == FolderBrowser.this.seekButton2.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton2Amount;
                    forward = FolderBrowser.this.browserState.seekButton2Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton2InSeconds;
                    view = FolderBrowser.this.seekButton2;
                } else if (pressedViewId == FolderBrowser.this.seekButton3.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton3Amount;
                    forward = FolderBrowser.this.browserState.seekButton3Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton3InSeconds;
                    view = FolderBrowser.this.seekButton3;
                } else if (pressedViewId == FolderBrowser.this.seekButton4.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton4Amount;
                    forward = FolderBrowser.this.browserState.seekButton4Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton4InSeconds;
                    view = FolderBrowser.this.seekButton4;
                } else if (FolderBrowser.this.carForwardButton != null && pressedViewId == FolderBrowser.this.carForwardButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.carForwardButton;
                    forward = true;
                } else if (FolderBrowser.this.carRewindButton != null && pressedViewId == FolderBrowser.this.carRewindButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.carRewindButton;
                } else if (FolderBrowser.this.carSeekButton1 != null && pressedViewId == FolderBrowser.this.carSeekButton1.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton1Amount;
                    forward = FolderBrowser.this.browserState.seekButton1Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton1InSeconds;
                    view = FolderBrowser.this.carSeekButton1;
                } else if (FolderBrowser.this.carSeekButton2 != null && pressedViewId == FolderBrowser.this.carSeekButton2.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton2Amount;
                    forward = FolderBrowser.this.browserState.seekButton2Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton2InSeconds;
                    view = FolderBrowser.this.carSeekButton2;
                } else if (FolderBrowser.this.carSeekButton3 != null && pressedViewId == FolderBrowser.this.carSeekButton3.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton3Amount;
                    forward = FolderBrowser.this.browserState.seekButton3Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton3InSeconds;
                    view = FolderBrowser.this.carSeekButton3;
                } else if (FolderBrowser.this.carSeekButton4 != null && pressedViewId == FolderBrowser.this.carSeekButton4.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton4Amount;
                    forward = FolderBrowser.this.browserState.seekButton4Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton4InSeconds;
                    view = FolderBrowser.this.carSeekButton4;
                } else {
                    return;
                }
                // Rescheduling depends on the pressed state, so the loop ends once the view is
                // released even before ACTION_UP clears repeatHandler.
                if (view != null && view.isPressed()) {
                    int offset;
                    // The amount is either a percentage of the duration or a number of seconds
                    if (!inSeconds) {
                        // Percentage of the duration in ms, truncated by integer division. For
                        // example, a duration of 200000 ms and an amount of 5 gives 10000 ms.
                        offset = FolderBrowser.this.getDuration() * seekAmount / 100;
                    } else {
                        // Seconds to ms, so an amount of 10 gives 10000.
                        offset = seekAmount * 1000;
                    }
                    if (FolderBrowser.this.player != null) {
                        if (forward) {
                            FolderBrowser.this.player.seekRelative(offset);
                        } else {
                            FolderBrowser.this.player.seekRelative(-offset);
                        }
                    }
                    if (repeatHandler != null) {
                        try {
                            repeatHandler.postDelayed(this, 250L);
                        } catch (Exception e) {}
                    }
                }
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    {
                        // A further ACTION_DOWN during a tracked press is consumed, so only one
                        // repeat loop runs at a time.
                        if (repeatHandler != null) {
                            return true;
                        }
                        pressedViewId = view.getId();
                        repeatHandler = new Handler();
                        // A touch released within 500 ms never runs seekRunnable.
                        repeatHandler.postDelayed(seekRunnable, 500L);
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    {
                        if (repeatHandler == null) {
                            return false;
                        }
                        repeatHandler.removeCallbacks(seekRunnable);
                        // The dragging flag is reset on every tracked release.
                        FolderBrowser.this.dragging = false;
                        repeatHandler = null;
                        break;
                    }
                default:
                    break;
            }
            // Returning false lets the view run its own touch handling, which sets the pressed
            // state that seekRunnable checks through isPressed().
            return false;
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // player is assigned only when the binder is this service's LocalBinder.
            if (binder != null && binder instanceof PlayerService.LocalBinder) {
                FolderBrowser.this.player = ((PlayerService.LocalBinder) binder).getService();
                if (FolderBrowser.this.player != null) {
                    FolderBrowser.this.player.setInBackground(false);
                    FolderBrowser.this.player.onActivityBound();
                }
                // Posted after 100 ms through the handler, so it is dropped if the activity is
                // destroyed in the meantime.
                FolderBrowser.this.handler.sendEmptyMessageDelayed(AppEvent.PLAYERSERVICE_CONNECTED.ordinal(), 100L);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not on unbindService,
            // so player stays set until then or until the next connect.
            FolderBrowser.this.player = null;
        }
    };

    static {
        // Entries must be upper case because onCreate upper-cases the locale country before the
        // lookup.
        openFolders.add("AU");
        openFolders.add("AT");
        openFolders.add("BE");
        openFolders.add("CA");
        openFolders.add("DE");
        openFolders.add("FI");
        openFolders.add("FR");
        openFolders.add("GR");
        openFolders.add("IE");
        openFolders.add("IT");
        openFolders.add("NL");
        openFolders.add("NZ");
        openFolders.add("PT");
        openFolders.add("SG");
        openFolders.add("ES");
        openFolders.add("SE");
        openFolders.add("US");
        openFolders.add("UK");
        openFolders.add("MX");
        openFolders.add("PH");
        openFolders.add("RU");
        openFolders.add("TH");
        openFolders.add("TR");
    }

    public FolderBrowser() {
        instanceCount++;
        MfpLog.info(TAG, "FolderBrowser constructor called. Instances: " + instanceCount);
    }

    @Override
    protected void finalize() throws Throwable {
        instanceCount--;
        MfpLog.info(TAG, "FolderBrowser finalizer called. Instances: " + instanceCount);
        super.finalize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        created = true;

        // Without storage permission on Android 6.0 and later, only the request screen is shown
        // and onCreate returns early. Everything after this point assumes permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            folderLoaded = true;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.storage_access);
            ((android.widget.Button) findViewById(R.id.storage_access_request_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestStoragePermission();
                    }
                }
            });
            requestStoragePermission();
            return;
        }

        // The flag is read and cleared at once, so only the first onCreate after it is set sees
        // startUp as true. Later recreations see false.
        boolean startUp = AppState.mediaScanEnabled;
        AppState.mediaScanEnabled = false;
        boolean freshInstall = false;

        if (startUp) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            int lastVersion = prefs.getInt("appVersionCode", -1);
            boolean scanExecuted = prefs.getBoolean("rootFoldersScanned", false);
            // No stored version code and no finished root scan counts as a fresh install. Only
            // this case marks a scan as running and calls createOrGetInstance with true.
            if (lastVersion == -1 && !scanExecuted) {
                AppState.scanRunning = true;
                browserState = AppState.createOrGetInstance(this.getApplicationContext(), handler, true);
                freshInstall = true;
            } else {
                browserState = AppState.getInstance(this.getApplicationContext(), handler);
            }
        } else {
            browserState = AppState.getInstance(this.getApplicationContext(), handler);
        }

        // 0 means it was never recorded, so the first start time is kept across later launches.
        if (browserState.firstStartMillis == 0l) {
            browserState.firstStartMillis = System.currentTimeMillis();
        }

        if (browserState.colorScheme.equalsIgnoreCase("dark")) {
            themeRes = R.style.MusicFolderPlyer_Dark_Theme;
        } else {
            themeRes = R.style.MusicFolderPlyer_Light_Theme;
        }

        // Holds the row layout resource chosen by compactList.
        backlightSetting = browserState.compactList ? R.layout.recycler_view_row_compact : R.layout.recycler_view_row;
        // The theme must be set before super.onCreate and before any view is inflated, otherwise
        // the default theme is used.
        setTheme(themeRes);
        super.onCreate(savedInstanceState);

        browserState.onPreferenceChanged("app", "startup");
        browserState.onEventName(browserState.viewMode == 0 ? "ViewMode_Flat" : "ViewMode_Explorer");
        imageLoader = ImageLoaderProvider.getImageLoader(this);
        // Covers both system recreation and a recreation requested through recreatePending. The
        // flag is consumed here so it applies only once.
        restoredState = savedInstanceState != null || browserState.recreatePending;
        browserState.recreatePending = false;
        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        // Playback state is reset only on a fresh launch, never on a recreation.
        if (!restoredState) {
            browserState.resetPlaybackState();
        }

        setPaused(false);

        currentFolderPath = browserState.folderToBeShownAfterStartup;

        // Falls back to storagePath when no startup folder was set.
        if (currentFolderPath == null && browserState.storagePath != null) currentFolderPath = browserState.storagePath;

        if (!browserState.storageScanned) {
            showScanProgressDialog(getString(R.string.scan_storage_text), true, true);
        }

        Resources res = getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null && config.locale != null && config.locale.getCountry() != null) {
                String country = config.locale.getCountry();
                if (openFolders.contains(country.toUpperCase())) {
                    countryFlag = true;
                }
            }
        }

        Intent intent = this.getIntent();
        // player is still null here because binding starts only below, so openFromIntent always
        // receives false from this call.
        if (!restoredState && intent != null && intent.getData() != null && intent.getData().getPath() != null) {
            // Open the folder containing the requested file
            openFromIntent(intent, player != null);
        } else
            browserState.lastFile = null;

        // Start and bind to player service
        startService(new Intent(this, PlayerService.class));
        // Because the service was started explicitly first, unbinding alone does not stop it.
        bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);

        BrowseEntry.audioFilesLabel = getString(R.string.audio_files);
        BrowseEntry.foldersLabel = getString(R.string.folders);

        // The order of attrs must match the indices read below. For example, index 4 is
        // R.attr.undo_icon. A missing attribute yields 0.
        int[] attrs = { R.attr.play_icon, R.attr.pause_icon, R.attr.next_icon, R.attr.previous_icon, R.attr.undo_icon, R.attr.forward_icon,
                R.attr.rewind_icon, R.attr.shuffle_icon, R.attr.text_color, R.attr.text_outline_color };
        TypedArray ta = getTheme().obtainStyledAttributes(themeRes, attrs);
        playIconRes = ta.getResourceId(0, 0);
        pauseIconRes = ta.getResourceId(1, 0);
        nextIconRes = ta.getResourceId(2, 0);
        previousIconRes = ta.getResourceId(3, 0);
        folderSortMode = ta.getResourceId(4, 0);
        arrowUpDrawable = ta.getResourceId(5, 0);
        arrowDownDrawable = ta.getResourceId(6, 0);
        reverseFileSort = ta.getResourceId(7, 0);
        carModeTextColor = ta.getResourceId(8, 0);
        carModeStrokeColor = ta.getResourceId(9, 0);

        checkedIcon = getApplicationContext().getResources().getDrawable(R.drawable.star_orange);
        blueStarDrawable = getApplicationContext().getResources().getDrawable(R.drawable.star_blue);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appIndexer = new MenuRefresher();
        }

        if (Build.VERSION.SDK_INT >= 14) {
            analyticsHelper = new ActionBarHelper();
        }
        // The content view must be set before findViewById, initDrawer and bindViews can find
        // their views.
        setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initDrawer(toolbar, savedInstanceState);

        if (!startUp) {
            updateDrawerItems();
            if (browserState.showDrawerOnStart) {
                addFolderItems(drawer.a(5L));
            }
        }

        bindViews();

        updateBottomBar();

        startTime = System.currentTimeMillis();

        updateRepeatButton();

        // Hardware volume keys control the music stream while this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent mainIntent = getIntent();
        // Only on startup, and only for actions with this prefix, is the action kept for later
        // handling.
        if (startUp && mainIntent != null && mainIntent.getAction() != null && mainIntent.getAction().startsWith("de.calbeto")) {
            pendingAction = mainIntent.getAction();
        }

        if (browserState.startupMode != 0) {
            browserState.resumeFlag = true;
        }

        onStateUpdateStub();

        // Restoring the start folder is skipped on a fresh install and when viewMode is 0.
        if (startUp) {
            if (browserState.viewMode != 0 && !freshInstall) {
                restoreStartupState();
            }

            if (browserState.startupMode != 0) {
                refreshPlaybackControls();
            }
        } else {
            refreshPlaybackControls();
        }

        // When a key is absent, Integer.MIN_VALUE marks it as having no saved scroll position, the
        // same value as the field defaults.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition", Integer.MIN_VALUE);
            scrollOffset = savedInstanceState.getInt("scrollPositionOffset", Integer.MIN_VALUE);
            if (browserState != null && browserState.searchPending) {
                startSearch(browserState.searchQuery, false, null, false);
            }
        }

        if (analyticsHelper != null) {
            analyticsHelper.setHomeButtonEnabled2(this, true);
        }

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        showPendingDialogs();

        // These are posted through the handler, so they are dropped if the activity is destroyed
        // before the delay ends.
        handler.sendEmptyMessageDelayed(AppEvent.INITIALIZE_FIREBASE.ordinal(), 100l);
        handler.sendEmptyMessageDelayed(AppEvent.INITIALIZE_ADS.ordinal(), 500l);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERM_READ_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant the activity restarts with the same intent, so onCreate runs
                    // again and takes the full path.
                    this.finish();
                    startActivity(this.getIntent());
                } else { // "Try again" screen
                    TextView tv = (TextView) findViewById(R.id.storage_access_request_text);
                    if (tv != null) tv.setVisibility(View.VISIBLE);
                    android.widget.Button b = (android.widget.Button) findViewById(R.id.storage_access_request_button);
                    if (b != null) b.setVisibility(View.VISIBLE);
                }
            default:
                break;
        }
    }

    /**
     * Sets the current entry, opens listEntry, schedules an optional scroll and a details scan,
     * and signals STARTUP_COMPLETE 500 ms later.
     */
    private void restoreStartupState() {
        if (browserState.useRootEntry) {
            this.setCurrentTrackOnUi(browserState.rootVirtualEntry);
        } else {
            // With exactly one custom root folder, that folder becomes the start folder. A missing
            // path or a path that is not a directory resets it to null.
            if (browserState.useCustomAudioFolders && browserState.audioRootFolders != null && browserState.audioRootFolders.size() == 1) {
                browserState.startFolder = new File(browserState.audioRootFolders.get(0));
                if (!browserState.startFolder.exists() || !browserState.startFolder.isDirectory()) {
                    browserState.startFolder = null;
                }
            }
            this.setCurrentTrackOnUi(browserState.getFolderEntry(browserState.startFolder));
        }

        openFolder(browserState.listEntry, false);

        // The scroll is queued only for a non-empty folder path and a scroll index above 0.
        if (browserState.folderToBeShownAfterStartup != null && browserState.folderToBeShownAfterStartup.length() > 0
                && browserState.folderToBeShownScrollIndex > 0) {
            queueScroll(Integer.valueOf(browserState.folderToBeShownScrollIndex), Integer.valueOf(0), true, true);
        }

        browserState.queueDetailsScan(browserState.listEntry);

        if (!browserState.autostartLastPlayedFile) {
            File lastFile = browserState.lastFile;
        }

        handler.sendEmptyMessageDelayed(AppEvent.STARTUP_COMPLETE.ordinal(), 500l);
    }

}
