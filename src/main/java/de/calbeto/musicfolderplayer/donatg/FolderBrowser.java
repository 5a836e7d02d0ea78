package de.calbeto.musicfolderplayer.donatg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import de.calbeto.musicfolderplayer.donatg.search.SearchResultsAdapter;
import de.calbeto.musicfolderplayer.donatg.search.SearchResultsProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import quickaction.ActionItem;
import quickaction.QuickAction;
import support.ads.core.AdManager;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, Drawer.OnDrawerItemClickListener, Slider.OnPositionChangeListener, Slider.OnThumbPressedListener,
        ItemClickListener {
    private static final String TAG = "MFP.FolderBrowser";

    /**
     * Must match the request code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERM_READ_STORAGE = 5;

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
    public static final Set countryCodes = new HashSet<>();
    private MenuItem playlistMenuItem;
    private MenuItem settingsMenuItem;
    private MenuItem helpMenuItem;
    private MenuItem exitMenuItem;
    private WindowManager windowManager;
    private boolean fullScreen;
    private int displayWidth;
    private int displayHeight;
    private boolean landscape;
    private boolean tablet;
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
    private TextView artistText;
    private FloatingActionButton actionFab;
    private Slider seekSlider;
    private MyViewFlipper viewFlipper;
    private TextView carArtistText;
    private TextView carTimeText;
    private LinearLayout carControlsLayout;
    private LinearLayout carSeekLayout;
    private LinearLayout bottomBar2;
    private LinearLayout playingNowLayout;
    private TextView sleepTimeLeftView;
    private LinearLayout bottomBarLayout;
    private Slider volumeSlider;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView folderInfoText;
    private Drawable checkedIcon;
    private Drawable blueStarDrawable;
    private android.widget.ImageButton smallPreviousButton;
    private android.widget.ImageButton smallPlayButton;
    private android.widget.ImageButton smallNextButton;
    private CustomViewPager viewPager;
    private CheckBox equalizerCheckBox;
    private LinearLayout equalizerBandsLayout;
    private TableLayout eqPresetTable;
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
    private ImageButton carModePlayButton;
    private ImageButton carRewindButton;
    private ImageButton carForwardButton;
    private Button carSeekButton1;
    private Button carSeekButton2;
    private Button carSeekButton3;
    private Button carSeekButton4;
    private PrimaryDrawerItem rootFoldersDrawerItem;
    private int rowLayoutRes;
    private int playIconRes;
    private int pauseIconRes;
    private int nextIconRes;
    private int previousIconRes;
    private int undoIconRes;
    private int forwardIconRes;
    private int rewindIconRes;
    private int shuffleIconRes;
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
    private List<Slider> sliders;
    private List<TextView> bandLabels;
    private List<ToggleButton> presetButtons;
    private TextView bassBoostLabel;
    private TextView virtualizerLabel;
    private CheckBox bassBoostCheckBox;
    private Slider bassBoostSlider;
    private Slider virtualizerSlider;
    private CheckBox virtualizerCheckBox;
    private CheckBox loudnessCheckBox;
    private TextView activePresetLabel;
    private TextView balanceLabel;
    private QuickAction equalizerPopup;
    private QuickAction playbackOptionsPopup;
    private int[] bandLevels;
    private TextView emptyListText;
    private long lastBackPressTime;
    private boolean countryFlag;
    private ImageLoader imageLoader;
    private Drawer drawer;
    private LinearLayoutManager layoutManager;
    private boolean drawerOpen;
    private PrimaryDrawerItem playlistsDrawerItem;
    private long lastClickTime;
    private boolean storageAccessScreenShown;
    private EqualizerWrapper equalizer;
    private ProgressDialog progressDialog;
    private PlaylistManager playlistManager;
    private PlayerService playerService;
    private MenuRefresher menuRefresher;
    private ActionBarHelper actionBarHelper;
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
    public MediaScannerConnection mediaScanner = null;
    private Random random = new Random(System.currentTimeMillis());
    private int counter = 0;
    private int scrollPosition = Integer.MIN_VALUE;
    private int scrollOffset = Integer.MIN_VALUE;
    public int listTextSize = 18;
    private ViewMode viewMode = ViewMode.LIST_VIEW;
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
                // their unit from seekButton1Seconds, so each step is 3 seconds or 3% of the
                // duration.
                int seekAmount = 3;
                boolean inSeconds;
                View view;
                if (pressedViewId == FolderBrowser.this.forwardButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.forwardButton;
                    forward = true;
                } else if (pressedViewId == FolderBrowser.this.rewindButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.rewindButton;
                } else if (pressedViewId == FolderBrowser.this.seekButton1.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton1Value;
                    forward = FolderBrowser.this.browserState.seekButton1Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.seekButton1;
                } else if (pressedViewId == FolderBrowser.this.seekButton2.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton2Value;
                    forward = FolderBrowser.this.browserState.seekButton2Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton2Seconds;
                    view = FolderBrowser.this.seekButton2;
                } else if (pressedViewId == FolderBrowser.this.seekButton3.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton3Value;
                    forward = FolderBrowser.this.browserState.seekButton3Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton3Seconds;
                    view = FolderBrowser.this.seekButton3;
                } else if (pressedViewId == FolderBrowser.this.seekButton4.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton4Value;
                    forward = FolderBrowser.this.browserState.seekButton4Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton4Seconds;
                    view = FolderBrowser.this.seekButton4;
                } else if (FolderBrowser.this.carForwardButton != null && pressedViewId == FolderBrowser.this.carForwardButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.carForwardButton;
                    forward = true;
                } else if (FolderBrowser.this.carRewindButton != null && pressedViewId == FolderBrowser.this.carRewindButton.getId()) {
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.carRewindButton;
                } else if (FolderBrowser.this.carSeekButton1 != null && pressedViewId == FolderBrowser.this.carSeekButton1.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton1Value;
                    forward = FolderBrowser.this.browserState.seekButton1Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton1Seconds;
                    view = FolderBrowser.this.carSeekButton1;
                } else if (FolderBrowser.this.carSeekButton2 != null && pressedViewId == FolderBrowser.this.carSeekButton2.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton2Value;
                    forward = FolderBrowser.this.browserState.seekButton2Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton2Seconds;
                    view = FolderBrowser.this.carSeekButton2;
                } else if (FolderBrowser.this.carSeekButton3 != null && pressedViewId == FolderBrowser.this.carSeekButton3.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton3Value;
                    forward = FolderBrowser.this.browserState.seekButton3Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton3Seconds;
                    view = FolderBrowser.this.carSeekButton3;
                } else if (FolderBrowser.this.carSeekButton4 != null && pressedViewId == FolderBrowser.this.carSeekButton4.getId()) {
                    seekAmount = FolderBrowser.this.browserState.seekButton4Value;
                    forward = FolderBrowser.this.browserState.seekButton4Forward;
                    inSeconds = FolderBrowser.this.browserState.seekButton4Seconds;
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
                        offset = FolderBrowser.this.getPlayerDuration() * seekAmount / 100;
                    } else {
                        // Seconds to ms, so an amount of 10 gives 10000.
                        offset = seekAmount * 1000;
                    }
                    if (FolderBrowser.this.playerService != null) {
                        if (forward) {
                            FolderBrowser.this.playerService.seekBy(offset);
                        } else {
                            FolderBrowser.this.playerService.seekBy(-offset);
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
                case MotionEvent.ACTION_CANCEL:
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
            // playerService is assigned only when the binder is this service's LocalBinder.
            if (binder != null && binder instanceof PlayerService.LocalBinder) {
                FolderBrowser.this.playerService = ((PlayerService.LocalBinder) binder).getService();
                if (FolderBrowser.this.playerService != null) {
                    FolderBrowser.this.playerService.setInBackground(false);
                    FolderBrowser.this.playerService.markBound();
                }
                // Posted after 100 ms through the handler, so it is dropped if the activity is
                // destroyed in the meantime.
                FolderBrowser.this.handler.sendEmptyMessageDelayed(AppEvent.PLAYERSERVICE_CONNECTED.ordinal(), 100L);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not on unbindService,
            // so playerService stays set until then or until the next connect.
            FolderBrowser.this.playerService = null;
        }
    };

    private boolean pendingScrollJump;

    private int pendingScrollPosition;

    private int pendingScrollOffset;

    private boolean firstStart;

    private boolean pendingRefresh;

    private Slider carSeekSlider;
    private OutlineTextView titleText;
    private TextView bitrateTitleText;
    private TextView countText;
    private TextView fileTitleText;
    private LinearLayout seekButtonsPanel;
    private int uncheckingPresetId = 0;
    private TextView favoritesView;
    private TextView folderView;
    private TextView playlistsView;
    private TextView countView;
    private TextView statusText;
    private ImageButton previousButton;
    private ImageButton nextButton;

    private MenuItem shareItem;

    private FolderNavigator dragSortHelper;

    private MenuItem searchItem;

    private MenuItem addFavoriteMenuItem;
    private MenuItem removeFavoriteMenuItem;
    private MenuItem startSelectionMenuItem;
    private MenuItem endSelectionMenuItem;
    private MenuItem selectionActionMenuItem;
    private MenuItem addToPlaylistMenuItem;
    private MenuItem selectionRemoveMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem deselectAllMenuItem;

    /**
     * Runs on the thread pool instead of the default serial executor, so these tasks do not queue
     * behind other AsyncTasks.
     */
    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer, Void> aTask, PlayerService pService) {
            aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{pService});
        }
    }

    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            // The cast picks the varargs overload, and doInBackground receives a null params
            // array.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }
    private TextView titleText2;
    private TextView artistView;
    private Button addButton2;
    private Button bassDownButton;
    private boolean isPaused = false;
    private FolderModel progressTask;
    private boolean bound;
    private FolderListAdapter listAdapter;
	private int lastPage;
	private boolean paused;
	private boolean restarted;
	private Button actionButton;
	private ImageView playStateImage;
	private LinearLayout listLayout;
	private LinearLayout carSportsLayout;
	private LinearLayout sliderLayout;
	private ImageButton playButton;
	private BrowserPagerAdapter pagerAdapter;
	private boolean scanRunning;
	private MenuItem optionsMenuItem;
	private boolean initialized = false;
	private int progressCount = 0;
	private Button prevButton;
	private ImageView albumArtView;
	private ImageView albumArt;
	private TextView titleView;
	private LinearLayout seekbarPanel;
	private TextView balanceOverlay;
	private TextView emptyView;
	private Button shuffleButton2;
	private Float pendingFloatValue;
	private Integer pendingIntegerValue;
	private long lastGestureStepMillis;
	private boolean dragSortEnabled;
	private MenuItem favoriteRemoveItem;
	private MenuItem menuItemSecond;
	private Float storedFloatValue = null;
	private static final String SAVED_STATE_SCROLL_POS = "scrollPosition";
	private static final String SAVED_STATE_SCROLL_POS_OFFSET = "scrollPositionOffset";
	private FileChooserDialog fileChooserDialog;
	private android.widget.ImageButton folderListButton;
	private android.widget.ImageButton equalizerButton;
	private android.widget.ImageButton carModeButton;
	
	private LinearLayout buttonPanel;
	private LinearLayout sleepTimerPanel;
	private MenuItem menuItemSleep;
	private TextView albumView;
	private TableLayout trackInfoTable;
	private AdManager adManager;


	private long lastTouchTime;
  private MenuItem menuDeselectAll;
  private boolean deferScroll;
  private boolean pendingScrollForce;
  private TextView albumText2;
  private boolean carViewFromList;
  private int[] shuffleDialogModes;
  private boolean scrollSuppressed;
  private PlaybackUiUpdater playbackUiUpdater;
  private Float gestureStartY = null;

    private TextView backgroundText;
    private boolean foreground;
    private boolean scrollSmooth;
    private int lastVisiblePosition;
    private boolean started;

    private TextView fontSizeExampleView;
    private TextView createdTitleText;

    private Button primaryButton;
    private Button secondaryButton;

    private int fileCount;
    private CharSequence[] entryNames;
    private MenuItem menuItemThird;
    private Button stopButton;
    private LinearLayout controlsLayout;
    private ImageView backgroundImage;
    private TextView carModeTotalTime;
    private TextView backlightView;
    private TextView visualizerView;
    private TextView effectsLabel;
    private TextView trackNumberView;
    private TextView folderNameView;
    private Button moreButton;
    private boolean autoPlayPending;
    private int savedListPosition;
    private TextView speedLabel;
    private CheckBox reverbCheckBox;
    private Slider speedSlider;
    private MenuItem shareMenuItem;
	private ImageButton shuffleButton;
	private Button repeatButton;
	private TextView subtitleText;

	private FolderListAdapter currentListAdapter;

	private CheckBox advancedEffectsCheckbox, hz432Checkbox;

	private TextView artistLabel, albumLabel;

    private TextView preampLabel;

	private Slider preampSlider;

    private TableLayout trackDetailsTable;
    private TextView composerTitleText;
    private TextView writerText;
    private TextView writerTitleText;
    private TextView genreTitleText;
    private TextView trackNumberTitleText;
    private TextView createdText;
    private TextView fileText;
    private TextView lyricsTitleText;
    private TextView noLyricsText;
    private TextView lyricsText;
    private LinearLayout imageAndTrackLayout;
    private Float gestureStartX = null;
    private Button footerButton;
    private Integer startBalance;
    private Float startVolume;
    private Button confirmTrimButton;
    private ImageView coverImageView;
    private android.widget.ImageButton addRemoveFavoritesButton;
    private android.widget.ImageButton sideImageButton;
    private CheckBox optionCheckBox;
    private LinearLayout containerLayout;
    private TextView visibleMsgTeView;
    private TextView favoriteCountView;
    private TextView featuredCoverText;
    private ImageButton playbackSpeedButton;
    private Button suspendButton;
    private Button nextButton2;
    private String currentPath;
    private MenuItem listOptionMenuItem;
	private Button carModeSeekButton4;
	private Button optionsButton;
	private boolean isScrolling;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private ImageView imageView;
	private TextView firstTextView;
	private TextView secondTextView;
	private MenuItem menuItem;

	private class BrowserPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count is the list and car mode pages, plus one for the playing-now page unless
			// it is disabled, plus one for the equalizer when supported, so 2 to 4 pages.
			if ((AppState.equalizerSupported) && !(browserState.disablePlayingNowScreen)) {
				return 4;
			} else if ((AppState.equalizerSupported) && (browserState.disablePlayingNowScreen)) {
				return 3;
			} else if (!(AppState.equalizerSupported) && !(browserState.disablePlayingNowScreen)) {
				return 3;
			} else {
				return 2;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewMode viewMode;
			int layoutId;

			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

			// Positions shift with the same two flags: with the playing-now page disabled the list
			// moves to position 0, and car mode is always the last page.
			switch (position) {
				case 0:
					if (browserState.disablePlayingNowScreen) {
						viewMode = ViewMode.LIST_VIEW;
						layoutId = R.layout.list_view;
					} else {
						viewMode = ViewMode.PLAYING_NOW_VIEW;
						layoutId = R.layout.playing_now;
					}
					break;

				case 1:
					if (browserState.disablePlayingNowScreen) {
						if (AppState.equalizerSupported) {
							viewMode = ViewMode.EQUALIZER_VIEW;
							layoutId = R.layout.equalizer;
						} else {
							viewMode = ViewMode.CAR_SPORTS_VIEW;
							layoutId = R.layout.car_mode;
						}
					} else {
						viewMode = ViewMode.LIST_VIEW;
						layoutId = R.layout.list_view;
					}
					break;

				case 2:
					if (browserState.disablePlayingNowScreen) {
						viewMode = ViewMode.CAR_SPORTS_VIEW;
						layoutId = R.layout.car_mode;
					} else if (AppState.equalizerSupported) {
						viewMode = ViewMode.EQUALIZER_VIEW;
						layoutId = R.layout.equalizer;
					} else {
						viewMode = ViewMode.CAR_SPORTS_VIEW;
						layoutId = R.layout.car_mode;
					}
					break;

				case 3:
					viewMode = ViewMode.CAR_SPORTS_VIEW;
					layoutId = R.layout.car_mode;
					break;

				default:
					viewMode = null;
					layoutId = 0;
					break;
			}

			View pageView = inflater.inflate(layoutId, null);
			container.addView(pageView, 0);

			switch (viewMode) {
				case PLAYING_NOW_VIEW:
					bindPlayingNowViews();
					break;

				case CAR_SPORTS_VIEW:
					initCarModeViews();
					break;

				case EQUALIZER_VIEW:
					initEqualizerViews();
					break;

				case LIST_VIEW:
					recyclerView = (ContextMenuRecyclerView) findViewById(R.id.list);

					recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

						@Override
						public void onScrolled(RecyclerView recycler, int dx,
											   int dy) {
							super.onScrolled(recycler, dx, dy);
						}

						@Override
						public void onScrollStateChanged(
								RecyclerView recycler, int state) {
							super.onScrollStateChanged(recycler, state);
							// Any state other than the idle state counts as scrolling.
							isScrolling = state != RecyclerView.SCROLL_STATE_IDLE;
						}
					});

					RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

					// Without change animations, updated rows rebind in place instead of
					// cross-fading.
					if (animator instanceof SimpleItemAnimator) {
						((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
					}

					layoutManager = new LinearLayoutManager(FolderBrowser.this);
					layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

					recyclerView.setLayoutManager(layoutManager);
					registerForContextMenu(recyclerView);

					setupAdapter();

					dragSortHelper = new FolderNavigator();
					dragSortHelper.setSize(dpToPx(80.0F, FolderBrowser.this));
					dragSortHelper.setColor(-10177034);
					dragSortHelper.setListener(new FolderNavigator.OnHeaderClickListener() {
						@Override
						public void onMove(int from, int to) {
							// Drag moves reported by the helper are passed on as from and to
							// positions.
							FolderBrowser.this.onItemMoved(from, to);
						}
					});

					recyclerView.addItemDecoration(dragSortHelper);
					recyclerView.addOnItemTouchListener(dragSortHelper);
					recyclerView.addOnScrollListener(dragSortHelper.getScrollListener());

					// MIN_VALUE in either field means no saved position. Both are reset after use
					// so a saved position is applied once, and the jump is skipped while the user
					// is scrolling.
					if ((scrollPosition != Integer.MIN_VALUE)
							&& (scrollOffset != Integer.MIN_VALUE)) {

						if (!isScrolling) {
							layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
						}

						scrollPosition = Integer.MIN_VALUE;
						scrollOffset = Integer.MIN_VALUE;
					}

					break;
			}

			// remember the list's scroll position so it can be restored when the list page is recreated
			if ((position != 0) && (layoutManager != null)) {
				// Only saved when a page other than position 0 is created.
				scrollPosition = layoutManager.findFirstVisibleItemPosition();
				View child = layoutManager.getChildAt(0);
				// Offset is the first row's top minus the top padding, e.g. top 40 with padding 16
				// gives 24; 0 when no row is laid out yet.
				scrollOffset = child != null ? child.getTop() - layoutManager.getPaddingTop() : 0;
			}

			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object item) {
			container.removeView((View) item);
		}

		@Override
		public boolean isViewFromObject(View view, Object item) {
			// Each page's key object is its root view, as returned by instantiateItem.
			return view == item;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept, so pages are rebuilt from the current flags.
			return null;
		}
	}

    static {
        // Entries must be upper case because onCreate upper-cases the locale country before the
        // lookup.
        countryCodes.add("AU");
        countryCodes.add("AT");
        countryCodes.add("BE");
        countryCodes.add("CA");
        countryCodes.add("DE");
        countryCodes.add("FI");
        countryCodes.add("FR");
        countryCodes.add("GR");
        countryCodes.add("IE");
        countryCodes.add("IT");
        countryCodes.add("NL");
        countryCodes.add("NZ");
        countryCodes.add("PT");
        countryCodes.add("SG");
        countryCodes.add("ES");
        countryCodes.add("SE");
        countryCodes.add("US");
        countryCodes.add("UK");
        countryCodes.add("MX");
        countryCodes.add("PH");
        countryCodes.add("RU");
        countryCodes.add("TH");
        countryCodes.add("TR");
    }

    public FolderBrowser() {
        instanceCount++;
        AppLog.info(TAG, "FolderBrowser constructor called. Instances: " + instanceCount);
    }

    @Override
    protected void finalize() throws Throwable {
        instanceCount--;
        AppLog.info(TAG, "FolderBrowser finalizer called. Instances: " + instanceCount);
        super.finalize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        created = true;

        // Without storage permission on Android 6.0 and later, only the request screen is shown
        // and onCreate returns early. Everything after this point assumes permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            storageAccessScreenShown = true;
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
        rowLayoutRes = browserState.compactList ? R.layout.recycler_view_row_compact : R.layout.recycler_view_row;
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

        setShuttingDown(false);

        currentFolderPath = browserState.folderToBeShownAfterStartup;

        // Falls back to storagePath when no startup folder was set.
        if (currentFolderPath == null && browserState.storagePath != null) currentFolderPath = browserState.storagePath;

        if (!browserState.rootFoldersScanned) {
            showScanProgressDialog(getString(R.string.scan_storage_text), true, true);
        }

        Resources res = getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null && config.locale != null && config.locale.getCountry() != null) {
                String country = config.locale.getCountry();
                if (countryCodes.contains(country.toUpperCase())) {
                    countryFlag = true;
                }
            }
        }

        Intent intent = this.getIntent();
        // playerService is still null here because binding starts only below, so handleViewIntent always
        // receives false from this call.
        if (!restoredState && intent != null && intent.getData() != null && intent.getData().getPath() != null) {
            // Open the folder containing the requested file
            handleViewIntent(intent, playerService != null);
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
        undoIconRes = ta.getResourceId(4, 0);
        forwardIconRes = ta.getResourceId(5, 0);
        rewindIconRes = ta.getResourceId(6, 0);
        shuffleIconRes = ta.getResourceId(7, 0);
        carModeTextColor = ta.getResourceId(8, 0);
        carModeStrokeColor = ta.getResourceId(9, 0);

        checkedIcon = getApplicationContext().getResources().getDrawable(R.drawable.star_orange);
        blueStarDrawable = getApplicationContext().getResources().getDrawable(R.drawable.star_blue);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            menuRefresher = new MenuRefresher();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBarHelper = new ActionBarHelper();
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
                addFolderItems(drawer.getPosition(5L));
            }
        }

        bindViews();

        updateBottomBar();

        startTime = System.currentTimeMillis();

        updatePlayButtons();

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
            scrollPosition = savedInstanceState.getInt(SAVED_STATE_SCROLL_POS, Integer.MIN_VALUE);
            scrollOffset = savedInstanceState.getInt(SAVED_STATE_SCROLL_POS_OFFSET, Integer.MIN_VALUE);
            if (browserState != null && browserState.searchPending) {
                startSearch(browserState.searchQuery, false, null, false);
            }
        }

        if (actionBarHelper != null) {
            actionBarHelper.setHomeButtonEnabled(this, true);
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
        if (browserState.groupedByAudioFolders) {
            this.setListEntryOnUi(browserState.rootVirtualEntry);
        } else {
            // With exactly one custom root folder, that folder becomes the start folder. A missing
            // path or a path that is not a directory resets it to null.
            if (browserState.useCustomAudioFolders && browserState.audioRootFolders != null && browserState.audioRootFolders.size() == 1) {
                browserState.startFolder = new File(browserState.audioRootFolders.get(0));
                if (!browserState.startFolder.exists() || !browserState.startFolder.isDirectory()) {
                    browserState.startFolder = null;
                }
            }
            this.setListEntryOnUi(browserState.getFolderEntry(browserState.startFolder));
        }

        openFolder(browserState.listEntry, false);

        // The scroll is queued only for a non-empty folder path and a scroll index above 0.
        if (browserState.folderToBeShownAfterStartup != null && browserState.folderToBeShownAfterStartup.length() > 0
                && browserState.folderToBeShownAfterStartupScrollIndex > 0) {
            queueScroll(Integer.valueOf(browserState.folderToBeShownAfterStartupScrollIndex), Integer.valueOf(0), true, true);
        }

        browserState.queueDetailsScan(browserState.listEntry);

        if (!browserState.autostartLastPlayedFile) {
            File lastFile = browserState.lastFile;
        }

        handler.sendEmptyMessageDelayed(AppEvent.STARTUP_COMPLETE.ordinal(), 500l);
    }

    @SuppressLint("NewApi")
    private static Point getDisplaySize(Display display) {
        Point point = new Point();
        try {
            // Display.getSize is missing on older platform levels, where the call raises
            // NoSuchMethodError. The deprecated width and height getters are used instead.
            display.getSize(point);
        } catch (NoSuchMethodError e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            // Intents aimed at the component named ".HtcLinkifyDispatcherActivity" have their
            // component cleared, so the system resolves them again by action and data.
            if ((intent.getComponent() != null) && (".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())))
                intent.setComponent(null);

            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the intent directly, the user is offered a chooser instead.
            super.startActivity(Intent.createChooser(intent, null));
        }
    }

    private void showPendingFolder() {

        if (browserState != null && browserState.folderToShow != null) {

            openFolder(browserState.folderToShow, browserState.showFolderOverview);

            // The pending folder is cleared after use, so a later call does not open it a second
            // time.
            browserState.folderToShow = null;

        }
    }

    private void openFolder(BrowseEntry entry, boolean restoreScroll) {
        // Only directories and virtual entries are opened here. Plain files and null entries are
        // ignored.
        if (entry != null && (entry.file.isDirectory() || entry.collapsed)) {
            if (browserState.multiselectActive) {
                // Selection mode is ended first, so a selection never carries over into another
                // folder.
                endSelectionMode();
            }
            // Virtual entries have no real folder and are not remembered.
            if (!entry.collapsed) {
                browserState.rememberFolder(entry);
            }
            // Remember the scroll position of the folder that is left.
            if (browserState.listEntry != null && browserState.listEntry != entry && recyclerView != null) {
                try {
                    browserState.listEntry.scrollPosition = layoutManager.findFirstVisibleItemPosition();
                    View childAt = layoutManager.getChildAt(0);
                    // The offset is the first visible child's top minus the top padding. A child
                    // at top 40 with padding 16 stores 24. With no child laid out it is 0.
                    browserState.listEntry.scrollOffset = childAt == null ? 0 : childAt.getTop() - layoutManager.getPaddingTop();
                } catch (Exception e) {
                    // the list may not be laid out yet
                }
            }
            // This runs for virtual entries too, so the stored path may not be a real directory.
            browserState.folderToBeShownAfterStartup = entry.file.getAbsolutePath();
            setListEntryOnUi(entry);
            // The checks run in order and the first match wins. A storage root gets its folder
            // name even if it would also match a later check.
            if (browserState.listEntry == browserState.rootVirtualEntry) {
                setTitle(R.string.app_name);
            } else if (browserState.listEntry == browserState.allFolderEntry) {
                setTitle(R.string.app_name);
            } else if (browserState.listEntry == browserState.favoritesEntry) {
                setTitle(R.string.favorites);
            } else if (browserState.listEntry.isStorageRoot) {
                setTitle(browserState.listEntry.file.getName());
            } else if (browserState.listEntry == browserState.playlistsEntry) {
                setTitle(R.string.playlists);
            } else if (browserState.listEntry.visible && browserState.listEntry.title != null) {
                setTitle(browserState.listEntry.title);
            } else if (!entry.isStorageRoot && browserState.currentAudioRoot != null
                    && (browserState.listEntry.file.getAbsolutePath() + "/").startsWith(browserState.currentAudioRoot.getAbsolutePath() + "/")) {
                // Show the path relative to the music root folder.
                String rootPath = browserState.currentAudioRoot.getAbsolutePath();
                String folderPath = browserState.listEntry.file.getAbsolutePath();
                // With root "/sdcard/Music" and folder "/sdcard/Music/Rock/Live" the title is
                // "Rock/Live", without the leading separator. A path no longer than the root plus
                // one character is shown from the root length on.
                if (folderPath.length() > rootPath.length() + 1) {
                    setTitle(folderPath.substring(rootPath.length() + 1));
                } else {
                    setTitle(folderPath.substring(rootPath.length()));
                }
            } else {
                setTitle(browserState.listEntry.file.toString());
            }
            updateBottomBar();
            // Drag sorting stays on only for forceRoot entries. Any other folder switches it off
            // in both the state and the helper.
            if (!entry.forceRoot) {
                browserState.dragEnabled = false;
                if (dragSortHelper != null) {
                    dragSortHelper.setDragSortEnabled(false);
                }
            }
            if (!entry.detailsLoaded) {
                Thread thread = new FolderScanThread(entry, browserState);
                // The minimum priority lets scanning yield to the UI thread. Entries
                // already scanned start no thread.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
            // The restored position comes from listEntry, not from the entry passed in.
            if (restoreScroll) {
                queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition),
                        Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
            }
            browserState.onFolderOpened(browserState.listEntry);
            // This picks the matching navigation item. Hidden non-root entries map to a section
            // item, and everything else selects the entry itself.
            if (!entry.isStorageRoot && !entry.visible) {
                if (entry.sortable) {
                    selectRootFolderItem();
                } else if (entry.forceRoot) {
                    selectFoldersItem();
                } else if (entry.isPlaylist) {
                    selectPlaylistsItem();
                } else if (browserState.groupedByAudioFolders && entry.sortable) {
                    selectRootFolderItem();
                } else {
                    selectRootFolderItem();
                }
            } else {
                selectEntryItem(entry);
            }
            updateMenuVisibility();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from being shown until the state exists.
        if (menu == null) {
            return false;
        }

        if (browserState == null) {
            return false;
        }

        MenuItem seekbarItem = null;
        MenuItem seekButtonsItem = null;
        MenuItem sleepTimerItem = null;
        MenuItem shuffleItem = null;

        MenuItem menuUi;

        menuUi = menu.findItem(R.id.submenu_user_interface);

        if (menuUi != null && menuUi.getSubMenu() != null) {
            try {
                // The user interface submenu items are found by position 1 and 2, so reordering
                // that submenu changes which items are checked and hidden.
                seekbarItem = menuUi.getSubMenu().getItem(1);
                // If the second item fails, the first one found is kept. If the first lookup
                // fails, neither is used.
                try {
                    seekbarItem.setChecked(browserState.showSeekbar);
                    seekButtonsItem = menuUi.getSubMenu().getItem(2);
                    seekButtonsItem.setChecked(browserState.showSeekButtons);
                } catch (Exception e) {
                    // keep the items found so far
                }
            } catch (Exception e) {
                seekbarItem = null;
            }
        }


        // These menu items are shown only while the sleep timer is set to a nonzero number of
        // minutes.
        boolean sleepTimerSet = false;
        if (browserState.sleepTimerSeconds != 0) {
            sleepTimerSet = true;
        }



        // In the equalizer and car views the two submenu items are always hidden.
        if (viewMode == ViewMode.LIST_VIEW || viewMode == ViewMode.PLAYING_NOW_VIEW) {
            if (seekbarItem != null) {
                seekbarItem.setVisible(sleepTimerSet);
            }
            if (seekButtonsItem != null) {
                seekButtonsItem.setVisible(sleepTimerSet);
            }
        } else {
            if (seekbarItem != null) {
                seekbarItem.setVisible(false);
            }
            if (seekButtonsItem != null) {
                seekButtonsItem.setVisible(false);
            }
        }



        // Find action bar items
        shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null) {
            // Sharing is offered only when the setting allows it and there is a current entry.
            if (browserState.showShareActionButton && browserState.currentEntry != null) {
                shareItem.setVisible(true);
            } else {
                shareItem.setVisible(false);
            }
        }

        searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(browserState.showSearchActionButton);
        }

        sleepTimerItem = menu.findItem(R.id.action_sleeptimer);
        shuffleItem = menu.findItem(R.id.action_shuffle);

        if (sleepTimerItem != null) {
            sleepTimerItem.setVisible(sleepTimerSet);
        }

        if (shuffleItem != null) {
            shuffleItem.setVisible(sleepTimerSet);
        }

        // These fields are looked up again on every prepare, before updateMenuVisibility is
        // called.
        addFavoriteMenuItem = menu.findItem(R.id.action_favorite);
        removeFavoriteMenuItem = menu.findItem(R.id.action_favorite_remove);
        startSelectionMenuItem = menu.findItem(R.id.action_multiselect_enable);
        endSelectionMenuItem = menu.findItem(R.id.action_multiselect_disable);
        selectionActionMenuItem = menu.findItem(R.id.action_delete);
        addToPlaylistMenuItem = menu.findItem(R.id.action_add_to_playlist);
        selectionRemoveMenuItem = menu.findItem(R.id.action_remove_from_playlist);
        selectAllMenuItem = menu.findItem(R.id.action_select_all);
        deselectAllMenuItem = menu.findItem(R.id.action_select_none);
        listOptionMenuItem = menu.findItem(R.id.action_sorting);

        updateMenuVisibility();

        if (browserState == null) {
            return super.onPrepareOptionsMenu(menu);
        }


        // Importing a playlist is only offered inside a playlist.
        MenuItem importItem = menu.findItem(R.id.import_playlist);
        if (importItem != null) {
            if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                importItem.setVisible(true);
            } else {
                importItem.setVisible(false);
            }
        }

        // Sorting is only offered for plain folders.
        MenuItem sortingItem = menu.findItem(R.id.action_sorting);
        if (sortingItem != null) {
            // Sorting is shown only when the entry is none of forceRoot, playlist, visible or
            // sortable.
            if (browserState.listEntry != null && !browserState.listEntry.forceRoot && !browserState.listEntry.isPlaylist && !browserState.listEntry.visible &&
                    !browserState.listEntry.sortable) {
                sortingItem.setVisible(true);
            } else {
                sortingItem.setVisible(false);
            }
        }


        MenuItem rescanItem = menu.findItem(R.id.action_rescan);
        // Show menu entry to rescan library. This may not be applicable to all
        // sections of the library.
        if (rescanItem != null) {
            // Rescan is hidden for playlists, forceRoot and visible entries. It is shown when
            // there is no list entry.
            if (browserState.listEntry != null &&
                    (browserState.listEntry.isPlaylist || browserState.listEntry.forceRoot || browserState.listEntry.visible)) {
                rescanItem.setVisible(false);
            } else {
                rescanItem.setVisible(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        // Handled items return true. Unknown ids go to the superclass.
        switch (id) {
            case android.R.id.home:
                showListView();
                return true;
            case R.id.action_select_all:
                selectAll();
                return true;
            case R.id.action_select_none:
                clearSelection();
                return true;
            case R.id.action_share:
                // In multi-select mode the selection is shared. Otherwise the current entry is
                // shared, and nothing happens without one.
                if (browserState.multiselectActive) {
                    shareSelectedTracks();
                } else {
                    if (browserState.currentEntry != null) {
                        shareTrack(browserState.currentEntry);
                    }
                }
                return true;
            case R.id.action_sorting: {
                showSortDialog();
            }
            return true;
            case R.id.action_add_to_playlist:
                addSelectionToPlaylist(browserState.listEntry);
                return true;
            case R.id.import_playlist:
                importPlaylistFile();
                return true;
            case R.id.action_remove_from_playlist:
                removeSelectedTracks(browserState.listEntry);
                return true;
            case R.id.action_delete:
                confirmDeleteSelection(browserState.listEntry);
                return true;
            case R.id.action_multiselect_enable:
                startSelectionMode();
                return true;
            case R.id.action_multiselect_disable: {
                endSelectionMode();
            }
            return true;
            case R.id.action_sleeptimer:
                showSleepTimerDialog();
                return true;
            case R.id.action_shuffle:
                showShuffleDialog();
                return true;
            case R.id.action_favorite:
                if (browserState.currentEntry != null) {
                    addToFavorites(browserState.currentEntry);
                }
                return true;
            case R.id.action_favorite_remove:
                if (browserState.currentEntry != null) {
                    removeFromList(browserState.favoritesEntry, browserState.currentEntry);
                }
                return true;


            case R.id.action_show_seek_buttons:
                toggleSeekButtonsPanel();
                return true;

            case R.id.action_backlight:

                showBacklightDialog();
                return true;
            case R.id.action_show_slider:
                toggleSeekbarPanel();
                return true;
            case R.id.action_info:
                showInfoDialog();
                return true;
            case R.id.action_rescan: {

                // This is the state's view mode, not the activity's viewMode field. Value 0
                // reloads the whole library, and any other value refreshes only the current
                // folder.
                if (browserState.viewMode == 0) {
                    reloadLibrary(true);
                } else {
                    refreshCurrentFolder();
                }
            }
            return true;
            case R.id.action_preferences:
                // Show the preferences screen

                Intent i = new Intent(this, PreferencesActivity.class);
                // Request code 1 marks the result coming back from the preferences screen.
                startActivityForResult(i, 1);
                return true;
            case R.id.action_puchase_full_version:
                onControlsHidden();
                return true;
            case R.id.action_invite_friends:
                browserState.onEventName("inviteFriendsMenuItem");
                showInviteFriends();
                return true;
            case R.id.action_exit_player:
                exitApp();
                return true;
            case R.id.action_search:
                onSearchRequested();
                return true;
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        PlaylistUtils.logAllPlaylists(this);
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
        // No menu without position info or a listed folder.
        if (info == null || browserState == null || browserState.listEntry == null)
            return;
        int pos = info.position;
        BrowseEntry entry = resolveTrack(browserState.listEntry, pos);
        if (entry == null)
            return;

        // A long press in selection mode also adds the pressed row to the selection before the
        // menu is built. Listeners are informed through the handler.
        if (browserState.multiselectActive && !browserState.selectedIds.contains(pos)) {
            browserState.selectedIds.add(pos);
            handler.sendEmptyMessage(AppEvent.MULTISELECTION_CHANGED.ordinal());
            redrawList();
        }

        // When drilled down, position 0 is the parent-folder row, which gets no menu.
        if (browserState.listEntry.viewMode == 0 || browserState.viewMode == 1) {
            // we are in drill-down mode or in list view drilled down.
            if (pos == 0 && browserState.listEntry.parentFile != null)
                // no context menu for parent dir entry.
                return;
        }

        // Menus differ by entry viewMode: 0 and 1 build the folder menu, 2 the track menu and 3
        // the playlist menu.
        switch (entry.viewMode) {
            case 0:
            case 1: {

                // Folder rows get no menu in selection mode.
                if (browserState.multiselectActive)
                    return;

                int menuItemCount = 0;

                boolean deletable = browserState.showDeleteMenuItem;
                boolean resume;
                boolean clear;

                // Resume and clear-history are offered only for folders that have a saved
                // position: a favorite forced root while Playing Now is hidden, the last played
                // subfolder of an enabled entry, or a visible favorite folder.
                if (browserState.disablePlayingNowScreen && entry.forceRoot && entry.favorite) {
                    resume = true;
                    clear = true;
                }
                else if (entry.enabled) {
                    // Allow resume for last listened subfolder
                    BrowseEntry lastE = browserState.getLastPlayedFolderEntry(entry);
                    resume = lastE != null && !lastE.hidden && lastE.favorite;
                    clear = entry.favorite;
                    deletable = false;
                } else if (!entry.hidden) {
                    resume = entry.favorite;
                    clear = entry.favorite;
                    deletable = browserState.showDeleteMenuItem;
                } else {
                    resume = false;
                    clear = false;
                }

                // Forced roots, playlists and visible entries are never deletable, whatever the
                // branches above decided.
                if (entry.forceRoot || entry.isPlaylist || entry.visible)
                    deletable = false;

                menu.setHeaderTitle(getString(R.string.folder_context_menu_title));
                if (resume) {
                    menu.add(0, 3, 0, R.string.folder_context_menu_resume);
                    menuItemCount++;
                }
                if (clear){
                    menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                    menuItemCount++;
                }
                if (deletable){
                    menu.add(0, 15, 0, R.string.folder_context_menu_delete_folder);
                    menuItemCount++;
                }
                // Both items are added together but counted once. The count only has to be
                // non-zero.
                if ((browserState.viewMode == 1) && !entry.forceRoot && !entry.isPlaylist) {
                    menu.add(0, 7, 0, R.string.folder_context_menu_play_folder_and_subfolders);
                    menu.add(0, 8, 0, R.string.folder_context_menu_shuffle_folder_and_subfolders);
                    menuItemCount++;
                }
                if (browserState.listEntry != null && browserState.listEntry.sortable && !(entry.forceRoot || entry.isPlaylist)) {
                    menu.add(0, 13, 0, R.string.context_menu_remove_root_folder);
                    menuItemCount++;
                }
                if (!entry.forceRoot  && entry.audioFiles != null && entry.audioFiles.size() > 0) {
                    menu.add(0, 19, 0, R.string.context_menu_add_all_tracks_to_playlist);
                    menuItemCount++;
                }
                // The folder menu is left with no items when none apply.
                if (menuItemCount == 0)
                    return;
            }
            break;
            case 2: {
                menu.setHeaderTitle(getString(R.string.context_menu_title));
                // A row counts as the current track only while playbackState is not 0.
                boolean isCurrentTrack = browserState.playbackState != 0 && browserState.currentEntry != null && entry.equals(browserState.currentEntry);
                if (!isCurrentTrack && browserState.listEntry.favorite && browserState.listEntry != null && browserState.listEntry.resumeFile != null && browserState.listEntry.resumeFile.equals(entry.file))
                    menu.add(0, 3, 0, R.string.folder_context_menu_resume);
                if (isCurrentTrack) {
                    // Repeat is toggled only outside selection mode, and the label shows the
                    // action the toggle will take.
                    if (!browserState.multiselectActive) {
                        if (browserState.repeatMode)
                            menu.add(0, 0, 0, R.string.context_menu_repeat_off);
                        else
                            menu.add(0, 0, 0, R.string.context_menu_repeat_on);
                    }
                    if (browserState.showDeleteMenuItem && browserState.listEntry != null && !browserState.listEntry.forceRoot && !browserState.listEntry.visible)
                        menu.add(0, 1, 0, R.string.delete);
                } else {
                    BrowseEntry folderEntry = browserState.getParentFolderEntry(entry.file);
                    if (browserState.listEntry != null && !browserState.listEntry.forceRoot && !browserState.listEntry.visible) {
                        if (browserState.showDeleteMenuItem)
                            menu.add(0, 1, 0, R.string.delete);
                        if (!browserState.multiselectActive)
                            menu.add(0, 2, 0, R.string.context_menu_rename);
                    }
                    if (browserState.listEntry != null) {
                        if (!browserState.listEntry.forceRoot && !browserState.listEntry.visible) {
                            if (folderEntry != null && folderEntry.favorite && folderEntry.resumeFile != null && folderEntry.resumeFile.equals(entry.file))
                                menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                        } else {
                            if (browserState.listEntry.resumeFile != null && browserState.listEntry.resumeFile.equals(entry.file))
                                menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                        }
                    }
                }
                menu.add(0, 5, 0, R.string.share);
                if (!browserState.multiselectActive) {
                    if (browserState.isFavoriteEntry(entry))
                        menu.add(0, 10, 0, R.string.context_menu_remove_from_favorites);
                    else if (browserState.listEntry != null && !browserState.listEntry.forceRoot)
                        menu.add(0, 9, 0, R.string.context_menu_add_to_favorites);
                }
                if (browserState.listEntry != null && (browserState.listEntry.forceRoot || browserState.listEntry.visible))
                    menu.add(0, 14, 0, R.string.context_menu_open_origin_folder);
                // Drag sorting is offered only when there are at least two items to reorder.
                if (browserState.listEntry != null && browserState.listEntry.forceRoot && browserState.favoritesEntry != null && browserState.favoritesEntry.audioFiles != null && browserState.favoritesEntry.audioFiles.size() > 1) {
                    if (browserState.dragEnabled)
                        menu.add(0, 12, 0, R.string.drag_sort_disable);
                    else
                        menu.add(0, 11, 0, R.string.drag_sort_enable);
                }
                if (browserState.listEntry != null && browserState.listEntry.visible) {
                    if (browserState.listEntry.audioFiles.size() > 1) {
                        if (browserState.dragEnabled)
                            menu.add(0, 12, 0, R.string.drag_sort_disable);
                        else
                            menu.add(0, 11, 0, R.string.drag_sort_enable);
                    }
                    menu.add(0, 17, 0, R.string.context_menu_remove_from_playlist);
                } else
                    menu.add(0, 16, 0, R.string.context_menu_add_to_playlist);
                if (browserState.multiselectActive) {
                    menu.add(0, 22, 0, R.string.multi_select_disable);
                } else
                    menu.add(0, 21, 0, R.string.multi_select_enable);
            }
            break;
            case 3: {
                if (browserState.dragEnabled)
                    menu.add(0, 12, 0, R.string.drag_sort_disable);
                else {
                    if (browserState.playlistFiles != null && browserState.playlistFiles.size() > 1)
                        menu.add(0, 11, 0, R.string.drag_sort_enable);
                    // Delete and rename are withheld for the playlist that is currently open while
                    // a current entry exists, and for forced roots.
                    if (browserState.currentEntry == null
                            || (browserState.playlistEntry == null) || !browserState.playlistEntry.file.equals(entry.file)) {
                        if (!entry.forceRoot) {
                            menu.add(0, 18, 0, R.string.context_menu_delete_playlist);
                            menu.add(0, 20, 0, R.string.context_menu_rename_playlist);
                        }
                    }
                }
                if (!entry.hidden && !entry.pinned) {
                    if (entry.favorite)
                        menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        ContextMenuRecyclerView.RecyclerContextMenuInfo info;
        BrowseEntry entry;

        // These item ids must stay in step with the ids added in onCreateContextMenu.
        switch (item.getItemId()) {

            case 1: // delete
                // In selection mode the whole selection is deleted, not just the long-pressed row.
                if (browserState != null && browserState.multiselectActive && browserState.selectedIds != null)
                    confirmDeleteSelection(browserState.listEntry);
                else {
                    info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                    entry = resolveTrack(browserState.listEntry, info.position);
                    if (entry != null)
                        confirmDeleteFile(entry);
                }
                return true;
            case 2: // rename
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null)
                    showRenameDialog(entry);
                return true;
            case 4: // clear history
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                deletePlaybackPosition(entry);
                return true;
            case 5: // share
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (browserState.multiselectActive) {
                    shareSelectedTracks();
                }
                else if (entry != null)
                    shareTrack(entry);
                return true;
            case 6:
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                setAsRingtone(entry);
                return true;
            case 3: // resume
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                // In the sortable root list, a row may stand for its last played subfolder. Only a
                // favorite forceRoot entry is opened as it is.
                if (browserState.listEntry.sortable) {
                    // in the root folder list the entry may stand for its last played subfolder
                    entry = resolveTrack(browserState.listEntry, info.position);
                    if (entry == null || !entry.forceRoot || !entry.favorite)
                        entry = browserState.getLastPlayedFolderEntry(entry);
                } else
                    entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null) {
                    if (browserState.listEntry.sortable) {
                        // The current root is updated before the folder is opened, so the shuffle
                        // button and the folder both reflect the new root.
                        browserState.updateCurrentAudioRoot(entry);
                        updateShuffleButtons();
                    }
                    openFolder(entry, false);
                    resumeOrScroll(true, true);
                }
                return true;
            case 7: // play folder and subfolders
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null && playerService != null) {
                    if (browserState.listEntry.sortable)
                        browserState.updateCurrentAudioRoot(entry);
                    setDisplayMode(0);
                    playerService.loadFolder(entry);
                    // With shuffleSetting 4, the pending selection and cached folder listings are
                    // also dropped after the scan starts.
                    if (browserState.shuffleSetting == 4) {
                        setDisplayMode(0);
                        browserState.anchorEntry = null;
                        browserState.folderListings.clear();
                    }
                }
                return true;
            case 8: // shuffle folder and subfolders
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry == null)
                    return true;
                browserState.anchorEntry = entry;
                // Enabled entries also record their file as currentAudioRoot and use display mode 3.
                // All other entries use mode 4. Both then start the preload.
                if (entry.enabled) {
                    browserState.currentAudioRoot = entry.file;
                    setDisplayMode(3);
                } else
                    setDisplayMode(4);
                browserState.startPreload();
                return true;
            case 9: // add to favorites
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                addToFavorites(entry);
                return true;
            case 10: // remove from favorites
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                removeFromList(browserState.favoritesEntry,  entry);
                return true;
            case 11:
                startDragSort();
                return true;
            case 12:
                finishDragSort();
                return true;
            // Passes the inverse of the current repeatMode, which the menu label in
            // onCreateContextMenu also reflects.
            case 0: // toggle repeat
                if (playerService != null)
                    playerService.setRepeatMode(!browserState.repeatMode);
                redrawList();
                return true;
            case 13: // remove root folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                removeRootFolder(entry);
                return true;
            case 17: // remove from playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                if (browserState != null && browserState.multiselectActive)
                    removeSelectedTracks(browserState.listEntry);
                else {
                    entry = resolveTrack(browserState.listEntry, info.position);
                    removeFromList(browserState.listEntry, entry);
                }
                return true;
            case 16: // add to playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                if (browserState != null && browserState.multiselectActive)
                    addSelectionToPlaylist(browserState.listEntry);
                else {
                    // The single-row list and the addAllTracks flag are kept in browserState as
                    // well as handed to the dialog.
                    browserState.selectedEntries = new ArrayList<>();
                    browserState.selectedEntries.add(resolveTrack(browserState.listEntry, info.position));
                    browserState.addAllTracks = false;
                    showChoosePlaylistDialog(browserState.selectedEntries, browserState.addAllTracks);
                }
                return true;
            case 19: // add all tracks to playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                browserState.selectedEntries = new ArrayList<>();
                browserState.selectedEntries.add(resolveTrack(browserState.listEntry, info.position));
                // Same single entry as item 16, but flagged so that all of its tracks are added.
                browserState.addAllTracks = true;
                showChoosePlaylistDialog(browserState.selectedEntries, browserState.addAllTracks);
                return true;
            case 18: // delete playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                confirmDeletePlaylist(entry);
                return true;
            case 20: // rename playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                browserState.pendingRenameEntry = resolveTrack(browserState.listEntry, info.position);
                showRenamePlaylistDialog(browserState.pendingRenameEntry);
                return true;
            case 15: // delete folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null)
                    confirmDeleteFolder(entry);
                return true;
            case 14: // open origin folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                openContainingFolder(resolveTrack(browserState.listEntry, info.position));
                return true;
            case 21:
                startSelectionMode();
                return true;
            case 22:
                endSelectionMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deletePlaybackPosition(BrowseEntry entry) {

        if (entry == null || playerService == null)
            return;
        // A non-null return names the file whose stored position could not be deleted. Null means
        // there is nothing to report.
        File file = playerService.deleteProgress(entry);
        if (file == null)
            return;
        // "{%FILENAME}" in the string resource is replaced by the absolute path of that file.
        String msg = getString(R.string.delete_playback_position_failed_message)
                .replace("{%FILENAME}", file.getAbsolutePath());
        // Checked before building and again before showing, because a dialog cannot be shown on an
        // activity that is finishing.
        if (isFinishing())
            return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.error)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        if (isFinishing())
            return;
        alert.show();
    }

    private void removeRootFolder(BrowseEntry entry) {
        if (entry == null)
            return;
        // Works on a clone, so audioRootFolders itself stays untouched. The shortened copy goes to
        // pendingRootFolders, and rootsChanged tells applyPreferenceChanges to use it. Matching is by
        // absolute path string.
        ArrayList<String> temp = (ArrayList<String>) browserState.audioRootFolders.clone();
        if (temp.contains(entry.file.getAbsolutePath())) {
            temp.remove(entry.file.getAbsolutePath());
            browserState.pendingRootFolders = temp;
            browserState.rootsChanged = true;
            applyPreferenceChanges();
        }
    }

    /**
     * Acts only when the selection was made in this list: selectionListEntry's file must be the very
     * same File object as the entry's file (compared by reference). Otherwise selection mode just
     * ends and nothing is removed.
     */
    private void removeSelectedTracks(BrowseEntry entry) {
        if (browserState.selectionListEntry == null || browserState.selectionListEntry.file != entry.file) {
            endSelectionMode();
            return;
        }
        if (browserState.listEntry == null || !browserState.listEntry.visible) {
            endSelectionMode();
            return;
        }
        List<BrowseEntry> selection = new ArrayList<>();
        int lastEntryId = 0;
        boolean bCurrentItemSelected = false;
        // If any selected position no longer resolves to a track, the method returns with nothing
        // removed and selection mode still on.
        for(Integer sid : browserState.selectedIds) {
            int id = sid.intValue();
            BrowseEntry track = resolveTrack(entry, id);
            if (track == null)
                return;
            selection.add(track);
            if (id > lastEntryId)
                lastEntryId = id;
            if (track != null && browserState.currentEntry != null && track.file.equals(browserState.currentEntry.file)) {
                bCurrentItemSelected = true;
            }
        }

        if (isFinishing())
            return;

        if (selection.size() == 0)
            return;

        // The playing track must be moved off before it is removed. Playback goes to the position
        // after the highest collected id, e.g. ids 2 and 5 give position 6. When no track is
        // there, playback pauses and the optional panels are hidden.
        if (bCurrentItemSelected) {
            BrowseEntry next = resolveTrack(entry, lastEntryId + 1);
            if (next == null) {
                pausePlayer();
                hideOptionalPanels();
            }
            else
                playTrack(next, 0, (browserState.playbackState == 1), true);
        }

        for(BrowseEntry e : selection)
            browserState.removeFromFavorites(browserState.listEntry, e);

        // Reload only after every removal, so positions resolved above stay valid while the loop
        // runs.
        listAdapter.reload(false);

        endSelectionMode();
    }

    private void addSelectionToPlaylist(BrowseEntry entry) {
        // Same guard as in removeSelectedTracks: the selection must belong to the list whose file
        // is selectionListEntry's file.
        if (browserState.selectionListEntry == null || browserState.selectionListEntry.file != entry.file) {
            endSelectionMode();
            return;
        }
        List<BrowseEntry> selection = getSelectedTracks(entry);
        if (isFinishing())
            return;

        // A null result means a selected position no longer resolves; nothing is offered then.
        if (selection == null || selection.size() == 0)
            return;

        browserState.selectedEntries = selection;
        browserState.addAllTracks = false;

        showChoosePlaylistDialog(browserState.selectedEntries, browserState.addAllTracks);
    }

    /**
     * All-or-nothing: returns null if any selected position no longer resolves. The result is in
     * FileSortComparator order, not in the order the items were selected.
     */
    private List<BrowseEntry> getSelectedTracks(BrowseEntry entry) {
        List<BrowseEntry> selection = new ArrayList<>();
        for(Integer sid : browserState.selectedIds) {
            BrowseEntry track = resolveTrack(entry, sid.intValue());
            if (track == null)
                return null;
            selection.add(track);
        }
        Collections.sort(selection, new FileSortComparator(AppState.getExistingInstance()));
        return selection;
    }

	private void confirmDeleteSelection(final BrowseEntry selectionContextEntry) {
		// The selection belongs to another folder than the one the menu was opened for, so
		// selection mode is ended instead.
		if (browserState.selectionListEntry == null || browserState.selectionListEntry.file != selectionContextEntry.file) {
			endSelectionMode();
			return;
		}
		final List<BrowseEntry> items = new ArrayList<>();
		int lastIndex = 0;
		// Every selected index must resolve; one unresolved index aborts the whole delete
		// silently. lastIndex keeps the highest index: for selections 2, 5 and 3 it is 5, and the
		// replacement is looked up at 6.
		for(int oldIndex : browserState.selectedIds) {
			BrowseEntry entry = resolveTrack(selectionContextEntry, oldIndex);
			if (entry == null) return;
			items.add(entry);
			if (oldIndex > lastIndex) lastIndex = oldIndex;
		}
		if (this.isFinishing() || items.size() == 0) {
			return;
		}
		// A single item uses the single-file dialog, which names the file.
		if (items.size() == 1) {
			confirmDeleteFile(items.get(0));
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String msg = getString(R.string.delete_multiple_items_dialog_text);
		final int highestIndex = lastIndex;
		alert.setTitle(R.string.delete_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						clearSelection();
						deleteSelectedFiles(selectionContextEntry, items, highestIndex);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private void confirmDeleteFile(final BrowseEntry entry) {
		if (entry == null || entry.file == null || !entry.file.isFile()) {
			return;
		}
		if (this.isFinishing()) {
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		String msg = getString(R.string.delete_dialog_text).replace("{%FILENAME}", entry.file.getName());
		alert.setTitle(R.string.delete_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (browserState.multiselectActive) clearSelection();
						deleteFile(entry);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private void showRenameDialog(final BrowseEntry entry) {
		if (entry == null || entry.file == null || !entry.file.isFile()) {
			return;
		}
		if (this.isFinishing()) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Create an EditText and set it to be the only view to the dialog
		final EditText input = new EditText(this);
		input.setText(entry.file.getName());
		input.setSingleLine(true);
		// Puts the cursor before the extension: for "song.mp3" it sits after "song". A name
		// starting with a dot gets no cursor placement.
		int lastDotIndex = entry.file.getName().lastIndexOf('.');
		if (lastDotIndex > 0) {
			input.setSelection(lastDotIndex);
		}
		alert.setView(input);

		alert.setTitle(R.string.rename_dialog_title).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
				.setPositiveButton(getString(R.string.rename_dialog_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Surrounding spaces are dropped from the new name.
						renameItem(entry, input.getText().toString().trim());
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = alert.create();
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private void confirmDeletePlaylist(final BrowseEntry entry) {
		if (entry == null || entry.file == null || !entry.visible || entry.audioFiles == null) {
			return;
		}

		// Non-empty playlists are remembered in browserState so showPendingDialogs can bring the
		// confirmation back.
		if (entry.audioFiles.isEmpty()) {
			// Empty playlists are deleted without further questions.
			browserState.deletePlaylist(entry);
		} else {
			// Keep track of the playlist to delete and show a confirmation dialog.
			browserState.pendingPlaylist = entry;
			browserState.playlistDeletePending = true;
			showDeletePlaylistDialog();
		}
	}
	
	private void showDeletePlaylistDialog() {
		if (browserState == null || browserState.pendingPlaylist == null || browserState.pendingPlaylist.file == null) {
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String msg = getString(R.string.delete_playlist_dialog_text).replace("{%PLAYLISTNAME}", browserState.pendingPlaylist.tag);
		alert.setTitle(R.string.delete_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel() only posts the OnCancelListener, so pendingPlaylist is still
						// set when read on the next line. The listener runs afterwards and clears
						// the pending state, so confirming also clears it.
						dialog.cancel();
						browserState.deletePlaylist(browserState.pendingPlaylist);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Reset the pending playlist when the dialog is cancelled.
				browserState.playlistDeletePending = false;
				browserState.pendingPlaylist = null;
			}
		});
		AlertDialog dialog = alert.create();
		// Fires on back press, on an outside touch and after either button's cancel(). Every way
		// out of the dialog therefore clears the pending playlist.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset the pending playlist when the dialog is closed without making a choice.
				browserState.playlistDeletePending = false;
				browserState.pendingPlaylist = null;
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Shows at most one dialog per call, chosen in this order. The pending flags live in
	 * browserState rather than in the dialogs, so an interrupted confirmation can be shown again
	 * from here.
	 */
	private void showPendingDialogs() {
		if (browserState == null || destroyed) {
			return;
		}

		if (browserState.folderDeletePending && browserState.pendingFolder != null) {
			confirmDeleteFolder(browserState.pendingFolder);
		} else if (browserState.folderContentsDeletePending && browserState.pendingFolder != null) {
			showDeleteFolderContentsDialog();
		} else if (browserState.playlistDeletePending && browserState.pendingPlaylist != null) {
			showDeletePlaylistDialog();
		} else if (browserState.folderDeleting) {
			String msg = getString(R.string.deleting_folder_text);
			showScanProgressDialog(msg, false, true);
		} else if (browserState.renamePending) {
			renameItem(browserState.renameEntry, browserState.renameText);
		} else if (browserState.createFolderPending) {
			createFolder(browserState.renameEntry, browserState.renameText);
		}  else if (browserState.importPlaylistPending) {
			importPlaylistFile();
		} else if (browserState.renamePlaylistPending) {
			showRenamePlaylistDialog(browserState.pendingRenameEntry);
		} else if (browserState.importResultPending) {
			showImportResultDialog();
		} else if (browserState.playlistExistsPending) {
			showPlaylistExistsDialog();
		} else if (browserState.createPlaylistPending) {
			showCreatePlaylistDialog();
		} else {
			if (browserState.isDonateVersion && !browserState.fullVersionPrefsImported) {
				// The other package's version code decides the import prompt. Below 276 the
				// preferences are marked as imported, so this branch is skipped from then on;
				// otherwise the import dialog is shown each time this runs until something sets
				// the flag.
				int fullVersionVersionCode = AppState.getPackageVersionCode(this, "de.calbeto.musicfolderplayer");
				if (fullVersionVersionCode < 276) {
					browserState.fullVersionPrefsImported = true;
				} else {
					showImportPreferencesDialog();
				}
			}
	
		}
	}

	private void confirmDeleteFolder(final BrowseEntry entry) {
		if (entry == null || entry.file == null || !entry.file.isDirectory()) {
			return;
		}
		// Keep track of the folder to delete and show a confirmation dialog.
		browserState.pendingFolder = entry;
		browserState.folderDeletePending = true;
		showDeleteFolderDialog();
	}
	
	private void showDeleteFolderDialog() {
		if (browserState == null || browserState.pendingFolder == null || browserState.pendingFolder.file == null) {
			return;
		}

		boolean hasCustomSubFolders = false;
		// Only view mode 0 asks the scanner, so other modes never prepend the sub-folder warning.
		if (browserState.viewMode == 0 && browserState.pendingFolder != null) {
			hasCustomSubFolders = browserState.getFolderScanner().hasSubDirectory(browserState.pendingFolder.file);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String msg = getString(R.string.delete_folder_dialog_text).replace("{%FOLDERNAME}", browserState.pendingFolder.file.getName());
		if (hasCustomSubFolders) {
			msg = getString(R.string.delete_sub_folder_dialog_text) + msg;
		}
		alert.setTitle(R.string.delete_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// As with the playlist dialog, the cancel listener runs after this
						// handler. pendingFolder is passed to deleteFolderAsync before it is
						// cleared.
						dialog.cancel();
						browserState.folderDeleting = true;
						String msg = getString(R.string.deleting_folder_text);
						showScanProgressDialog(msg, true, true);
						browserState.deleteFolderAsync(browserState.pendingFolder, false, playerService);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Reset the pending folder when the dialog is cancelled.
				browserState.folderDeletePending = false;
				browserState.pendingFolder = null;
			}
		});
		AlertDialog dialog = alert.create();
		// Clears the pending folder however the dialog closes, including after the delete button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset the pending folder when the dialog is closed without making a choice.
				browserState.folderDeletePending = false;
				browserState.pendingFolder = null;
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Leaves the folder-delete state (progress dialog, folderDeletePending, folderDeleting) before
	 * asking about the contents. Without this, showPendingDialogs would keep choosing the earlier
	 * branch.
	 */
	private void showDeleteFolderContentsDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		browserState.folderDeletePending = false;
		browserState.folderDeleting = false;
		if (this.isFinishing()) {
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String msg = getString(R.string.delete_folder_dialog_text_2);
		alert.setTitle(R.string.delete_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						String msg2 = getString(R.string.deleting_folder_text);
						showScanProgressDialog(msg2, false, true);
						// The cancel listener clears pendingFolder only after this call has read
						// it.
						browserState.deleteFolderAsync(browserState.pendingFolder, true, playerService);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				browserState.folderContentsDeletePending = false;
				browserState.pendingFolder = null;
			}
		});
		if (!isFinishing()) {
			dialog.show();
			// Set only once the dialog is actually shown, so a finishing activity leaves no
			// pending state behind.
			browserState.folderContentsDeletePending = true;
		}
	}

	private void deleteSelectedFiles(BrowseEntry context, List<BrowseEntry> entries, int lastIndex) {
		// With playback state 0 (stopped) the current track is not replaced, even if it is deleted.
		if (browserState.playbackState != 0) {
			// find out if one of files to delete is the actual playing
			boolean foundCurrent = false;
			for (BrowseEntry entry : entries) {
				if (entry != null && browserState.currentEntry != null && entry.file.equals(browserState.currentEntry.file)) {
					foundCurrent = true;
					break;
				}
			}
			if (foundCurrent) {
				// find replacement after deleting 'current'
				BrowseEntry replacement = resolveTrack(context, lastIndex + 1);
				if (replacement == null) {
					pausePlayer();
					hideOptionalPanels();
				} else {
					// restart player with new selected file
					playTrack(replacement, 0, browserState.playbackState == 1, true);
				}
			}
		}

		// An exception from File.delete() stops the loop. Later entries are left untouched and the
		// generic error dialog is shown.
		boolean fail = false;
		for (BrowseEntry entry : entries) {
			if (entry == null || entry.file == null) continue;
			boolean success = false;
			try {
				success = entry.file.delete();
			} catch (Exception e) {
				AppLog.errorException(TAG, "Exception while deleting file " + entry.file.getAbsolutePath(), e);
				fail = true;
				break;
			}
			// From Lollipop on, a refused delete is retried through the document tree. Below
			// Lollipop a failed delete is skipped and the loop continues without a dialog.
			if (!success) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					DocumentFile documentFile = browserState.findDocumentFile(entry.file);
					if (documentFile == null) {
						documentFile = browserState.findDocumentFileFallback(entry.file);
					}
					if (documentFile != null) {
						try {
							success = documentFile.delete();
						} catch (SecurityException e) {
							AppLog.debugException(TAG, "deleteSelectedFiles: SecurityException while deleting file " + documentFile.getUri().toString(), e);
						} catch (Exception e) {
							AppLog.debugException(TAG, "deleteSelectedFiles: Exception while deleting file " + documentFile.getUri().toString(), e);
							fail = true;
							break;
						}
					}
					// The permission dialog ends the method, so the remaining files are not tried.
					// OK opens the document tree picker.
					if (!success) {
						if (this.isFinishing()) {
							return;
						}
						// Show a dialog that the music folder permission is required.
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.delete_failed_permissions_message))
								.setCancelable(true).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										openDocumentTree();
									}
								});
						AlertDialog dialog = alert.create();
						if (!this.isFinishing()) {
							dialog.show();
							return;
						}
					}
				}
				if (this.isFinishing()) {
					return;
				}
			}
			// Runs after each deleted file. If no parent folder entry is found, the list is left
			// as it is and the next file is deleted.
			if (success) {
				BrowseEntry folder = browserState.getParentFolderEntry(entry.file);
				if (folder == null) {
					continue;
				}
				browserState.removeFromPlaylist(entry, folder);
				redrawList();

				// History and recent searches are cleared on every successful delete.
				browserState.backStack.clear();
				browserState.forwardStack.clear();
				browserState.recentSearches.clear();
				try {
					// Asks the media scanner to rescan the deleted path. Failures are ignored
					// because the file itself is already gone.
					MediaScannerConnection.scanFile(this, new String[] { entry.file.getAbsolutePath() }, null, null);
				} catch (Exception e) {
				}
			}
		}
		if (fail) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.delete_failed_message)).setCancelable(true)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = alert.create();
			if (!this.isFinishing()) {
				dialog.show();
			}
		}
	}

	private void deleteFile(BrowseEntry entry) {
		if (entry == null || entry.file == null) {
			return;
		}
		// The playing file is left first by moving on without crossfade. If it is still current
		// afterwards, the delete is abandoned.
		if (browserState.currentEntry != null && browserState.currentEntry.file.equals(entry.file)) {
			// The file to delete is the current entry: leave it first.
			playNext(false, false);
			if (browserState.currentEntry != null && browserState.currentEntry.file.equals(entry.file)) {
				// something went wrong.
				return;
			}
		}
		boolean success = false;
		try {
			success = entry.file.delete();
		} catch (Exception e) {
			AppLog.errorException(TAG, "Exception while deleting file " + entry.file.getAbsolutePath(), e);
			return;
		}
		// From Lollipop on, a refused delete is retried through the document tree, and the
		// permission dialog is shown if that fails too. Older versions only get the generic error.
		if (!success) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// In some cases we should try to delete the document file (SAF).
				DocumentFile documentFile = browserState.findDocumentFile(entry.file);
				if (documentFile == null) {
					documentFile = browserState.findDocumentFileFallback(entry.file);
				}
				if (documentFile != null) {
					try {
						success = documentFile.delete();
					} catch(SecurityException e) {
						AppLog.debugException(TAG, "deleteSelectedFile: SecurityException while deleting file " + documentFile.getUri().toString(), e);
					} catch(Exception e) {
						AppLog.debugException(TAG, "deleteSelectedFile: Exception while deleting file " + documentFile.getUri().toString(), e);
						return;
					}
				}

				if (!success) {
					if (this.isFinishing()) {
						return;
					}
					// Show a dialog that the music folder permission is required.
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.delete_failed_permissions_message))
							.setCancelable(true).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									openDocumentTree();
								}
							});
					AlertDialog dialog = alert.create();
					if (!this.isFinishing()) {
						dialog.show();
					}
				}
			} else {
				if (this.isFinishing()) {
					return;
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.delete_failed_message)).setCancelable(true)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog dialog = alert.create();
				if (!this.isFinishing()) {
					dialog.show();
				}
			}
		}
		if (success) {
			BrowseEntry folder = browserState.getParentFolderEntry(entry.file);
			if (folder == null) {
				return;
			}
			browserState.removeFromPlaylist(entry, folder);
			redrawList();

			browserState.backStack.clear();
			browserState.forwardStack.clear();
			browserState.recentSearches.clear();
			try {
				MediaScannerConnection.scanFile(this, new String[] { entry.file.getAbsolutePath() }, null, null);
			} catch (Exception e) {
			}
		}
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
			AlertDialog alertDialog = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.rename_file_exists_message)).setCancelable(true)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();
			if(!isFinishing()) alertDialog.show();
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
					AppLog.errorException(TAG, "Exception while renaming file " + df.getUri().toString(), e);
				}
				if(!renamed) {
					try {
						// The return value is not used. Success is judged only by whether the new
						// path now exists.
						DocumentsContract.renameDocument(getContentResolver(), df.getUri(), newFile.getName());
						renamed = newFile.exists();
					} catch(Exception e) {
						AppLog.errorException(TAG, "Exception while renaming file " + df.getUri().toString(), e);
					}
				}
			}
			// Pressing OK opens the document tree picker so the user can grant write access. The
			// result comes back as request code 2.
			if(!renamed) {
				if(isFinishing()) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alertDialog = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.rename_failed_permission_message)).setCancelable(true)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openDocumentTree();
							}
						}).create();
				if(!isFinishing()) alertDialog.show();
			}
		}

		// If the file could not be renamed
		if(!renamed) {
			if(!isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alertDialog = builder.setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.rename_failed_permission_message)).setCancelable(true)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openDocumentTree();
							}
						}).create();
				if(!isFinishing()) alertDialog.show();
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
		redrawList();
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
		// only on RESULT_OK). 2 is the document tree picker. 3 sets viewMode to 1 whatever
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
			browserState.viewMode = 1;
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
		String oldAudioFocusBehavior = browserState.audioFocus;

		String oldSeekButton1 = browserState.seekButton1;
		String oldSeekButton2 = browserState.seekButton2;
		String oldSeekButton3 = browserState.seekButton3;
		String oldSeekButton4 = browserState.seekButton4;

		boolean oldGroupByAudioFolders = browserState.groupByAudioFolders;
		boolean oldSaveShuffleModeOfAudioFolders = browserState.saveShuffleModeOfAudioFolders;
		boolean oldShowExitAds = browserState.showExitAdsUser;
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
		String oldFolderProgressStyle = browserState.folderProgress;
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
			imageLoader.clearDiskCache();
			imageLoader.clearMemoryCache();
		}

		boolean refreshFolderEntries = false;
		boolean refreshAdapter = false;

		// pendingRootFolders carries the new root list. Roots missing from it are recorded in
		// removedRootFolders. The list then replaces audioRootFolders and is set to null so it is
		// applied only once.
		if(browserState.pendingRootFolders != null && browserState.rootsChanged) {
			// Remember folders that are no longer in the root list as removed
			for(String lastRoot : browserState.audioRootFolders) {
				if(!browserState.pendingRootFolders.contains(lastRoot)) {
					browserState.removedRootFolders.add(lastRoot);
				}
			}
			// Readd folders that are added back
			Set<String> removedFoldersToRemove = new HashSet<>();
			for(String currentRoot : browserState.pendingRootFolders) {
				if(!browserState.audioRootFolders.contains(currentRoot)) {
					if(browserState.removedRootFolders.contains(currentRoot)) {
						browserState.removedRootFolders.remove(currentRoot);
					}
				}
			}

			browserState.audioRootFolders = browserState.pendingRootFolders;
			// applySettings runs after audioRootFolders has been replaced, so it sees the new
			// roots.
			applySettings();
			browserState.pendingRootFolders = null;
		}
		browserState.updateRootFolderFlag();
		updateDrawerItems();

		// Changes to the roots, grouping or custom folders need the folder entries rebuilt and
		// mark forceReload.
		if(browserState.rootsChanged || oldGroupByAudioFolders != browserState.groupByAudioFolders ||
				oldUseCustomAudioFolders != browserState.useCustomAudioFolders) {
			refreshFolderEntries = true;
			browserState.forceReload = true;
		}
		if(oldMultipleLines != browserState.multipleLines) {
			refreshFolderEntries = true;
		}

		if(oldHideTrackDetails != browserState.hideTrackDetails && this.listAdapter != null)
			refreshAdapter = true;
		if(oldHideFolderDetails != browserState.hideFolderDetails && this.listAdapter != null)
			refreshAdapter = true;

		if(oldCompactList != browserState.compactList) {
			// rowLayoutRes holds the row layout id that is passed to the new adapter below.
			rowLayoutRes = browserState.compactList ? R.layout.recycler_view_row_compact : R.layout.recycler_view_row;
			refreshAdapter = true;
		}

		// The dark file icon setting only matters under the "dark" color scheme.
		if(oldDarkFileIcon != browserState.darkFileIcon
				&& browserState.colorScheme.equals("dark"))
			refreshAdapter = true;

		if(oldSaveShuffleModeOfAudioFolders != browserState.saveShuffleModeOfAudioFolders
				|| oldUseCustomAudioFolders != browserState.useCustomAudioFolders)
			updateShuffleButtons();

		boolean seekButtonsChanged = false;

		if(!oldSeekButton1.equals(browserState.seekButton1)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_1);
			// Buttons 1 and 2 show their arrow on the left; buttons 3 and 4 show it on the right.
			if(browserState.seekButton1Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(forwardIconRes, 0, 0, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(rewindIconRes, 0, 0, 0);
			}
			// Single-digit values get larger text. Example: "5s" is shown at 16, "30%" at 12.
			if(browserState.seekButton1Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			// The suffix is "s" for a seek in seconds and "%" for a seek by percentage.
			seekButton.setText(browserState.seekButton1Value + (browserState.seekButton1Seconds ? "s" : "%"));
			seekButtonsChanged = true;
		}
		if(!oldSeekButton2.equals(browserState.seekButton2)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_2);
			if(browserState.seekButton2Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(forwardIconRes, 0, 0, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(rewindIconRes, 0, 0, 0);
			}
			if(browserState.seekButton2Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton2Value + (browserState.seekButton2Seconds ? "s" : "%"));
			seekButtonsChanged = true;
		}
		if(!oldSeekButton3.equals(browserState.seekButton3)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_3);
			if(browserState.seekButton3Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, forwardIconRes, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, rewindIconRes, 0);
			}
			if(browserState.seekButton3Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton3Value + (browserState.seekButton3Seconds ? "s" : "%"));
			seekButtonsChanged = true;
		}
		if(!oldSeekButton4.equals(browserState.seekButton4)) {
			android.widget.Button seekButton = (android.widget.Button) findViewById(R.id.seek_button_4);
			if(browserState.seekButton4Forward) {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, forwardIconRes, 0);
			}
			else {
				seekButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, rewindIconRes, 0);
			}
			if(browserState.seekButton4Value < 10)
				seekButton.setTextSize(16.0f);
			else
				seekButton.setTextSize(12.0f);
			seekButton.setText(browserState.seekButton4Value + (browserState.seekButton4Seconds ? "s" : "%"));
			seekButtonsChanged = true;
		}
		if(seekButtonsChanged)
			refreshCarModeSeekButtons();

		if(oldFontSize != browserState.fontSize)
			refreshAdapter = true;

		if(oldShowExitAds != browserState.showExitAdsUser && browserState.showExitAdsUser) {
			loadInterstitial();
		}

		if(oldAlwaysShowFilenamesInWidgets != browserState.alwaysShowFilenamesInWidgets) {
			refreshCarModeSeekButtons();
		}

		if(oldShowCoverInCarControls != browserState.showCoverInCarControls) {
			loadCoverArt(albumArtView, true);
		}

		if(!oldAudioFocusBehavior.equals(browserState.audioFocus)) {
			if(!browserState.audioFocus.equals("ignore")
					&& browserState.playbackState == 2
					&& playerService != null) {
				playerService.requestAudioFocus();
			}
			else if(browserState.audioFocus.equals("ignore") && playerService != null) {
				playerService.abandonAudioFocus();
			}
		}

		if(!browserState.running
				&& playerService != null) {
			playerService.terminate();
		}

		if(!oldFolderProgressStyle.equals(browserState.folderProgress)) {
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
				if(browserState.groupedByAudioFolders && browserState.rootVirtualEntry != null
						&& browserState.rootVirtualEntry.playlists.size() > 0)
					setListEntryOnUi(browserState.rootVirtualEntry);
				else
					setListEntryOnUi(browserState.allFolderEntry);
			}
			else {
				browserState.loadRootFolders(false, false);
				if(browserState.groupedByAudioFolders && browserState.rootVirtualEntry != null)
					setListEntryOnUi(browserState.rootVirtualEntry);
				else
					setListEntryOnUi(browserState.getFolderEntry(null));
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
			listAdapter = new FolderListAdapter(this, browserState, imageLoader, rowLayoutRes, this);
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
			viewPager.setSwipeGestureEnabled(!browserState.disableViewPagerSwipeGesture);

		// A new color scheme needs a restart of the activity
		if(!oldColorScheme.equals(browserState.colorScheme)) {
			// The flag is set before finish, and the activity is then relaunched with the same
			// intent so the new scheme is applied.
			browserState.recreatePending = true;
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
		if(oldShowSearchActionButton != browserState.showSearchActionButton && searchItem != null)
			searchItem.setVisible(browserState.showSearchActionButton);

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
				AlertDialog alertDialog = builder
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
				if(!isFinishing()) alertDialog.show();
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

		if(!(oldShowSeekbar == browserState.showSeekbar) && browserState.playbackState != 0) {
			if(browserState.showSeekbar && (viewMode == ViewMode.LIST_VIEW || viewMode == ViewMode.PLAYING_NOW_VIEW))
				seekbarPanel.setVisibility(View.VISIBLE);
			else
				seekbarPanel.setVisibility(View.GONE);
		}

		if(!(oldShowSeekButtons == browserState.showSeekButtons) && browserState.playbackState != 0) {
			if(browserState.showSeekButtons && viewMode == ViewMode.LIST_VIEW)
				seekButtonsPanel.setVisibility(View.VISIBLE);
			else
				seekButtonsPanel.setVisibility(View.GONE);
		}

		if(!(oldShowNotificationFavoriteButton == browserState.showNotificationFavoriteButton) && browserState.playbackState != 0 && playerService != null) {
			playerService.refreshNotification();
		}

		// OK exits the app so the changed settings take effect. Cancel leaves the app running.
		if(restartAlert) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alertDialog = builder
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
			if(!isFinishing()) alertDialog.show();
		}

		// The bottom bar is updated after every preference check, whether or not anything changed.
		updateBottomBar();
	}
	
	private void reloadLibrary(boolean refreshMetadata)
	{
		// Playback is reset and the navigation history cleared before the progress dialog and the
		// new scan start, so no stale entry stays selected during the scan.
		this.browserState.loadRootFolders(false, false);
		this.stopPlayback();
		this.savePlaybackProgress();
		this.pausePlayer();
		this.updatePlayButtons();
		
		if (playerService != null)
		{			
			this.playerService.removeNotification();
		}
		
		this.browserState.backStack = new Stack<>();
		this.browserState.forwardStack = new Stack<>();
		this.browserState.recentSearches = new HashSet<>();
	
		this.browserState.currentEntry = null;
		this.hideOptionalPanels();
	
		this.showScanProgressDialog(getString(R.string.scan_storage_text), true, true);

		this.browserState.clearFolderListings();
		// Records the moment the scan is started, immediately before the refresh begins.
		this.startTime = System.currentTimeMillis();
		this.browserState.startFolderRefresh(true, refreshMetadata);
	}
	
	private void hideOptionalPanels()
	{
		// Each panel may still be null if this runs before bindViews.
		if (buttonPanel != null)
		{
			buttonPanel.setVisibility(View.GONE);
		}
		if (seekbarPanel != null)
		{
			seekbarPanel.setVisibility(View.GONE);
		}
		if (sleepTimerPanel != null)
		{
			sleepTimerPanel.setVisibility(View.GONE);
		}
		if (seekButtonsPanel != null)
		{
			seekButtonsPanel.setVisibility(View.GONE);
		}
		this.setFabState(FabState.INVISIBLE);
		
		// Hiding the panels also drops any pending scan request.
		this.browserState.scanPending = false;
	}
	
	private void refreshCurrentFolder()
	{
		if (this.browserState.listEntry != null)
		{
			// At the root entry only a scan with a progress dialog runs. For any other folder the
			// folder is reopened and the current entry is looked up again in the new listing.
			if (this.browserState.listEntry == this.browserState.rootVirtualEntry)
			{
				this.showScanProgressDialog(getString(R.string.scan_storage_text), false, true);
				this.browserState.forceReload = true;
				this.browserState.startScan(true, true, true);
			}
			else
			{
				this.browserState.forceReload = true;
				this.browserState.startScan(true, true, true);
				this.openFolder(this.browserState.getEntryForActivity(this.browserState.listEntry, this), false);
				if (this.browserState.currentEntry != null)
				{
					// re-resolve the current entry against the freshly scanned folder data
					BrowseEntry currentEntry = this.browserState.findEntry(this.browserState.currentEntry.file, false);
					// If the file is no longer found, the previous current entry is kept.
					if (currentEntry != null)
					{
						this.browserState.currentEntry = currentEntry;
						this.browserState.setCurrentEntry(this.browserState.currentEntry);
					}
				}
				
				this.browserState.queueDetailsScan(this.browserState.listEntry);
			}
		}
	}
	
	private void bindViews()
	{
		this.buttonPanel = (LinearLayout)this.findViewById(R.id.button_panel);
		this.seekbarPanel = (LinearLayout)this.findViewById(R.id.seekbar_panel);
	
		this.sleepTimerPanel = (LinearLayout)this.findViewById(R.id.sleeptimer_panel);
		this.sleepTimeLeftView = (TextView)this.findViewById(R.id.sleep_time_left);
		this.seekButtonsPanel = (LinearLayout)this.findViewById(R.id.seekbuttons_panel);

		this.pagerAdapter = new BrowserPagerAdapter();
		this.viewPager = (CustomViewPager)this.findViewById(R.id.viewpager);
		this.viewPager.setAdapter(this.pagerAdapter);
		// The current page is chosen after the adapter is set and before the listener is attached,
		// so this initial selection does not reach onPageSelected.
		this.viewPager.setCurrentItem(this.getPagerIndex(this.viewMode));
		this.viewPager.setOnPageChangeListener(this);
		this.viewPager.setSwipeGestureEnabled(!this.browserState.disableViewPagerSwipeGesture);
		
		this.equalizerButton = (android.widget.ImageButton)this.findViewById(R.id.eq_button);
		this.equalizerButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				FolderBrowser.this.viewMode = ViewMode.EQUALIZER_VIEW;
				FolderBrowser.this.viewPager.setCurrentItem(FolderBrowser.this.getPagerIndex(ViewMode.EQUALIZER_VIEW), true);
			}
		});
		this.equalizerButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				// Returning true consumes the long press, so the click handler does not also fire.
				showEqualizerMenu();
				return true;
			}});

		this.carModeButton = (android.widget.ImageButton)this.findViewById(R.id.car_mode_button);
		this.carModeButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				FolderBrowser.this.viewMode = ViewMode.CAR_SPORTS_VIEW;
				FolderBrowser.this.viewPager.setCurrentItem(FolderBrowser.this.getPagerIndex(ViewMode.CAR_SPORTS_VIEW), true);
			}
		});
				
		if (AppState.equalizerSupported)
		{
			this.carModeButton.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v)
				{
					showEqualizerMenu();
					return true;
				}});
				}

		this.folderListButton = (android.widget.ImageButton)this.findViewById(R.id.folder_list_button);
		this.folderListButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				showListView();
			}
		});
		
		this.folderListButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				showEqualizerMenu();
				return true;
			}});
		
		this.updateViewSwitchButtons();
		
		this.updateTrackDisplay();
		this.updateNowPlayingInfo();

		this.loadCoverArt(this.albumArtView, true);
		this.loadCoverArt(this.coverImage, false);
		
		this.playPauseButton = (ImageButton)this.findViewById(R.id.play_button);
		this.playPauseButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				togglePlayback();				
			}
		});
		
		this.playPauseButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				showPlaybackOptionsMenu(playPauseButton);
				return true;
			}});
		
		this.updatePlayButtons();
		
		this.forwardButton = (ImageButton)this.findViewById(R.id.next_button);
		this.forwardButton.setImageResource(nextIconRes);
		this.forwardButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				// Consumes the long press so the click action is not triggered as well.
				isPaused = true;
				return true;
			}});  
		
		this.forwardButton.setOnTouchListener(seekTouchListener);
		
		this.forwardButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isPlayerPlaying())
				{
					savePlaybackProgress();
				}
				createUndoItem();
				playNext(false, true);			
			}
		});
		
		this.updateShuffleButtons();

		this.rewindButton = (ImageButton)this.findViewById(R.id.prev_button);
		if (this.browserState.undoButtonVisible)
		{
			this.rewindButton.setImageResource(this.undoIconRes);
		}
		this.rewindButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isPlayerPlaying())
				{
					savePlaybackProgress();
				}
				playPrevious(false);
			}
		});
		this.rewindButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});		
		this.rewindButton.setOnTouchListener(seekTouchListener);
		
		this.seekButton1 = (Button)this.findViewById(R.id.seek_button_1);
		// Buttons 1 and 2 show the up arrow on the right only when they seek forward. Buttons 3
		// and 4 instead show the down arrow on the left only when they seek backward.
		if (this.browserState.seekButton1Forward)
		{
			this.seekButton1.setCompoundDrawablesWithIntrinsicBounds ( 0 , 0, this.forwardIconRes , 0 );
		}
		// Single-digit values get larger text. For example, "5s" is shown at 16 and "30%" at 12.
		// The suffix is "s" for seconds and "%" for a share of the track.
		this.seekButton1.setTextSize(this.browserState.seekButton1Value < 10 ? 16 : 12);
		this.seekButton1.setText(this.browserState.seekButton1Value + (this.browserState.seekButton1Seconds ? "s" : "%"));	
		this.seekButton1.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(0);
			}
		});
		this.seekButton1.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.seekButton1.setOnTouchListener(seekTouchListener);
		
		this.seekButton2 = (Button)this.findViewById(R.id.seek_button_2);
		if (this.browserState.seekButton2Forward)
		{
			this.seekButton2.setCompoundDrawablesWithIntrinsicBounds ( 0 , 0, this.forwardIconRes , 0 );
		}	
		this.seekButton2.setTextSize(this.browserState.seekButton2Value < 10 ? 16 : 12);
		this.seekButton2.setText(this.browserState.seekButton2Value + (this.browserState.seekButton2Seconds ? "s" : "%"));
		this.seekButton2.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(1);
			}
		});
		this.seekButton2.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.seekButton2.setOnTouchListener(seekTouchListener);

		this.seekButton3 = (Button)this.findViewById(R.id.seek_button_3);
		if (!this.browserState.seekButton3Forward)
		{
			this.seekButton3.setCompoundDrawablesWithIntrinsicBounds (this.rewindIconRes, 0, 0, 0);
		}
		this.seekButton3.setTextSize(this.browserState.seekButton3Value < 10 ? 16 : 12);
		this.seekButton3.setText(this.browserState.seekButton3Value + (this.browserState.seekButton3Seconds ? "s" : "%"));
		this.seekButton3.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(2);
			}
		});
		this.seekButton3.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.seekButton3.setOnTouchListener(seekTouchListener);
		
		this.seekButton4 = (Button)this.findViewById(R.id.seek_button_4);
		if (!this.browserState.seekButton4Forward)
		{
			this.seekButton4.setCompoundDrawablesWithIntrinsicBounds (this.rewindIconRes, 0, 0, 0);
		}
		this.seekButton4.setTextSize(this.browserState.seekButton4Value < 10 ? 16 : 12);
		this.seekButton4.setText(this.browserState.seekButton4Value + (this.browserState.seekButton4Seconds ? "s" : "%"));								    
		this.seekButton4.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(3);
			}
		});
		this.seekButton4.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.seekButton4.setOnTouchListener(seekTouchListener);

		this.seekSlider = (Slider)this.findViewById(R.id.music_seekbar);
        this.seekSlider.setOnPositionChangeListener(this);
        this.seekSlider.setOnThumbPressedListener(this);
        
        this.currentTimeView = (TextView)this.findViewById(R.id.current_time);
        this.totalTimeView = (TextView)this.findViewById(R.id.total_time);

        this.actionFab = (FloatingActionButton) this.findViewById(R.id.floating_action_button);
        this.actionFab.setIcon(this.getResources().getDrawable(R.drawable.add_root_folder), false);
        this.actionFab.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				onFolderButtonClick();				
			}});
	}

	private void refreshPlaybackControls()
	{
		if (adManager != null)
		{
			adManager.refresh();
		}
		
		this.updateBottomBar();
		
		// Seek mode 0 hides the seek panel in every case. Otherwise the panel shows only when seek
		// buttons are enabled and the list view is active.
		if (this.browserState.playbackState == 0)
		{
			this.seekButtonsPanel.setVisibility(View.GONE);
		}
		else
		{
			if (this.browserState.showSeekButtons && this.viewMode == ViewMode.LIST_VIEW)
			{
				this.seekButtonsPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				this.seekButtonsPanel.setVisibility(View.GONE);
			}
		}
		
		if (this.browserState.sleepTimerActive)
		{
			this.sleepTimerPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			this.sleepTimerPanel.setVisibility(View.GONE);
		}
		
		if (this.browserState.playbackState != 0 && this.seekSlider != null)
		{
			this.setPlaybackPosition(this.getPlayerPosition(), false);
		}
	}
	
	private void updateViewSwitchButtons()
	{
		// Nothing is done until all three buttons are bound.
		if (this.folderListButton == null || this.equalizerButton == null || this.carModeButton == null)
		{
			return;
		}
		
		if (this.viewMode == ViewMode.LIST_VIEW)
		{
			this.folderListButton.setVisibility(View.GONE);
			if (AppState.equalizerSupported)
			{
				this.equalizerButton.setVisibility(View.VISIBLE);
				this.carModeButton.setVisibility(View.GONE);
			}
			else
			{
				this.equalizerButton.setVisibility(View.GONE);
				this.carModeButton.setVisibility(View.VISIBLE);
			}
		}
		else if (this.viewMode == ViewMode.EQUALIZER_VIEW)
		{
			if (this.browserState.disableViewPagerSwipeGesture)
			{
				this.carModeButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.carModeButton.setVisibility(View.GONE);
			}
			this.equalizerButton.setVisibility(View.GONE);
			this.folderListButton.setVisibility(View.VISIBLE);
		}
		else if (this.viewMode == ViewMode.CAR_SPORTS_VIEW)
		{
			this.carModeButton.setVisibility(View.GONE);
			if (AppState.equalizerSupported)
			{
				this.equalizerButton.setVisibility(View.GONE);
				this.carModeButton.setVisibility(View.GONE);
			}
			else
			{
				this.folderListButton.setVisibility(View.VISIBLE);
				this.equalizerButton.setVisibility(View.GONE);
			}
		}
		else if (this.viewMode == ViewMode.PLAYING_NOW_VIEW)
		{
			this.folderListButton.setVisibility(View.VISIBLE);
			this.carModeButton.setVisibility(View.GONE);
			this.equalizerButton.setVisibility(View.GONE);
			this.carModeButton.setVisibility(View.GONE);
		}
	}
	
	private void seekByButton(int index)
	{
		if (this.browserState.playbackState == 0)
		{
			return;
		}
		
		this.createUndoItem();
		
		// The player state is already saved even when no position is available and the seek is
		// abandoned.
		Integer pos = this.getPlayerPosition();
		if (pos == null)
		{
			return;
		}
		
		int duration = this.getPlayerDuration();
		int newPos = -1;
		int value = 0;
		boolean forward = true;
		boolean isSeconds = true;
		
		switch (index)
		{
			case 0 : 
				value = this.browserState.seekButton1Value;
				forward = this.browserState.seekButton1Forward;
				isSeconds = this.browserState.seekButton1Seconds;
				break;
			case 1 : 
				value = this.browserState.seekButton2Value;
				forward = this.browserState.seekButton2Forward;
				isSeconds = this.browserState.seekButton2Seconds;
				break;
			case 2 : 
				value = this.browserState.seekButton3Value;
				forward = this.browserState.seekButton3Forward;
				isSeconds = this.browserState.seekButton3Seconds;
				break;
			case 3 : 
				value = this.browserState.seekButton4Value;
				forward = this.browserState.seekButton4Forward;
				isSeconds = this.browserState.seekButton4Seconds;
				break;
		}
		
		int seekTime;
		
		// Seconds are converted to milliseconds, so a value of 15 seeks 15000 ms. A percentage is
		// multiplied before dividing, so 10% of a 240000 ms track gives 24000 ms; dividing first
		// would truncate 10 / 100 to 0.
		if (isSeconds)
		{
			seekTime = value * 1000;
		}
		else
		{
			// value is a percentage of the track duration
			seekTime = value * duration / 100;
		}
		
		if (forward)
		{
			newPos = pos.intValue() + seekTime;
		}
		else
		{
			newPos = pos.intValue() - seekTime;
		}
		
		// A backward seek past the start clamps to 0. For example, a position of 5000 ms minus 10
		// s gives -5000, which becomes 0. A forward seek landing at or beyond the duration is
		// dropped entirely, and a zero duration never seeks.
		if (newPos < 0)
		{
			newPos = 0;
		}
		if (newPos < duration && newPos >= 0)
		{
			// A failure in seekTo is ignored so the displayed position is still updated
			// below.
			try
			{
				this.seekTo(newPos, false);
			}
			catch (Exception e)
			{
			}
			this.setPlaybackPosition(newPos, true);
		}	
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		created = true;
		if (this.storageAccessScreenShown)
		{
			return;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (this.storageAccessScreenShown)
		{
			return;
		}
		
		created = true;
		this.lastTouchTime = System.currentTimeMillis(); 
		this.browserState.activityVisible = true;
		
		if (this.playerService != null)
		{
			this.playerService.acquireWakeLock(this.browserState.backlightSetting, false);
			this.browserState.sendEvent(AppEvent.START_PROGRESS_TASK);
		}

		this.browserState.returningToMainActivity = false;
		
		try
		{
			// If reading the display size throws, displayWidth and displayHeight keep their
			// initial value of -1.
			Display display = this.windowManager.getDefaultDisplay();			
			Point size = getDisplaySize(display);
			this.displayWidth = size.x;
			this.displayHeight = size.y;
		    LayoutInflater  inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    this.balanceOverlay = (TextView)inflater.inflate(R.layout.balance_value_overlay, null);
		    // The overlay is attached in a later message on the handler, not inside onResume
		    // itself. Any failure to add it is swallowed, leaving the activity usable without the
		    // overlay.
		    this.handler.post(new Runnable(){
				@Override
				public void run()
				{
					
					try
					{
						// The overlay can neither take focus nor receive touches, so input passes
						// through to the activity beneath it.
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.WRAP_CONTENT, 
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.TYPE_APPLICATION,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								PixelFormat.TRANSLUCENT);
 										
						windowManager.addView(balanceOverlay, params);
					}
					catch (Exception e)
					{
					}
				}});
		}
		catch (Exception e)
		{
		}
				
		// The pending flag is cleared before the request is queued, so each pending request is
		// sent at most once.
		if (this.browserState.gdprPending && !this.browserState.gdprShown)
		{
			this.browserState.gdprPending = false;			
			this.browserState.sendEventDelayed(AppEvent.REQUEST_GDPR_CONSENT, 200);
		}
		
		if (this.browserState.inviteDue)
		{
			this.browserState.sendEventDelayed(AppEvent.SHOW_INVITE_FRIENDS_DIALOG, 100);
		}
		
		if (this.browserState.playbackState != 0 && this.seekSlider != null)
		{
			this.setPlaybackPosition(this.getPlayerPosition(), false);
		}
		
		this.updateMenuVisibility();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("first_start", false);

		if (this.recyclerView != null && this.layoutManager != null)
        {
            int index = layoutManager.findFirstVisibleItemPosition();
            View v = layoutManager.getChildAt(0);
            // The offset is the first visible child's top edge relative to the padding, and is
            // negative when that row is partly scrolled off. It lets a restore return to the exact
            // pixel and not just the row. With no visible children the offset is 0.
            int top = (v != null ? v.getTop() - layoutManager.getPaddingTop() : 0);

            outState.putInt(SAVED_STATE_SCROLL_POS, index);
            outState.putInt(SAVED_STATE_SCROLL_POS_OFFSET, top);
        }
		
		if (this.drawer != null)
		{
			this.drawer.saveInstanceState(outState);
		}
	}
	
	@Override
	protected void onPause()
	{
		// The static flag is cleared before the superclass runs and before the storageAccessScreenShown early
		// return, so it is reset in every case.
		created = false;
		super.onPause();
		
		if (this.storageAccessScreenShown)
		{
			return;
		}
		
		try
		{
			if (this.balanceOverlay != null)
			{
				// The overlay is removed and nulled here, so every resume inflates and adds a
				// fresh one, and onDestroy only removes it if this step did not run.
				this.windowManager.removeViewImmediate(this.balanceOverlay); 
				this.balanceOverlay = null;
			}
		}
		catch (Exception e)
		{			
		}
		
		this.browserState.activityVisible = false;
		
		if (this.progressTask != null)
		{
			this.progressTask.cancel(true);
			this.progressTask = null;
		}
		
		// the activity is closing and playback is not meant to continue
		if (this.isFinishing() && !this.browserState.keepPlayingOnExit)
		{
			if (!AppState.skipStopOnExit)
			{
				this.stopPlayback();
			}
			this.applyVolume(0.0F);
			this.pausePlayer();
			this.releaseMediaPlayers();
			this.updatePlayButtons();
			if (this.browserState.sleepTimerTask != null)
			{
				this.browserState.sleepTimerTask.cancel(true);
				this.browserState.sleepTimerTask = null;
			}			
			if (this.playerService != null)
			{
				this.playerService.removeNotification();
			}
		}
			
		this.browserState.onPlaybackEvent("usage", "Screen_On", System.currentTimeMillis() - this.lastTouchTime);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.storageAccessScreenShown)
		{
			return;
		}
		
		if (this.playerService != null)
		{
			// While bound, the wake lock is released at once. Otherwise its release is only
			// scheduled.
			if (this.bound)
			{
				this.playerService.releaseWakeLock(true);
			}
			else
			{
				this.playerService.scheduleWakeLockRelease();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// While storageAccessScreenShown is set, the lifecycle methods skip all their work. super.onDestroy
		// must still be called here.
		if (this.storageAccessScreenShown)
		{
			super.onDestroy();
			return;
		}
		
		// The dialog is dismissed before super.onDestroy, while the activity window still exists.
		if (this.fileChooserDialog != null)
		{
			this.fileChooserDialog.dismiss();
		}
		
		super.onDestroy();
			
		this.browserState.removeHandler(this.handler);
		FolderBrowser.this.browserState.gdprShown = false;
		
		this.releaseViewTree(this.findViewById(R.id.main_layout_with_eq));
		
		if (this.listAdapter != null)
		{
			try
			{
				this.listAdapter.clearState();
			}
			catch (Exception e)
			{
			}
		}
		
		// The service is marked unbound before the connection is dropped. Errors during unbinding
		// are ignored.
		if (this.playerService != null && this.serviceConnection != null)
		{
			try
			{
				this.playerService.markUnbound();
				this.unbindService(this.serviceConnection);
			}
			catch (Exception e)
			{
			}
		}
		if (this.balanceOverlay != null && this.windowManager != null)
		{
			try
			{
				this.windowManager.removeView(this.balanceOverlay); 
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			if (this.handler != null)
			{
				// A null token removes every pending callback and message on this handler,
				// including the posted overlay runnable, so none run after destruction.
				this.handler.removeCallbacksAndMessages(null);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	
	private void releaseViewTree(View v)
	{
		if (v == null)
		{
			return;
		}
		
		try
		{
			// Clearing the drawable callback stops the background from referencing its view after
			// the tree is torn down.
			if (v.getBackground() != null)
			{
				v.getBackground().setCallback(null);
			}
			if (v instanceof ViewGroup)
			{
				for (int i=0; i < ((ViewGroup)v).getChildCount(); i++)
				{
					this.releaseViewTree(((ViewGroup)v).getChildAt(i));
				}
				// AdapterView does not support removeAllViews and throws, so its children are only
				// released, not detached.
				if (!(v instanceof AdapterView))
				{
					((ViewGroup)v).removeAllViews();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// The intent is stored before the early return, so getIntent reflects the newest intent
		// even when it is not handled.
		this.setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			showSearchResults(intent.getStringExtra(SearchManager.QUERY));
			return;
		}
				
		if (this.browserState == null || this.storageAccessScreenShown)
		{
			return;
		}
		
		this.browserState.newIntentPending = false;
		
		if (intent != null && intent.getData() != null)
		{
			this.handleViewIntent(intent, true);
		}
	}

  /**
   * Lists the hits of a submitted search as SearchCore fills them in; a picked hit is opened as a view intent.
   */
  private void showSearchResults(final String query)
  {
    final SearchResultsAdapter adapter = new SearchResultsAdapter(this,
        getContentResolver().query(SearchResultsProvider.CONTENT_URI, null, null, null, null));
    new Thread() {
      public void run() {
        SearchResultsProvider.search(getApplicationContext(), SearchResultsProvider.CONTENT_URI, query);
      }
    }.start();
    new AlertDialog.Builder(this).setTitle(query).setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Cursor c = (Cursor) adapter.getItem(which);
        handleViewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(c.getColumnIndex("PATH")))), true);
      }
    }).show();
  }

  private void handleViewIntent(Intent intent, boolean openNow)
  {
    if (intent != null && intent.getData() != null)
    {
      Uri data = intent.getData();
      if (data != null && data.toString() != null)
      {
        File file = new File(data.toString());
        // A directory is opened at once, whatever openNow says. Only files wait for openNow.
        if (file.exists() && file.isDirectory())
        {
          browserState.lastFile = file;
          browserState.pendingOpenHandled = false;
          saveState();
          openPendingFile();
        }
        else if (!file.exists() || !file.isFile())
        {
          if (data.getScheme() != null && data.getScheme().equalsIgnoreCase("file"))
          {
            file = new File(data.toString());
            // For file URIs the full URI string is tried first, then the decoded path.
            if (!file.exists())
              file = new File(data.getPath());
          }
          else if (data.getScheme() != null && data.getScheme().equalsIgnoreCase("content"))
          {
            // Content URIs must resolve to a real filesystem path. Otherwise the intent is
            // ignored.
            String path = getFilePathFromUri(this, data);
            if (path != null && path.length() > 0)
              file = new File(path);
            else
              file = null;
          }
          else
          {
            file = null;
          }
        }
        if (file == null)
          return;

        if (file.exists() && file.isFile())
        {
          // The requested file is already the playing track
          if (browserState != null && browserState.currentEntry != null && browserState.currentEntry.file != null
              && browserState.currentEntry.file.equals(file))
          {
            browserState.lastFile = null;
            browserState.pendingOpenHandled = true;
          }
          else
          {
            browserState.lastFile = file;
            browserState.pendingOpenHandled = false;
            // When openNow is false, the file stays pending for a later openPendingFile call.
            // Failures while opening are swallowed so a bad intent cannot crash the activity.
            if (openNow)
            {
              try
              {
                saveState();
                openPendingFile();
              }
              catch (Exception e)
              {
              }
            }
          }
        }
        else
        {
          browserState.lastFile = null;
        }
        return;
      }
      return;
    }
  }

  private void openPendingFile()
  {
    if (browserState.lastFile != null && browserState.lastFile.exists())
    {
      // The request is marked handled before the lookups, so an early return below still counts as
      // handled and is not retried.
      browserState.pendingOpenHandled = true;
      browserState.externalOpen = true;
      if (browserState.lastFile.isFile())
      {
        File parentFile = browserState.lastFile.getParentFile();
        if (parentFile == null)
          return;

        // Type 2 is the entry type that onItemClick plays as a track.
        BrowseEntry fileEntry = new BrowseEntry(browserState.lastFile, 2, parentFile, false);
        BrowseEntry folderEntry = browserState.getEntryForNavigation(fileEntry, true);
        if (folderEntry == null)
          return;

        browserState.selectFolder(folderEntry);
        BrowseEntry trackEntry = browserState.findEntry(browserState.lastFile, false);
        if (trackEntry == null)
          return;

        browserState.setCurrentEntry(trackEntry);
        openFolder(folderEntry, true);
        playTrack(trackEntry, 0, false, true);
        scrollToPlayingEntry(true);
        updateShuffleButtons();
        updateControls();
        // The pending file is cleared only after the track has been started. The directory branch
        // leaves it set.
        browserState.lastFile = null;
      }
      else if (browserState.lastFile.isDirectory())
      {
        BrowseEntry folderEntry = browserState.getFolderEntry(browserState.lastFile);
        if (folderEntry == null)
          return;

        browserState.selectFolder(folderEntry);
        openFolder(folderEntry, false);
        resumeOrScroll(false, true);
      }
      return;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Keyboard shortcuts are mapped to media keys and forwarded to the player
    boolean forward = false;
    if (keyCode == KeyEvent.KEYCODE_P)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }
    else if (keyCode == KeyEvent.KEYCODE_F)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    }
    else if (keyCode == KeyEvent.KEYCODE_R)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
    }
    else if (keyCode == KeyEvent.KEYCODE_N)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
    }
    else if (keyCode == KeyEvent.KEYCODE_B)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }
    else if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      // The menu key is consumed only when the toolbar exists. Otherwise false is returned without
      // calling super.
      Toolbar toolbar = (Toolbar) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.toolbar);
      if (toolbar != null)
      {
        toolbar.showOverflowMenu();
        return true;
      }
      return false;
    }
    if (forward)
    {
      // The forwarded event keeps every field of the original event except the key code, so
      // timing, repeat count and device are preserved.
      KeyEvent forwardedEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode,
          event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
          event.getFlags());
      Intent intent = new Intent("de.calbeto.musicfolderplayer.ACTION_FORWARDED_MEDIA_BUTTON");
      intent.putExtra("android.intent.extra.KEY_EVENT", forwardedEvent);
      sendBroadcast(intent);
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean forward = false;
    // Only the first back event is handled, so holding the key does not walk up several folders.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
    {
      if (this.browserState == null)
        return false;

      // Back is consumed in this order: close the drawer, leave selection mode, leave a non-list
      // view, then navigate folders.
      if (drawer != null && drawer.isDrawerOpen())
      {
        drawer.closeDrawer();
      }
      else
      {
        if (this.browserState.multiselectActive)
        {
          endSelectionMode();
          return true;
        }
        if (viewMode == ViewMode.PLAYING_NOW_VIEW)
        {
          viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
          viewMode = ViewMode.LIST_VIEW;
          updateViewSwitchButtons();
          selectDrawerItem(this.browserState.listEntry);
        }
        else if (viewMode == ViewMode.CAR_SPORTS_VIEW)
        {
          // Car view returns to the view it was opened from. Without equalizer support that is
          // always the list.
          if (AppState.equalizerSupported)
          {
            if (carViewFromList)
            {
              viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
              viewMode = ViewMode.LIST_VIEW;
            }
            else
            {
              viewPager.setCurrentItem(getPagerIndex(ViewMode.EQUALIZER_VIEW), true);
              viewMode = ViewMode.EQUALIZER_VIEW;
            }
          }
          else
          {
            viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
            viewMode = ViewMode.LIST_VIEW;
          }
          updateViewSwitchButtons();
        }
        else if (viewMode == ViewMode.EQUALIZER_VIEW)
        {
          viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
          viewMode = ViewMode.LIST_VIEW;
          updateViewSwitchButtons();
        }
        else if (this.browserState.viewMode == 1)
        {
          // This is the top of the tree for browse mode 1: the root directory (unless it is itself
          // a listed audio root with the root list shown), the storage directory, the only audio
          // root while the root list is hidden, or a root list.
          if (this.browserState.listEntry == null || this.browserState.listEntry.file == null
              || this.browserState.listEntry.file.equals(this.browserState.rootFolder)
                && (!this.browserState.audioRootFolders.contains(this.browserState.rootFolder.getAbsolutePath()) || !this.browserState.groupedByAudioFolders)
              || this.browserState.listEntry.file.equals(this.browserState.storageDirectory)
              || !this.browserState.groupedByAudioFolders && this.browserState.audioRootFolders != null
                && this.browserState.audioRootFolders.size() == 1
                && this.browserState.listEntry.file.getAbsolutePath().equals(this.browserState.audioRootFolders.get(0))
              || this.browserState.listEntry.sortable)
          {
            // Outside play state 2, the state that shows the pause icon, back exits the app. In
            // state 2 the user is only sent home, so the service keeps running.
            if (this.browserState.backButtonExits || this.browserState.playbackState != 2)
            {
              exitApp();
              return true;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
            return true;
          }
          this.browserState.navigationCount++;
          // The list position is saved only after more than one navigation step.
          if (this.browserState.navigationCount > 1)
            saveListPosition();
          openFolder(this.browserState.getEntryForNavigation(this.browserState.listEntry, true), true);
        }
        else if (this.browserState.viewMode == 0)
        {
          // In browse mode 0, back goes up only from entries of type 0 or 3 or from virtual
          // entries. Every other entry is treated as the top.
          if (this.browserState.listEntry != null && (this.browserState.listEntry.viewMode == 0 || this.browserState.listEntry.viewMode == 3 || this.browserState.listEntry.collapsed))
          {
            BrowseEntry parentEntry = this.browserState.getEntryForNavigation(this.browserState.listEntry, true);
            saveListPosition();
            openFolder(parentEntry, true);
          }
          else
          {
            if (this.browserState.backButtonExits || this.browserState.playbackState != 2)
            {
              exitApp();
              return true;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
          }
        }
      }
      return true;
    }
    // These are the same remappings as in onKeyUp. Both must stay in step, or key down and key up
    // would forward different keys.
    if (keyCode == KeyEvent.KEYCODE_P)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }
    else if (keyCode == KeyEvent.KEYCODE_F)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    }
    else if (keyCode == KeyEvent.KEYCODE_R)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
    }
    else if (keyCode == KeyEvent.KEYCODE_N)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
    }
    else if (keyCode == KeyEvent.KEYCODE_B)
    {
      forward = true;
      keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }
    if (forward)
    {
      KeyEvent forwardedEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode,
          event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
          event.getFlags());
      Intent intent = new Intent("de.calbeto.musicfolderplayer.ACTION_FORWARDED_MEDIA_BUTTON");
      intent.putExtra("android.intent.extra.KEY_EVENT", forwardedEvent);
      sendBroadcast(intent);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void exitApp()
  {
    // The flags are set before saveState so the saved state records a deliberate exit, not a
    // pending restart or external open.
    browserState.exiting = true;
    browserState.recreatePending = false;
    browserState.externalOpen = false;
    savePlaylistState(true);
    saveState();
    unregisterReceivers();
    stopUpdateTimer();
    releaseResources();
    if (playerService != null && serviceConnection != null)
    {
      try
      {
        // The activity is detached from the service before unbinding, and the service is then told
        // it is shutting down before shutdown runs.
        playerService.markUnbound();
        unbindService(serviceConnection);
      }
      catch (Exception e)
      {
      }
    }
    if (playerService != null)
    {
      playerService.setShuttingDown(true);
      playerService.terminate();
    }
    finish();
    ExitHandler.onExit();
    // Terminate the process shortly after the activity has finished
    new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          sleep(1000L);
          System.exit(0);
        }
        catch (InterruptedException e)
        {
        }
      }
    }.start();
  }

  private void updatePlayButtons()
  {
    if (playbackUiUpdater != null)
      playbackUiUpdater.update(this);

    // Only state 2 shows the pause icon. Other states leave the icons unchanged.
    switch (browserState.playbackState)
    {
      case 0:
        playPauseButton.setImageResource(playIconRes);
        // The car mode buttons may be null, so they are updated only when present.
        if (carModePlayButton != null)
          carModePlayButton.setImageResource(playIconRes);
        break;
      case 1:
        playPauseButton.setImageResource(playIconRes);
        if (carModePlayButton != null)
          carModePlayButton.setImageResource(playIconRes);
        break;
      case 2:
        playPauseButton.setImageResource(pauseIconRes);
        if (carModePlayButton != null)
          carModePlayButton.setImageResource(pauseIconRes);
        break;
      default:
        break;
    }
  }

  private void updateShuffleButtons()
  {
    switch (browserState.getShuffleMode())
    {
      case 0:
        forwardButton.setImageResource(nextIconRes);
        if (carForwardButton != null)
          carForwardButton.setImageResource(nextIconRes);
        break;
      case 1:
        forwardButton.setImageResource(shuffleIconRes);
        if (carForwardButton != null)
          carForwardButton.setImageResource(shuffleIconRes);
        break;
      case 2:
        // Modes 2 and 3 rebuild an empty shuffle list in browse mode 1 before showing the
        // shuffle-on icon.
        if (browserState.viewMode == 1 && (browserState.audioFiles == null || browserState.audioFiles.size() == 0))
          browserState.startPreload();
        forwardButton.setImageResource(shuffleIconRes);
        if (carForwardButton != null)
          carForwardButton.setImageResource(shuffleIconRes);
        break;
      case 3:
        if (browserState.viewMode == 1 && (browserState.folderListings.get(browserState.currentAudioRoot) == null || browserState.folderListings.get(browserState.currentAudioRoot).size() == 0))
          browserState.startPreload();
        forwardButton.setImageResource(shuffleIconRes);
        if (carForwardButton != null)
          carForwardButton.setImageResource(shuffleIconRes);
        break;
      case 4:
        // Mode 4 without a base folder returns early and leaves the icons as they were.
        if (browserState.anchorEntry != null && browserState.anchorEntry.file != null)
        {
          forwardButton.setImageResource(shuffleIconRes);
          if (carForwardButton != null)
            carForwardButton.setImageResource(shuffleIconRes);
          break;
        }
        return;
      default:
        break;
    }
  }

  @Override
  public void onItemClick(View view, int position)
  {
    if (browserState.listEntry == null)
      return;

    if (position > browserState.listEntry.getItemCount(browserState.viewMode))
      return;

    BrowseEntry entry = resolveTrack(browserState.listEntry, position);
    if (entry == null)
      return;

    if (entry.enabled && browserState.listEntry.sortable && (browserState.currentAudioRoot == null || !browserState.currentAudioRoot.equals(entry.file)))
    {
      File previousRoot;
      if (browserState.currentAudioRoot != null)
        previousRoot = browserState.currentAudioRoot;
      else
        previousRoot = null;

      browserState.currentAudioRoot = entry.file;
      // ROOT_FOLDER_CHANGED is sent only when the audio root actually changes, or when none was
      // set before.
      if (previousRoot == null || previousRoot != null && browserState.currentAudioRoot != null && !previousRoot.equals(browserState.currentAudioRoot))
        handler.sendEmptyMessage(AppEvent.ROOT_FOLDER_CHANGED.ordinal());
    }
    switch (entry.viewMode)
    {
      case 0:
      case 1:
      case 3:
        // Positions are saved for real folders, and for row 0 in browse mode 1 once the user has
        // navigated more than once. The filesystem root "/" is excluded.
        if (entry.browsable && !entry.visible && !entry.collapsed && !entry.searchResult)
        {
          saveListPosition();
        }
        else if (browserState.viewMode == 1 && position == 0 && entry.file != null && !entry.file.getAbsolutePath().equals("/") && browserState.navigationCount > 1)
        {
          saveListPosition();
        }
        // Virtual entries do not count as navigation steps.
        if (!entry.collapsed)
          browserState.navigationCount++;

        openFolder(entry, false);
        resumeOrScroll(false, true);
        break;
      case 2:
      {
        prepareForPlayback();
        boolean isPlayingEntry = browserState.playbackState != 0 && browserState.currentEntry != null && entry.equals(browserState.currentEntry);
        // Tapping the folder's last played track resumes it at its saved position instead of
        // starting it from the beginning.
        if (browserState.resumeOnTrackClick && !isPlayingEntry && browserState.listEntry != null && browserState.listEntry.favorite
            && browserState.listEntry.resumeFile != null && browserState.listEntry.resumeFile.equals(entry.file))
        {
          resumeOrScroll(true, false);
          break;
        }
        playTrack(entry, 0, !browserState.autoplayFile, true);
        break;
      }
      default:
        break;
    }
  }

  private void resumeOrScroll(boolean forceResume, boolean scroll)
  {
    // With "do_not_save", nothing is resumed or scrolled unless the caller forces a resume.
    if (browserState.folderProgress.equals("do_not_save") && !forceResume)
      return;

    if (!forceResume && browserState.viewMode == 1 && !browserState.autoplayFolder)
    {
      if (scroll)
        queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
      return;
    }
    // In browse mode 1, folders that have subfolders never auto-resume. Only their scroll position
    // is restored.
    if (browserState.viewMode == 1 && !forceResume && browserState.listEntry.playlists.size() > 0)
    {
      if (scroll)
        queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
      return;
    }
    saveState();
    // Shuffle history survives only in mode 2. Every other mode starts with an empty history.
    if (browserState.getShuffleMode() != 2)
    {
      browserState.playHistory.clear();
      browserState.recentFolders.clear();
    }
    boolean resume = forceResume ? true : browserState.autoplayFolder;
    if (browserState.listEntry.favorite && resume)
    {
      // The last played track of this folder is already playing
      if (browserState.currentEntry != null && browserState.currentEntry.file != null && browserState.listEntry != null
          && browserState.listEntry.resumeFile != null && browserState.currentEntry.file.equals(browserState.listEntry.resumeFile))
      {
        if (scroll)
          queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
        return;
      }
      prepareForPlayback();
      BrowseEntry lastPlayedEntry = browserState.findEntry(browserState.listEntry.resumeFile, false);
      if (lastPlayedEntry == null)
      {
        if (scroll)
          queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
        return;
      }
      playTrack(lastPlayedEntry, browserState.listEntry.resumePosition, false, true);
      updateNowPlayingInfo();
      scrollToPlayingEntry(true);
    }
    else if (scroll)
    {
      queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
    }
  }

  private void scrollToPlayingEntry(boolean jump)
  {
    scrollToEntry(jump, browserState.currentEntry);
  }

  private void scrollToEntry(boolean jump, BrowseEntry entry)
  {
    if (entry == null)
      entry = browserState.currentEntry;

    if (entry != null && entry.parentFile != null)
    {
      BrowseEntry folder;
      if (browserState.playlistMode && browserState.playlistEntry != null)
      {
        folder = browserState.playlistEntry;
      }
      else if (browserState.favoritesMode && browserState.favoritesEntry != null)
      {
        folder = browserState.favoritesEntry;
      }
      else
      {
        folder = browserState.findEntry(entry.parentFile, false);
        // When browsing a non-browsable list for a different folder, there is nothing to scroll
        // to, so this returns.
        if (browserState.listEntry != null && browserState.listEntry.file != null && !browserState.listEntry.browsable
            && !browserState.listEntry.file.equals(entry.parentFile))
          return;
      }
      if (folder != null && folder.audioFiles != null)
      {
        int index = folder.audioFiles.indexOf(entry.file);
        if (index < 0)
          return;

        // Subfolders are listed above the files
        if (browserState.viewMode == 1)
        {
          int size = folder.playlists.size();
          if (size > 0)
            index += size;
        }
        if (index < 0)
          return;

        queueScroll(Integer.valueOf(index), Integer.valueOf(0), jump, false);
        return;
      }
      return;
    }
  }

  private void queueScroll(Integer position, Integer offset, boolean jump, boolean force)
  {
    // While deferScroll is set, only the latest request is kept. Each call overwrites the pending
    // values instead of queueing them.
    if (!deferScroll)
    {
      scrollList(position, offset, jump, force);
      return;
    }
    pendingScrollPosition = position;
    pendingScrollOffset = offset;
    pendingScrollJump = jump;
    pendingScrollForce = force;
  }

  private void scrollList(Integer position, Integer offset, boolean jump, boolean force)
  {
    if (scrollSuppressed)
      return;

    // Integer.MIN_VALUE marks that no deferred scroll is pending; any scroll that gets past the
    // suppression check clears it first.
    pendingScrollPosition = Integer.MIN_VALUE;
    if (position != null && layoutManager != null && position.intValue() != Integer.MIN_VALUE)
    {
      if (position.intValue() < 0)
        return;

      int firstVisible = layoutManager.findFirstVisibleItemPosition();
      // One is subtracted so the last, possibly partly shown row counts as off screen. With rows
      // 10 to 20 visible, lastVisible is 19: target 19 scrolls, target 18 does not.
      int lastVisible = layoutManager.findLastVisibleItemPosition() - 1;
      int visibleRange = lastVisible - firstVisible;
      offset.intValue();
      int target;
      if (force)
        target = position;
      else if (visibleRange >= 1)
        target = position;
      else
        target = position;

      if (target < 0)
        target = 0;

      if (jump)
      {
        layoutManager.scrollToPositionWithOffset(target, offset);
        return;
      }
      // Without jump, the list only moves when the target falls outside the visible range, so a
      // target already on screen keeps the user's position.
      if (target < firstVisible || target >= lastVisible)
        layoutManager.scrollToPositionWithOffset(target, offset);
      return;
    }
  }

  private void showInfoDialog(String message, final boolean exitOnConfirm)
  {
    saveState();
    if (isFinishing())
      return;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(de.calbeto.musicfolderplayer.donatg.R.string.info)
        .setIcon(android.R.drawable.ic_dialog_info).setMessage(message).setCancelable(false)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            if (exitOnConfirm)
              FolderBrowser.this.exitApp();
          }
        });
    AlertDialog dialog = builder.create();
    if (!isFinishing())
      dialog.show();
  }

  private void showShuffleDialog()
  {
    if (isFinishing())
      return;

    List list = new ArrayList<>();
    // shuffleDialogModes maps each dialog row to a shuffle mode, because rows are skipped
    // depending on settings. When the all-folders row is hidden, the audio-root row sits at index
    // 2 but maps to mode 3.
    this.shuffleDialogModes = new int[5];
    list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_off));
    int i = 0;
    this.shuffleDialogModes[0] = 0;
    list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_current_folder));
    this.shuffleDialogModes[1] = 1;
    int shuffleMode = browserState.getShuffleMode();
    // checkedItem starts as the raw mode and is remapped below only where a row index differs from
    // its mode.
    int checkedItem = browserState.getShuffleMode();
    boolean restrictToAudioRoots = browserState.restrictShuffleToAudioRoots;
    int nextIndex = 2;
    if (!restrictToAudioRoots || !browserState.useCustomAudioFolders)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_all_folders));
      if (shuffleMode == 2)
        checkedItem = 2;
      this.shuffleDialogModes[2] = 2;
      nextIndex = 3;
    }
    if (browserState.useCustomAudioFolders && browserState.audioRootFolders != null && browserState.audioRootFolders.size() > 0
        && browserState.currentAudioRoot != null && !browserState.playlistMode && !browserState.favoritesMode)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_audio_root_folder) + " ("
          + browserState.currentAudioRoot.getName() + ")");
      if (shuffleMode == 3)
        checkedItem = nextIndex;
      this.shuffleDialogModes[nextIndex] = 3;
      nextIndex++;
    }
    if (browserState.shuffleSetting == 4 && browserState.anchorEntry != null)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_folder_with_subfolders)
          + ": " + browserState.anchorEntry.file.getName());
      checkedItem = nextIndex;
      this.shuffleDialogModes[nextIndex] = 4;
    }
    String[] items = new String[list.size()];
    for (; i < list.size(); i++)
      items[i] = (String) list.get(i);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_title);
    builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        dialogInterface.cancel();
        FolderBrowser.this.onShuffleOptionSelected(which);
      }
    });
    AlertDialog dialog = builder.create();
    if (!isFinishing())
      dialog.show();
  }

  private void onShuffleOptionSelected(int which)
  {
    // The mapping is only trusted when showShuffleDialog has filled it. Otherwise the choice falls
    // back to mode 0.
    if (shuffleDialogModes != null && shuffleDialogModes.length == 5)
    {
      setDisplayMode(shuffleDialogModes[which]);
      return;
    }
    setDisplayMode(0);
  }

    /**
     * Leaving mode 4 (as read from getShuffleMode) drops the special entry and its cached
     * listings. Any real mode change also empties the back stack, so Back cannot return into the
     * previous mode's folders.
     */
    private void setDisplayMode(int mode) {
        if (browserState.getShuffleMode() == 4 &&
                mode != 4) {
            browserState.anchorEntry = null;
            browserState.folderListings.clear();
        }
        if (browserState.getShuffleMode() != mode) {
            browserState.backStack.clear();
        }
        browserState.setShuffleMode(mode);
        updateShuffleButtons();
        sendWidgetUpdate();
    }

    private void refreshForMode(int mode) {
        browserState.viewMode = mode;
        applySettings();
        // Mode 0 needs a complete folder scan. With no scan, an empty scan, or root folders
        // enabled but no root entry yet, it rescans instead of building the list.
        if (browserState.viewMode == 0) {
            if (browserState.forceReload || browserState.allFolderEntry == null
                    || browserState.allFolderEntry.folders.size() == 0 ||
                    (browserState.useCustomAudioFolders &&
                            browserState.rootVirtualEntry == null)) {
                String s = getString(
                        R.string.scan_storage_text);
                if (browserState.scanTrigger.equalsIgnoreCase(
                        "cache_scan_results")) {
                    s = getString(
                            R.string.loading_cached_scan_text);
                }
                // The flag is set before the dialog and refresh start, and forceReload is
                // cleared only after the refresh has been started.
                browserState.scanInProgress = true;
                showScanProgressDialog(s, true, true);
                browserState.startFolderRefresh(true, false);
                browserState.forceReload = false;
            } else {
                // Only jump to a root when the current folder is not among the known folders
                if (browserState.listEntry == null ||
                        browserState.listEntry.file == null ||
                        !browserState.allFolderEntry.folders.
                                contains(browserState.listEntry.file)) {
                    if (browserState.useCustomAudioFolders &&
                            browserState.audioRootFolders.size() > 0 &&
                            browserState.rootVirtualEntry != null) {
                        setListEntryOnUi(browserState.rootVirtualEntry);
                    } else {
                        setListEntryOnUi(browserState.allFolderEntry);
                    }
                }
                // The new adapter is attached before the old one is released, so the list is never
                // left without an adapter.
                FolderListAdapter oldAdapter = this.listAdapter;
                this.listAdapter = new FolderListAdapter(this,
                        browserState, imageLoader,
                        rowLayoutRes, this);
                attachRecyclerView(false);
                setTitle(R.string.app_name);
                if (oldAdapter != null) {
                    oldAdapter.clearState();
                }
            }
        } else {
            browserState.loadRootFolders(false, false);
            // The all-folders entry is not used as the current folder in this mode; it is replaced
            // by the entry for a null directory.
            if (browserState.allFolderEntry != null &&
                    browserState.listEntry != null &&
                    browserState.listEntry == browserState.allFolderEntry) {
                setListEntryOnUi(
                        browserState.getFolderEntry(
                                null));
            }
            if (browserState.listEntry == null) {
                if (browserState.useCustomAudioFolders &&
                        browserState.audioRootFolders.size() > 0 &&
                        browserState.rootVirtualEntry != null) {
                    setListEntryOnUi(browserState.rootVirtualEntry);
                } else {
                    setListEntryOnUi(
                            browserState.getFolderEntry(
                                    null));
                }
            } else {
                if (browserState.useCustomAudioFolders &&
                        browserState.audioRootFolders.size() > 0 &&
                        browserState.rootVirtualEntry != null) {
                    setListEntryOnUi(browserState.rootVirtualEntry);
                } else {
                    setListEntryOnUi(browserState.
                            getFolderEntry(browserState.listEntry.file));
                }
            }
            openFolder(browserState.listEntry, false);
            browserState.queueDetailsScan(browserState.listEntry);
            if (browserState.parentEntry != null) {
                browserState.updateCurrentAudioRoot(browserState.parentEntry);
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
                if (playerService != null)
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
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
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

    private void updateSleepTimerText() {
        sleepTimeLeftView.setText(formatDuration(browserState.sleepTimeLeft));
    }

    private void cancelSleepTimer(boolean restoreVolume) {
        browserState.sleepTimerActive = false;
        if (browserState.sleepTimerTask != null) {
            // The running flag is cleared before cancel(true), so the task stops even if it does
            // not react to the interrupt.
            browserState.sleepTimerTask.setRunning(false);
            browserState.sleepTimerTask.cancel(true);
            browserState.sleepTimerTask = null;
        }
        // The sleep-timer-finished path passes false and calls applyVolume(1.0F) itself at the
        // end.
        if (restoreVolume) {
            applyVolume(1.0F);
        }
        sleepTimerPanel.setVisibility(View.GONE);
    }

    private void onSleepTimerFinished() {
        cancelSleepTimer(false);
        // The toast and the shutting-down flag are only applied while the activity is alive. The
        // service is paused whenever it is bound.
        if (!destroyed) {
            Toast toast = Toast.makeText(this, getString(
                    R.string.sleep_timer_finished_toast), Toast.LENGTH_LONG);
            toast.show();
            setShuttingDown(true);
        }
        if (playerService != null) {
            playerService.pausePlayback();
        }
        stopPlayback();
        savePlaybackProgress();
        applyVolume(1.0F);
        exitApp();
    }

    private void toggleSeekbarPanel() {
        browserState.showSeekbar = !browserState.showSeekbar;
        applySettings();
        // The panel is shown only in list view. Toggling in another view flips the stored flag but
        // keeps the bar hidden.
        if (browserState.showSeekbar && viewMode == ViewMode.LIST_VIEW) {
            seekbarPanel.setVisibility(View.VISIBLE);
        } else {
            seekbarPanel.setVisibility(View.GONE);
        }
    }

    private void toggleSeekButtonsPanel() {
        browserState.showSeekButtons = !browserState.showSeekButtons;
        applySettings();
        if (browserState.showSeekButtons && viewMode == ViewMode.LIST_VIEW) {
            seekButtonsPanel.setVisibility(View.VISIBLE);
        } else {
            seekButtonsPanel.setVisibility(View.GONE);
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
        browserState.savePreferences();

        browserState.refreshEntryAdapters();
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
        } catch (PackageManager.NameNotFoundException e) {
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
    public void onPositionChanged(Slider slider, boolean fromUser,
                  float oldValuePercent, float newValuePercent,
                  int oldValue, int newValue) {
        // Programmatic slider updates are ignored, so refreshing the position from playback does
        // not seek.
        if (!fromUser) return;
        if (slider == seekSlider) {
            final int duration = getPlayerDuration();
            // Seeking to or past the end is ignored.
            if (newValue >= duration) {
                return;
            }
            setPlaybackPosition(newValue, true);
            String time = formatDuration(newValue);
            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
            if (carTimeText != null) {
                carTimeText.setText(time);
            }
        } else {
            // font size slider: preview the chosen size
            listTextSize = newValue + 10;
            fontSizeExampleView.setTextSize(listTextSize);
            fontSizeExampleView.setText(getString(R.string.font_size_dialog_example) + " " + listTextSize);
        }
    }

    @Override
    public void onThumbPressed() {
        createUndoItem();
    }

    // The thumb was let go: playback jumps to the position the slider shows.
    @Override
    public void onThumbReleased() {
        if (seekSlider != null) {
            seekTo(seekSlider.getValue(), false);
        }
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
                if (browserState.scanCancelled) {
                    break;
                }
                if (browserState.forceReload && browserState.currentEntry != null) {
                    // the current folder may have changed during the scan, so look it up again
                    final BrowseEntry updatedEntry = browserState.findEntry(browserState.currentEntry.file, false);
                    if (updatedEntry != null) {
                        browserState.setCurrentEntry(updatedEntry);
                    }
                }
                // The new adapter is created before the old one's state is cleared, so the list
                // always has an adapter to attach.
                final FolderListAdapter oldAdapter = listAdapter;
                listAdapter = new FolderListAdapter(this, browserState, imageLoader, rowLayoutRes, this);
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
                // This is read before forceReload is reset below, so playback resumes only after a
                // scan that was not a reload. Without a connected service the request is parked in
                // lastPlayedPending. PLAYERSERVICE_CONNECTED picks it up later.
                if (!browserState.forceReload && browserState.lastPlayedEntry != null) {
                    if (browserState.autostartLastPlayedFile || pendingAction != null) {
                        if (playerService != null) {
                            restoreLastPlayedSongIfEnabled();
                        } else {
                            browserState.lastPlayedPending = true;
                        }
                    }
                }
                browserState.forceReload = false;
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
                // In viewMode 0 only the root flag and the drawer are refreshed.
                if (browserState.viewMode == 0) {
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
                browserState.startupComplete = true;
                if (playerService != null) {
                    playerService.setKeepAlive(true);
                }
                // A requested root path takes precedence over resuming the last played folder.
                // None of the later startup steps run in that case.
                if (!browserState.rootFoldersScanned && browserState.pendingRoot != null) {
                    loadRequestedPath();
                    break;
                }
                if (browserState.autostartLastPlayedFile || browserState.showLastPlayedFolderAfterStartup || pendingAction != null) {
                    if (playerService != null) {
                        if (browserState.viewMode == 1) {
                            // If lastPlayedFolderPath is null, new File throws a
                            // NullPointerException. The outer catch swallows it, and the rest of
                            // startup in this case is skipped.
                            browserState.lastPlayedEntry = browserState.getFolderEntry(new File(browserState.lastPlayedFolderPath));
                            browserState.queueDetailsScan(browserState.lastPlayedEntry);
                        }
                        browserState.lastPlayedPending = false;
                        restoreLastPlayedSongIfEnabled();
                    } else {
                        browserState.lastPlayedPending = true;
                    }
                }
                if (!browserState.gdprInitialized) {
                    // The delays are in milliseconds: consent is asked 1 s after startup, and the
                    // switch to car mode happens after 0.5 s.
                    browserState.sendEventDelayed(AppEvent.REQUEST_GDPR_CONSENT, 1000);
                }
                if (browserState.viewMode == 1 && browserState.autoScan && browserState.detectNewAudioRootFolders) {
                    browserState.startScan(true, false, true);
                }
                if (browserState.isCarModeActive()) {
                    browserState.sendEventDelayed(AppEvent.SWITCH_TO_CAR_SPORTS_MODE, 500);
                }

                updateDrawerItems();

                if (AppLog.debugEnabled && AppLog.logFile != null) {
                    Toast.makeText(this, "Logfile: " + AppLog.logFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
                break;
            case DETAILS_SCAN_FINISHED:
                if (browserState.scanCancelled) {
                    break;
                }
                // listEntry must be set here, because it is read without a null check.
                if (browserState.listEntry.viewMode == 0 || browserState.listEntry.viewMode == 1) {
                    if (msg.obj != null && msg.obj instanceof BrowseEntry) {
                        refreshEntryRow((BrowseEntry) msg.obj);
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
                if (browserState.scanCancelled) {
                    break;
                }
                if (browserState.listEntry.viewMode == 0 && msg.obj != null && msg.obj instanceof BrowseEntry) {
                    refreshEntryRow((BrowseEntry) msg.obj);
                }
                break;
            case PLAYERSERVICE_CONNECTED:
                refreshPlaybackViews();
                // A file sent by another app waits for the service (see handleViewIntent).
                if (browserState.lastFile != null && !browserState.pendingOpenHandled) openPendingFile();
                // A pending root request is handled before any resume. Failures are ignored so
                // that the track and info updates below still run.
                if (!browserState.rootFoldersScanned && browserState.pendingRoot != null) {
                    try {
                        stopPlayback();
                        loadRequestedPath();
                    } catch (Exception e) {
                        // ignored
                    }
                } else if ((browserState.autostartLastPlayedFile || browserState.showLastPlayedFolderAfterStartup || pendingAction != null) && browserState.lastPlayedPending && browserState.lastPlayedPending && !browserState.dontAutoPlay && browserState.lastPlayedFolderPath != null) {
                    browserState.lastPlayedEntry = browserState.getFolderEntry(new File(browserState.lastPlayedFolderPath));
                    browserState.queueDetailsScan(browserState.lastPlayedEntry);
                    browserState.lastPlayedPending = false;
                    restoreLastPlayedSongIfEnabled();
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
                if ((browserState.autostartLastPlayedFile || pendingAction != null) && browserState.lastPlayedFolderPath != null) {
                    restoreLastPlayedSongIfEnabled();
                }
                break;
            case FILESYSTEM_SCAN_CANCELED:
                // Waits at most 5000 ms for the refresh thread to end. This runs on the handler's
                // thread. An InterruptedException reaches the outer catch, which skips the rest of
                // the case.
                if (browserState != null && browserState.refreshThread != null) {
                    browserState.scanCancelled = true;
                    browserState.refreshThread.join(5000L);
                }
                // Reset after the join, so later scans are not treated as canceled.
                browserState.scanCancelled = false;
                browserState.forceReload = true;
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
                createUndoItem();
                break;
            case UPDATE_PROGRESS_BAR:
                setPlaybackPosition(Integer.valueOf(browserState.progressPosition), false);
                break;
            case STOP_PROGRESS_TASK:
                // At most one progress task is kept. A new one is started only after the old one
                // is canceled and released.
                if (progressTask != null) {
                    progressTask.cancel(true);
                    progressTask = null;
                }
                break;
            case START_PROGRESS_TASK:
                if (progressTask != null) {
                    progressTask.cancel(true);
                    progressTask = null;
                }
                if (playerService != null) {
                    progressTask = new FolderModel(seekSlider, carSeekSlider, currentTimeView, carTimeText, this, playerService, browserState);
                    // Before Honeycomb, execute already runs tasks in parallel and
                    // executeOnExecutor is not available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        progressTask.execute(new PlayerService[]{playerService});
                    } else {
                        ServiceTaskRunner.executeOnPool(progressTask, playerService);
                    }
                }
                break;
            case INITIALIZE_SEEK_BAR:
                totalTimeView.setText(formatDuration(getPlayerDuration()));
                if (carModeTotalTime != null) {
                    carModeTotalTime.setText(formatDuration(getPlayerDuration()));
                }
                if (seekSlider != null) {
                    // Both sliders span 0 to the track duration. Only seekSlider is set to
                    // msg.arg1 directly. setPlaybackPosition then moves both to the player
                    // position.
                    seekSlider.setValueRange(0, getPlayerDuration(), false);
                    seekSlider.setValue(msg.arg1, false);
                }
                if (carSeekSlider != null) {
                    carSeekSlider.setValueRange(0, getPlayerDuration(), false);
                }
                setPlaybackPosition(getPlayerPosition(), false);
                break;
            case SET_UNDO_BUTTON:
                // undoIconRes holds the drawable resource shown while undo is possible.
                // REMOVE_UNDO_BUTTON restores previousIconRes.
                rewindButton.setImageResource(undoIconRes);
                if (carRewindButton != null) {
                    carRewindButton.setImageResource(undoIconRes);
                }
                break;
            case REMOVE_UNDO_BUTTON:
                rewindButton.setImageResource(previousIconRes);
                if (carRewindButton != null) {
                    carRewindButton.setImageResource(previousIconRes);
                }
                break;
            case UPDATE_PLAY_STATE:
                updatePlayButtons();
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
                updateShuffleButtons();
                break;
            case SCROLL_TO_PLAYING_INDEX_FORCE:
                scrollToPlayingEntry(true);
                break;
            case SCROLL_TO_PLAYING_INDEX_NO_FORCE:
                scrollToPlayingEntry(false);
                break;
            case SHOW_FOLDER_CONTENT:
                showPendingFolder();
                break;
            case UPDATE_SEEK_BAR:
                setPlaybackPosition(Integer.valueOf(msg.arg1), false);
                break;
            case EXIT_AT_END_OF_FOLDER:
                // Shutdown order: mark shutting down, mute, pause the player, drop the
                // foreground notification, then exit.
                setShuttingDown(true);
                applyVolume(0.0f);
                pausePlayer();
                if (playerService != null) {
                    playerService.removeNotification();
                }
                exitApp();
                break;
            case EXIT_AT_AFTER_HEADSET_UNPLUG:
                setShuttingDown(true);
                applyVolume(0.0f);
                pausePlayer();
                if (playerService != null) {
                    playerService.removeNotification();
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
                loadInterstitial();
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
                // Unlike the two other exit cases, closing calls stopPlayback first.
                stopPlayback();
                setShuttingDown(true);
                applyVolume(0.0f);
                pausePlayer();
                if (playerService != null) {
                    playerService.removeNotification();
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
                listAdapter = new FolderListAdapter(this, browserState, imageLoader, rowLayoutRes, this);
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
                    // A cached entry is used if it holds audio files. Otherwise, as for a cached
                    // entry whose listing is not loaded yet, the parent folder entry is loaded.
                    BrowseEntry tmpEntry = browserState.findEntry(browserState.firstFile.getParentFile(), false);
                    if (tmpEntry == null || tmpEntry.audioFiles == null || tmpEntry.audioFiles.size() <= 0) {
                        tmpEntry = browserState.getFolderEntry(browserState.firstFile.getParentFile());
                    }
                    if (tmpEntry != null && tmpEntry.audioFiles != null && tmpEntry.audioFiles.size() > 0) {
                        showFileInBrowser(tmpEntry.audioFiles.get(0));
                        browserState.queueDetailsScan(tmpEntry);
                    }
                }
                break;
            case FOLDER_SHUFFLE_MODE_SCAN_FINISHED:
                if (browserState.anchorEntry == null || playerService == null || browserState.folderListings == null) {
                    break;
                }
                final List<File> files = browserState.getShuffledFolderList(browserState.anchorEntry.file, true);
                // An empty or missing listing switches the display with setDisplayMode(0), and
                // nothing is played.
                if (files == null || files.size() == 0) {
                    setDisplayMode(0);
                    break;
                }
                final File tmpFile = files.get(0);
                // The counter rises even when the first file turns out to be null.
                browserState.shuffleIndex++;
                if (tmpFile != null) {
                    // fall back to a direct folder lookup and finally to loading the folder
                    BrowseEntry tmpEntry = browserState.findEntry(tmpFile.getParentFile(), false);
                    if (tmpEntry == null || tmpEntry.audioFiles == null || tmpEntry.audioFiles.size() <= 0) {
                        tmpEntry = browserState.getFolderEntry(tmpFile.getParentFile());
                        if (tmpEntry == null || tmpEntry.audioFiles == null || tmpEntry.audioFiles.size() <= 0) {
                            tmpEntry = browserState.getOrLoadFolderEntry(tmpFile.getParentFile(), true);
                        }
                    }
                    if (tmpEntry != null && tmpEntry.audioFiles != null && tmpEntry.audioFiles.size() > 0) {
                        showFileInBrowser(tmpFile);
                        browserState.addRecentFolder(tmpFile);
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
                loadInterstitial();
                break;
            case HANDLE_PENDING_SCROLLING:
                // Integer.MIN_VALUE marks that no scroll is pending.
                if (pendingScrollPosition != Integer.MIN_VALUE) {
                    scrollList(Integer.valueOf(pendingScrollPosition), Integer.valueOf(pendingScrollOffset), pendingScrollJump, pendingScrollForce);
                }
                break;
            case SHOW_INVITE_FRIENDS_DIALOG:
                // 20 * 60 * 60 = 72000, which is 20 hours if totalPlayTime counts seconds. The
                // dialog is considered only while inviteFriendsDialogStatus is 0.
                if (browserState.inviteFriendsDialogStatus == 0 && browserState.totalPlayTime > (20 * 60 * 60)) {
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
                // case ends there and lastDeletedEntry stays set.
                browserState.removeFolderFromListings(browserState.lastDeletedEntry);
                final BrowseEntry parentEntry = browserState.getParentFolderEntry(browserState.lastDeletedEntry.file);
                if (parentEntry == null) {
                    break;
                }
                // In viewMode 0 the entry is removed from the all-folder tree. Otherwise it is
                // removed from its parent only.
                if (browserState.viewMode == 0) {
                    browserState.allFolderEntry.removeUnder(browserState.lastDeletedEntry);
                } else {
                    browserState.removeEntryFromParent(browserState.lastDeletedEntry, parentEntry);
                }
                redrawList();
                browserState.lastDeletedEntry = null;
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
                browserState.lastDeletedEntry = null;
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
                browserState.lastDeletedEntry = null;
                break;
            case PLAYLIST_DELETION_SUCCESSFUL:
                browserState.playlistDeletePending = false;
                browserState.pendingPlaylist = null;
                redrawList();
                break;
            case PLAYLIST_IMPORT_FINISHED:
                browserState.importResultPending = true;
                showImportResultDialog();
                break;
            case PLAYLIST_IMPORT_NAME_ALREADY_EXISTS:
                browserState.playlistExistsPending = true;
                showPlaylistExistsDialog();
                break;
            case HIDE_BUTTON_PANELS:
                hideOptionalPanels();
                break;
            case REFRESH_LIST_VIEW_ADAPTER:
                redrawList();
                break;
            case INITIALIZE_ADS:
                initializeAds();
                break;
            case METADATA_UPDATED:
                updateNowPlayingInfo();
                break;
            case MULTISELECTION_CHANGED:
                updateMenuVisibility();
                break;
            case DISABLE_MULTISELECT:
                endSelectionMode();
                break;
            case REQUEST_GDPR_CONSENT:
                requestGdprConsent();
                break;
            case FREE_VERSION_PREFERENCES_IMPORT_FAILED:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // No file is passed. The boolean alone selects the failure or success message.
                showImportResultDialog(null, false);
                break;
            case FREE_VERSION_PREFERENCES_IMPORT_SUCCESS:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showImportResultDialog(null, true);
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            // ignored
        }
    }


	/**
	 * Does nothing until both the service and the state exist and at least one folder is known.
	 * The FolderModel task is created and started once; later calls only hand it the current
	 * views.
	 */
	private void refreshPlaybackViews() {
		if ((playerService == null) || (browserState == null))
			return;
		if (browserState.getEntriesMap().isEmpty())
			return;

		totalTimeView.setText(formatDuration(getPlayerDuration()));
		if (carModeTotalTime != null)
			carModeTotalTime.setText(formatDuration(getPlayerDuration()));
		seekSlider.setValueRange(0, getPlayerDuration(), false);
		if (carSeekSlider != null)
			carSeekSlider.setValueRange(0, getPlayerDuration(), false);
		// Runs after both sliders get their range, so the position is applied against the current
		// duration.
		setPlaybackPosition(getPlayerPosition(), false);


		if (progressTask != null) {
			progressTask.setProgressViews(seekSlider, carSeekSlider, currentTimeView, carTimeText);
		} else {
			progressTask = new FolderModel(seekSlider, carSeekSlider, currentTimeView, carTimeText, this, playerService, browserState);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				progressTask.execute(playerService);
			else
				ServiceTaskRunner.executeOnPool(progressTask, playerService);
		}
	}

	private void restoreLastPlayedSongIfEnabled() {
		restoreLastPlayedSong(false);
	}

	/**
	 * A null file is ignored. Any lookup that fails clears pendingAction and returns.
	 */
	private void showFileInBrowser(File file) {
		if (file == null)
			return;
		// If either the folder or the track is not cached, the parent folder is loaded.
		BrowseEntry folder = browserState.findEntry(file.getParentFile(), false);
		BrowseEntry track = browserState.findEntry(file, false);
		if ((folder == null) || (track == null)) {
			folder = browserState.getOrLoadFolderEntry(file.getParentFile(), false);
		}
		if (folder == null) {
			folder = browserState.getFolderEntry(file.getParentFile());
			if (folder == null) {
				pendingAction = null;
				return;
			}
		}
		if (track == null)
			track = browserState.findEntry(file, false);
		if ((folder == null) || (folder.file == null) || (track == null) || (file.getParentFile() == null)) {
			pendingAction = null;
			return;
		}
		browserState.lastPlayedEntry = folder;
		browserState.lastPlayedFolderPath = browserState.lastPlayedEntry.file.getAbsolutePath();
		browserState.updateCurrentAudioRoot(track);
		openFolder(browserState.lastPlayedEntry, true);
		playTrack(track, 0, false, false);
		scrollToPlayingEntry(true);
		setupAdapter();
	}

	/**
	 * Has two paths. If a playback action is pending in pendingAction, that path runs.
	 * Otherwise the last song is restored from preferences on startup. Every exit of the first
	 * path clears pendingAction, so an action is used at most once. Returns true only when a
	 * track was resolved.
	 */
	private boolean restoreLastPlayedSong(boolean force) {
		browserState.restoreAttempted = true;
		if (pendingAction != null) {
			// Started by a playback action: restore the last played track first
			SharedPreferences sharedPreferences = getSharedPreferences("last_played_song_info", MODE_PRIVATE);
			if (sharedPreferences == null) {
				pendingAction = null;
				return false;
			}
			String fileName = sharedPreferences.getString("last_played_track_file", null);
			if (fileName == null) {
				pendingAction = null;
				return false;
			}
			browserState.favoritesMode = sharedPreferences.getBoolean("last_played_track_is_from_favorites", false);
			browserState.playlistMode = sharedPreferences.getBoolean("last_played_track_is_from_playlist", false);

			File file = new File(fileName);
			if (!file.exists() || !file.isFile()) {
				pendingAction = null;
				return false;
			}
			BrowseEntry folder = browserState.findEntry(file.getParentFile(), false);
			BrowseEntry track = browserState.findEntry(file, false);
			// A track last played from favorites or a playlist reopens in that list, not in its
			// file system folder.
			if (browserState.favoritesMode)
				folder = browserState.favoritesEntry;
			else if (browserState.playlistMode)
				folder = browserState.playlistsEntry;

			// Lookups fall back in order: cached entry, then loading the parent folder, then
			// getFolderEntry. The first non-null result wins.
			if ((folder == null) || (track == null)) {
				folder = browserState.getOrLoadFolderEntry(file.getParentFile(), false);
			}
			if (folder == null) {
				folder = browserState.getFolderEntry(file.getParentFile());
				if (folder == null) {
					pendingAction = null;
					return false;
				}
			}
			if (track == null)
				track = browserState.findEntry(file, false);
			if ((folder == null) || (folder.file == null) || (track == null) || (file.getParentFile() == null)) {
				pendingAction = null;
				return false;
			}
			browserState.lastPlayedEntry = folder;
			browserState.lastPlayedFolderPath = browserState.lastPlayedEntry.file.getAbsolutePath();
			browserState.updateCurrentAudioRoot(track);

			// Only these three actions open the folder and start playback. Any other pending value
			// still updates the state and returns true.
			if (pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK") ||
				pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK") ||
				pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_PREV_TRACK")) {
				openFolder(browserState.lastPlayedEntry, true);
				if (pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK"))
					playTrack(track, 0, false, false);
				else if (pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK")) {
					playTrack(track, 0, true, false);
					playNext(false, true);
				}
				else if (pendingAction.equals("de.calbeto.musicfolderplayer.ACTION_PREV_TRACK")) {
					playTrack(track, 0, true, false);
					playPrevious(true);
				}
				scrollToPlayingEntry(true);
				updateShuffleButtons();
				setupAdapter();
			}
			pendingAction = null;

			return true;
		} else if (browserState.restorePending || (browserState.pendingStartupEntry == null)) {
			// Without force, nothing happens unless autostart or show-last-folder is enabled.
			if (!force && !browserState.autostartLastPlayedFile && !browserState.showLastPlayedFolderAfterStartup)
				return false;

			BrowseEntry lastTrack = null;
			SharedPreferences sharedPreferences = getSharedPreferences("last_played_song_info", MODE_PRIVATE);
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

				if ((browserState.lastPlayedEntry != null) && (browserState.lastPlayedEntry.resumeFile != null) && browserState.lastPlayedEntry.resumeFile.isFile())
					lastTrack = browserState.findEntry(browserState.lastPlayedEntry.resumeFile, false);

				BrowseEntry entry = lastTrack;
				if ((lastTrack != null) && lastPlayedFromFavorites) {
					if (browserState.isFavoriteEntry(lastTrack)) {
						browserState.lastPlayedEntry = browserState.favoritesEntry;
						browserState.favoritesMode = true;
						browserState.playlistMode = false;
					}
				} else if ((fileName != null) && lastPlayedFromPlaylist && (playlistPath != null) && (browserState.playlistsEntry != null) && (browserState.playlistsEntry.playlists != null)) {
					entry = browserState.findEntry(new File(fileName), false);
					BrowseEntry playlist = browserState.findEntry(new File(playlistPath), false);
					// The playlist is used only if it contains the stored track. Otherwise the
					// track from lastPlayedEntry.resumeFile is used.
					if (browserState.containsEntryFile(entry, playlist)) {
						browserState.lastPlayedEntry = playlist;
						browserState.playlistMode = true;
						browserState.favoritesMode = false;
					} else
						entry = lastTrack;
				}
				if (entry == null)
					return false;

				browserState.updateCurrentAudioRoot(entry);
				openFolder(browserState.lastPlayedEntry, true);
				if (force || browserState.autostartLastPlayedFile) {
					playTrack(entry, browserState.lastPlayedEntry.resumePosition, false, false);
					scrollToPlayingEntry(true);
				} else if (browserState.showLastPlayedFolderAfterStartup) {
					scrollToEntry(true, entry);
				}
				updateShuffleButtons();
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
	public static String formatDuration(int durationMillis) {
		int hours = durationMillis / (60 * 60 * 1000);
		int minutes = (durationMillis - hours * (60 * 60 * 1000)) / (60 * 1000);
		int seconds = (durationMillis - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;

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
		EqualizerPreset preset = browserState.equalizerPresets.get(checkedId);

		if (preset == null) return;

		browserState.activePresetName = preset.name;
		browserState.activeEqualizerPreset = preset;
		activePresetLabel.setText(getString(R.string.active_preset_label) + " " + browserState.activeEqualizerPreset.title);
		applyEqualizerBands(preset.gains);
	}

	private void setPlaybackPosition(Integer positionMillis, boolean animate) {
		if (positionMillis == null)
			return;
		if (seekSlider != null) {
			seekSlider.setValueRange(0, getPlayerDuration(), animate);
			seekSlider.setValue(positionMillis, true);
			currentTimeView.setText(formatDuration(positionMillis));
		}
		if (carSeekSlider != null)
			carSeekSlider.setValue(positionMillis, false);
		if (carTimeText != null)
			carTimeText.setText(formatDuration(positionMillis));
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// selectPreset stores a button's id in uncheckingPresetId before unchecking that button. This
		// early return ignores that programmatic uncheck, so it does not call selectPreset again.
		if ((button.getId() == uncheckingPresetId) && !isChecked)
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
				uncheckingPresetId = button.getId();
				button.setChecked(false);
			}
		}

		EqualizerPreset preset = browserState.equalizerPresets.get(presetIndex - 1);
		browserState.activePresetName = preset.name;
		browserState.activeEqualizerPreset = preset;
		activePresetLabel.setText(getString(R.string.active_preset_label) + " " + browserState.activeEqualizerPreset.title);
		applyEqualizerBands(preset.gains);

		boolean presetEnabled = browserState.activeEqualizerPreset.custom;

		for (Slider slider : sliders)
			slider.setEnabled(presetEnabled);
	}


	/**
	 * Item 0 turns the equalizer off. Presets follow in list order, so popup item n is passed to
	 * selectPreset and becomes preset n-1. The checked icon marks the current state.
	 */
	private void showEqualizerMenu() {
		equalizerPopup = new QuickAction(this);
		ActionItem equalizerPopupItem = new ActionItem();
		equalizerPopupItem.setTitle(getString(R.string.eq_off));
		if (!browserState.eqEnabled) equalizerPopupItem.setIcon(checkedIcon);
		else equalizerPopupItem.setIcon(blueStarDrawable);

		equalizerPopup.addActionItem(equalizerPopupItem);

		for (EqualizerPreset preset : browserState.equalizerPresets) {
			ActionItem presetItem = new ActionItem();

			if (browserState.eqEnabled && preset.name.equals(browserState.activePresetName))
				presetItem.setIcon(checkedIcon);
			else presetItem.setIcon(blueStarDrawable);
			presetItem.setTitle(preset.title);
			equalizerPopup.addActionItem(presetItem);
		}

		equalizerPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction sender, int itemId, int menuId) {

				if (itemId == 0) browserState.eqEnabled = false;
				else {
					browserState.eqEnabled = true;
					selectPreset(itemId);
				}

				// Saves first, then syncs the checkbox, then rebuilds the service's audio session
				// so the change is heard.
				applySettings();

				equalizerCheckBox.setChecked(browserState.eqEnabled);

				if (playerService != null) {
					playerService.updateEqualizer();
				}
			}
		});
		equalizerPopup.show(equalizerButton);
	}

	/**
	 * One item object is reused. Each field is set before every add call. The ids set here are the
	 * values that handleOptionsAction switches on.
	 */
	private void showPlaybackOptionsMenu(android.widget.ImageButton button) {
		playbackOptionsPopup = new QuickAction(this);
		ActionItem item = new ActionItem();

		boolean optionAdded = false;

		// Offer the playing folder when the list shows another one
		if (browserState.favoritesMode && !browserState.listEntry.forceRoot) {
			optionAdded = true;
		} else if (browserState.playlistMode && (browserState.playlistEntry != null)) {
			if (!browserState.containsEntryFile(browserState.currentEntry, browserState.playlistEntry))
				optionAdded = true;
		} else if ((browserState.currentEntry != null) && (browserState.listEntry != null)) {
			// Compares the playing file's parent directory with the folder shown in the list.
			if (!browserState.currentEntry.file.getParentFile().equals(browserState.listEntry.file))
				optionAdded = true;
		}
		if (optionAdded) {
			item.setTitle(getString(R.string.quick_action_show_playing_folder));
			item.setActionId(0);
			playbackOptionsPopup.addActionItem(item);
			playbackOptionsPopup.addSeparator();
		}

		if (browserState.repeatMode) {
			item.setIcon(checkedIcon);
			item.setTitle(getString(R.string.context_menu_repeat_off));
			item.setActionId(7);
		} else {
			item.setIcon(blueStarDrawable);
			item.setTitle(getString(R.string.context_menu_repeat_on));
			item.setActionId(6);
		}
		playbackOptionsPopup.addActionItem(item);
		playbackOptionsPopup.addSeparator();

		item.setActionId(1);
		item.setTitle(getString(R.string.shuffle_dialog_off));
		if (browserState.getShuffleMode() == 0)
			item.setIcon(checkedIcon);
		else
			item.setIcon(blueStarDrawable);
		playbackOptionsPopup.addActionItem(item);

		item.setTitle(getString(R.string.shuffle_dialog_current_folder));
		item.setActionId(2);
		if (browserState.getShuffleMode() == 1)
			item.setIcon(checkedIcon);
		else
			item.setIcon(blueStarDrawable);
		playbackOptionsPopup.addActionItem(item);

		// "All folders" is hidden only when shuffle modes are saved per folder and custom audio
		// folders are in use.
		if (!browserState.saveShuffleModeOfAudioFolders || !browserState.useCustomAudioFolders) {
			item.setTitle(getString(R.string.shuffle_dialog_all_folders));
			item.setActionId(3);
			if (browserState.getShuffleMode() == 2)
				item.setIcon(checkedIcon);
			else
				item.setIcon(blueStarDrawable);
			playbackOptionsPopup.addActionItem(item);
		}

		// The audio root option needs custom folders with at least one root, a root entry, and
		// playback not coming from favorites.
		if (browserState.useCustomAudioFolders && (browserState.audioRootFolders != null) && (browserState.audioRootFolders.size() > 0) && (browserState.currentAudioRoot != null) && !browserState.favoritesMode) {
			item.setTitle(getString(R.string.shuffle_dialog_audio_root_folder));
			item.setActionId(4);
			if (browserState.getShuffleMode() == 3)
				item.setIcon(checkedIcon);
			else
				item.setIcon(blueStarDrawable);
			playbackOptionsPopup.addActionItem(item);
		}

		if ((browserState.shuffleSetting == 4) && (browserState.anchorEntry != null)) {
			item.setTitle(getString(R.string.shuffle_dialog_folder_with_subfolders));
			item.setActionId(8);
			item.setIcon(checkedIcon);
			playbackOptionsPopup.addActionItem(item);
		}

		playbackOptionsPopup.addSeparator();

		item.setTitle(getString(R.string.sleep_timer_dialog_title));
		item.setActionId(5);
		if (browserState.sleepTimerTask == null)
			item.setIcon(blueStarDrawable);
		else
			item.setIcon(checkedIcon);
		playbackOptionsPopup.addActionItem(item);

		playbackOptionsPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction sender, int itemId, int menuId) {

				handleOptionsAction(menuId);
			}
		});

		playbackOptionsPopup.show(button);
	}

	/**
	 * Ids 1 to 4 call setDisplayMode with the id minus one, id 8 with mode 4.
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
					playerService.setRepeatMode(true);
				if (listAdapter != null)
					listAdapter.reload(false);
				break;

			case 7:
				if (playerService != null)
					playerService.setRepeatMode(false);
				if (listAdapter != null)
					listAdapter.reload(false);
				break;

			case 8:
				setDisplayMode(4);
				break;
		}
	}

	/**
	 * Favorites or the last playlist take priority over the track's own folder when choosing what
	 * to open.
	 */
	private void showPlayingFolder() {
		if ((browserState == null) || (browserState.currentEntry == null))
			return;
		BrowseEntry entry = browserState.getEntryForNavigation(browserState.currentEntry, true);
		if (browserState.favoritesMode && (browserState.favoritesEntry != null))
			entry = browserState.favoritesEntry;
		else if (browserState.playlistMode && (browserState.playlistEntry != null))
			entry = browserState.playlistEntry;
		if (entry != null) {
			setListEntryOnUi(entry);
			openFolder(browserState.listEntry, false);
			scrollToPlayingEntry(true);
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
	private void showImportResultDialog(final File exportFile, final boolean finishOnCancel) {
		int messageId;
		messageId = R.string.import_failed_message_2;
		if (finishOnCancel) messageId = R.string.import_success_message;
		else if (exportFile == null) messageId = R.string.import_failed_message;

		String message = getString(messageId);
		if (exportFile != null) message = message.replace("{%EXPORTFILE}", exportFile.getAbsolutePath());

		AlertDialog alertDialog = createInfoDialog(message);

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (finishOnCancel) {
					// The close event is sent 250 ms later, while finish() runs immediately.
					browserState.sendEventDelayed(AppEvent.CLOSE_APPLICATION, 250);
					finish();
				}
			}
		});
		alertDialog.show();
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
		BrowseEntry entry = browserState.getParentEntry(track, folderPos);
		if (entry != null)
			browserState.queueDetailsScan(entry);
		return entry;
	}

	private void applySettings() {
		browserState.savePreferences();
	}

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

	/**
	 * Wires the equalizer, effects, speed and preamp controls from the current AppState. Each
	 * block runs only when the matching AppState support flag is set.
	 */
	private void initEqualizerViews() {
		if (AppState.equalizerSupported) {
			equalizerBandsLayout = (LinearLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.equalizer_panel);
			activePresetLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_title);
			eqPresetTable = (TableLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_preset_table);
		}
		if (AppState.equalizerSupported) {
			equalizerCheckBox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_enabled_checkbox);
			equalizerCheckBox
					.setText(browserState.eqEnabled ? de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_on
							: de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_off);
			equalizerCheckBox.setChecked(browserState.eqEnabled);
			equalizerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    equalizerCheckBox
							.setText(isChecked ? de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_on
									: de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_off);

					browserState.eqEnabled = isChecked;

					if (playerService != null) {
						playerService.updateEqualizer();
					}
					applySettings();
				}
			});

		}
		// If the layout has no effects label, virtualizer and reverb support are switched off in
		// the static AppState flags. Later checks, including the ones below, then skip those
		// controls.
		if (AppState.equalizerSupported
				&& (AppState.virtualizerSupported || AppState.presetReverbSupported)) {
			effectsLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.effects_label);
			if (effectsLabel == null) {
				AppState.virtualizerSupported = false;
				AppState.presetReverbSupported = false;
			} else {
				effectsLabel.setVisibility(View.VISIBLE);
			}
		}

		if (AppState.equalizerSupported && AppState.virtualizerSupported) {
			final TextView virtualizerLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_label);
			if (virtualizerLabel != null) {
				// The stored virtualizer value is 100 times the slider position. For example, a
				// stored 1000 is shown as 10.
				virtualizerLabel.setText(getString(de.calbeto.musicfolderplayer.donatg.R.string.virtualizer_checkbox)
						+ ": " + browserState.virtualizerValue / 100);
			}
			virtualizerLabel.setVisibility(View.VISIBLE);
			final LinearLayout virtualizerLayout = (LinearLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_panel);
			if (virtualizerLayout != null) {
				virtualizerLayout.setVisibility(View.VISIBLE);
			}

			final Slider virtualizerSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_slider);
			if (virtualizerSlider != null) {
				virtualizerSlider.setValue(browserState.virtualizerValue / 100, false);
				virtualizerSlider.setOnThumbPressedListener(new Slider.OnThumbPressedListener() {

					@Override
					public void onThumbReleased() {
						// store the settings once the thumb is released after a change
						if (browserState != null && browserState.equalizerChanged) {
							applySettings();
						}

						browserState.equalizerChanged = false;
					}

					@Override
					public void onThumbPressed() {
					}
				});
				virtualizerSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

					@Override
					public void onPositionChanged(Slider slider, boolean fromUser, float oldValuePercent, float newValuePercent, int oldValue, int newValue) {
						// Reacts only to user moves that change the position. Updates made by
						// setValue don't set the changed flag.
						if (fromUser && oldValue != newValue) {

							browserState.equalizerChanged = true;

							if (playerService != null) {
								if (virtualizerLabel != null) {
									virtualizerLabel
											.setText(getString(de.calbeto.musicfolderplayer.donatg.R.string.virtualizer_checkbox) + ": "
													+ newValue);
								}
								// Scales back to the stored unit: slider position 10 sends 1000.
								playerService.setBassBoostStrength(newValue * 100);
							}
						}
					}
				});
			}
		}
		if (AppState.equalizerSupported && AppState.presetReverbSupported) {
			// This field holds the reverb checkbox. Its state is saved as reverbActive.
			reverbCheckBox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.reverb_checkbox);

			if (reverbCheckBox != null) {

				reverbCheckBox.setVisibility(View.VISIBLE);
				reverbCheckBox.setChecked(browserState.reverbActive);
				reverbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (playerService != null) {
							playerService.setReverbEnabled(isChecked);
						}
						browserState.reverbActive = isChecked;
						applySettings();
					}
				});
			}
		}

		if (AppState.equalizerSupported) {
			buildPresetButtons();
		}

        // Below Jelly Bean the advanced-effects, speed and preamp controls are never looked up and
        // their fields stay null. The helpers below check the SDK level or null fields before
        // using them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

		final TextView requirementsLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.advanced_requirements_label);
		if (requirementsLabel != null) {
			requirementsLabel.setVisibility(View.GONE);
		}

		advancedEffectsCheckbox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.advanced_effects_checkbox);
		advancedEffectsCheckbox.setVisibility(View.VISIBLE);
		advancedEffectsCheckbox.setChecked(browserState.isAdvancedEffectsEnabled());
		advancedEffectsCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (playerService != null) {
					// The warning is shown at most once. The flag is set before the dialog opens.
					if (! browserState.advancedEffectsWarningShown) {
						browserState.advancedEffectsWarningShown = true;
						showAdvancedEffectsWarning();
					}
					final boolean isChecked = ((CheckBox) view).isChecked();
					setAdvancedControlsEnabled(isChecked);
					browserState.setAdvancedEffectsEnabled(isChecked);
					// Reopens the current track so that the player picks up the changed setting.
					playerService.restartPlayback(isChecked);
				}
			}
		});
		
		hz432Checkbox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.checkbox_432hz_mode);
		hz432Checkbox.setVisibility(View.VISIBLE);
		hz432Checkbox.setChecked(browserState.is432HzEnabled());
		hz432Checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (playerService != null) {					
					boolean isChecked = ((CheckBox) view).isChecked();
					// Turning 432 Hz mode on disables the speed controls, because the parameter
					// here means "disabled".
					setSpeedControlsEnabled(isChecked);
					browserState.set432HzEnabled(isChecked);
					playerService.restartPlayback(isChecked);
				}
			}
		});

		final LinearLayout speedPanel = (LinearLayout) findViewById(R.id.speed_panel);

		speedPanel.setVisibility(View.VISIBLE);

		final float speed = browserState.getPlaybackSpeed();

		final TextView speedLeft = (TextView) findViewById(R.id.speed_label_left);
		
		speedLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Each button press changes the speed by 0.1. Presses that would go below 0.3 are
				// ignored.
				float newSpeed = browserState.getPlaybackSpeed() - 0.1f;
				if (newSpeed < 0.3f) {
					return;
				}
				setPlaybackSpeed(newSpeed);				
            }
        });
		
		final TextView speedRight = (TextView) findViewById(R.id.speed_label_right);
		
		speedRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// simply ignore if too big:
				float newSpeed = browserState.getPlaybackSpeed() + 0.1f;
				// Presses that would go above 2.0 are ignored.
				if (newSpeed > 2.0f) {
					return;
				}
				setPlaybackSpeed(newSpeed);
            }
        });

		speedLabel = (TextView) findViewById(R.id.speed_label);
		speedLabel.setVisibility(View.VISIBLE);

		speedLabel.setText(String.format("%s %.1f X",
										getString(R.string.advanced_effects_speed_label),
                speed));

		speedSlider = (Slider) findViewById(R.id.speed_slider);
		// slider positions 0..175 stand for speeds from 0.3 upwards in steps of 0.01
		speedSlider.setValueRange(0, 175, false);
		speedSlider.setVisibility(View.VISIBLE);
		
		// Converts speed to slider position, truncating toward zero. For example, a speed of 1.0
		// gives about position 70, and 1.5 gives about 120.
		int segment = (int)((speed - 0.3f) * 100);
		speedSlider.setValue(segment, false);

		speedSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

			@Override
			public void onPositionChanged(Slider slider, boolean fromUser, float oldValue,
						  float newValue, int oldPos, int newPos) {

				// Skips changes made through setValue, so syncing the slider from code doesn't
				// feed back into setPlaybackSpeed.
				if (!fromUser) {
					return;
				}

                // Position 70 is 1.0, and position 175 is 2.05. Speeds strictly between 0.9 and
                // 1.1 are snapped to exactly 1.0.
                float speed = 0.3f + (newPos / 100f);
				// snap to normal speed close to 1.0
				if (speed > 0.9 && speed < 1.1f) {
					speed = 1.0f;
				}

				setPlaybackSpeed(speed);
			}
		});
		
		speedSlider.setOnThumbPressedListener(new Slider.OnThumbPressedListener() {

			@Override
			public void onThumbReleased() {
				// Applies the same mapping and snap on release, so the final speed matches what
				// was shown during the drag.
				final float speed = 0.3f + speedSlider.getValue() / 100f;
				setPlaybackSpeed(speed > 0.9 && speed < 1.1f ? 1.0f : speed);
			}

			@Override
			public void onThumbPressed() {
			}
		});

		final float preampFactor = browserState.getPreampFactor();

		preampLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.preamp_label);
		preampLabel.setVisibility(View.VISIBLE);

		preampLabel.setText(String.format("%s %.2f",
				getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label),
				preampFactor));

		preampSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.preamp_slider);
		// Slider positions 0..200 stand for preamp factors 1.00..3.00. For example, position 50 is
		// a factor of 1.50.
		preampSlider.setValueRange(0, 200, false);
		preampSlider.setVisibility(View.VISIBLE);

		int segment2 = (int)((preampFactor * 100f) - 100);
		preampSlider.setValue(segment2, false);

		preampSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

			@Override
			public void onPositionChanged(Slider slider, boolean fromUser, float oldValue,
						  float newValue, int oldPos, int newPos) {

				if (!fromUser) {
					return;
				}

                // While dragging, the new factor only goes to the service. It is saved on release.
                float preamp = (100 + newPos) / 100f;

				// als text anzeigen:
				preampLabel.setText(String.format("%s %.2f",
						getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));

				if (playerService != null) {

					playerService.setVolume(preamp);
				}
			}
		});
		
		preampSlider.setOnThumbPressedListener(new Slider.OnThumbPressedListener() {

			@Override
			public void onThumbReleased() {
				
				float preamp = (preampSlider.getValue() + 100f) / 100f;				

				preampLabel.setText(String.format("%s %.2f",
						getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));
				
				// Saves the factor only when it differs from the stored one.
				if (preamp != browserState.getPreampFactor()) {

					if (playerService != null) {
						playerService.setVolume(preamp);
					}
					browserState.setPreampFactor(preamp);
				}
			}

			@Override
			public void onThumbPressed() {
			}
		});
		
		final LinearLayout boostLayout = (LinearLayout) findViewById(R.id.volume_boost_panel);

		boostLayout.setVisibility(View.VISIBLE);

		// Brings the checkbox and the enabled state of the advanced controls in line with the
		// stored setting.
		setAdvancedEffectsChecked(browserState.isAdvancedEffectsEnabled());
	}
	
	/**
	 * Sends the speed to the service when one is bound and saves it if it changed. It then updates
	 * the label and moves the slider without triggering its user listener.
	 */
	private void setPlaybackSpeed (float newSpeed) {

        if (playerService != null) {
			playerService.setPlaybackSpeed(newSpeed);
        }
		if (newSpeed != browserState.getPlaybackSpeed()) {
			browserState.setPlaybackSpeed(newSpeed);
		}
		// als text anzeigen:
		speedLabel.setText(String.format("%s %.1f X",
				getString(R.string.advanced_effects_speed_label), newSpeed));

		int segment = (int)((newSpeed - 0.3f) * 100);
		speedSlider.setValue(segment, false);
	}

	private void setAdvancedEffectsChecked (boolean isChecked) {
        // Returns silently when the advanced controls were never set up, for example below Jelly
        // Bean.
        if (advancedEffectsCheckbox == null || speedLabel == null || speedSlider == null) {
            return;
        }
		advancedEffectsCheckbox.setChecked(isChecked);
		setAdvancedControlsEnabled(isChecked);
	}
	
	private void set432HzChecked (boolean isChecked) {
        if (hz432Checkbox == null || speedLabel == null || speedSlider == null) {
            return;
        }
		hz432Checkbox.setChecked(isChecked);
	}
	
	private void updateSpeedLabel(float speed) {

        if (speedLabel == null || speedSlider == null) {
            return;
        }

		speedLabel.setText(String.format("%s %.1f X", getString(R.string.advanced_effects_speed_label),speed));

		int segment = (int)((speed - 0.3f) * 100);
		speedSlider.setValue(segment, false);
	}

	private void updatePreampLabel (float preamp) {
        if (preampLabel == null || preampSlider == null) {
            return;
        }

		preampLabel.setText(String.format("%s %.2f",
				getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));

		int segment = (int)((preamp * 100f) - 100);
		preampSlider.setValue(segment, false);
	}
	
	/**
	 * The speed label and slider stay disabled while 432 Hz mode is on, even when advanced effects
	 * are enabled. The preamp controls follow only isEnabled.
	 */
	private void setAdvancedControlsEnabled (boolean isEnabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

		hz432Checkbox.setEnabled(isEnabled);
		
		boolean is432Enabled = browserState.is432HzEnabled();

		speedLabel.setEnabled(isEnabled && !is432Enabled);
		speedSlider.setEnabled(isEnabled && !is432Enabled);
		preampLabel.setEnabled(isEnabled);
		preampSlider.setEnabled(isEnabled);

	}
	
	/**
	 * Passing true disables the speed controls, and passing false enables them.
	 */
	private void setSpeedControlsEnabled (boolean isDisabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }


		speedLabel.setEnabled(!isDisabled);
		speedSlider.setEnabled(!isDisabled);

	}

	/**
	 * Binds the car-mode views to the current track: cover, title, times, seek bar and buttons.
	 */
	private void initCarModeViews() {

		albumArtView = (ImageView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_image);
		if (albumArtView != null) {
			loadCoverArt(albumArtView, true);
		}

		carSeekSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_progress_bar);
		// The seek range covers the current track duration, so slider positions share the unit of
		// that value.
		carSeekSlider.setValueRange(0, getPlayerDuration(), false);

		titleText = (OutlineTextView) findViewById(R.id.car_mode_title_text_scroller);

		if (titleText != null) {
			// Keeps the outline stroke at least 1 pixel, even when 2 dp converts to less.
			int strokeWidth = dpToPx(2.0F, this);
			if (strokeWidth < 1) {
				strokeWidth = 1;
			}

			titleText.setTextColor(getResources().getColor(carModeTextColor));
			titleText.setStrokeColor(getResources().getColor(carModeStrokeColor));
			titleText.setStrokeWidth(strokeWidth);
			titleText.forceFocused = true;
			titleText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the initial touch switches to the list view and consumes the event. All
					// other actions are passed on.
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					showListView();
					return true;
				}
			});
        }

		viewFlipper = (MyViewFlipper) findViewById(R.id.car_mode_title_text_roller);

		if (viewFlipper != null) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_up_out));
	
			viewFlipper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					showListView();
					return true;
				}
			});
		}

		updateTrackDisplay();

		carTimeText = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_current_time);
		carModeTotalTime = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_total_time);

		if (carModeTotalTime != null) {
			// A duration of 0 means no duration is known. The total time stays blank and the
			// seek panel is hidden.
			if (getPlayerDuration() != 0) {
				carModeTotalTime.setText(formatDuration(getPlayerDuration()));
			} else {
				carModeTotalTime.setText("");
			}
		}

		// The progress task is given both seek sliders and both time views so it can update them during
		// playback. It can still be null at this point.
		if (progressTask != null) {
			progressTask.setProgressViews(seekSlider, carSeekSlider, currentTimeView, carTimeText);
		}

		carSeekLayout = (LinearLayout) findViewById(R.id.car_mode_seekbar_panel);

		if (carSeekLayout != null) {
			if (getPlayerDuration() != 0) {
				carSeekLayout.setVisibility(View.VISIBLE);
			}
			else {
				carSeekLayout.setVisibility(View.GONE);
			}
		}

		// Runs after the slider and time views are bound, so the current position is shown in
		// them.
		setPlaybackPosition(getPlayerPosition(), false);

		setupCarModeButtons();
		setupCarModeSeekButtons();
	}

    /**
     * Looks up the playing-now views and then fills them through updateNowPlayingInfo, so every
     * field must be assigned before that last call. Only coverImage is null-checked here; it loads
     * unscaled, so a failed load falls back to the placeholder drawable.
     */
    private void bindPlayingNowViews() {
        // Playing now views
        coverImage = (ImageView) findViewById(R.id.playing_now_image);
        if (coverImage != null) {
            loadCoverArt(coverImage, false);
        }

        albumArt = (ImageView) findViewById(R.id.playing_now_image_centered);

        imageAndTrackLayout = (LinearLayout) findViewById(R.id.playing_now_image_and_track_layout);
        artistText = (TextView) findViewById(R.id.playing_now_artist);
        titleView = (TextView) findViewById(R.id.playing_now_title);
        albumView = (TextView) findViewById(R.id.playing_now_album);
        trackDetailsTable = (TableLayout) findViewById(R.id.playing_track_details);
        composerText = (TextView) findViewById(R.id.playing_now_composer);
        composerTitleText = (TextView) findViewById(R.id.playing_now_composer_title);
        writerText = (TextView) findViewById(R.id.playing_now_writer);
        writerTitleText = (TextView) findViewById(R.id.playing_now_writer_title);
        genreText = (TextView) findViewById(R.id.playing_now_genre);
        genreTitleText = (TextView) findViewById(R.id.playing_now_genre_title);
        trackNumberText = (TextView) findViewById(R.id.playing_now_track_number);
        trackNumberTitleText = (TextView) findViewById(R.id.playing_now_track_number_title);
        createdText = (TextView) findViewById(R.id.playing_now_created);
        createdTitleText = (TextView) findViewById(R.id.playing_now_created_title);
        bitrateText = (TextView) findViewById(R.id.playing_now_bitrate);
        bitrateTitleText = (TextView) findViewById(R.id.playing_now_bitrate_title);
        fileText = (TextView) findViewById(R.id.playing_now_file);
        fileTitleText = (TextView) findViewById(R.id.playing_now_file_title);
        lyricsText = (TextView) findViewById(R.id.playing_now_lyrics);
        noLyricsText = (TextView) findViewById(R.id.playing_now_no_lyrics);

        lyricsTitleText = (TextView) findViewById(R.id.playing_now_lyrics_title);
        updateNowPlayingInfo();

    }

    /**
     * Stops before building anything if the equalizer is unsupported, no preset can be resolved,
     * or the preset's gain count differs from the band count. This guarantees gains[i] exists for
     * every band in buildEqualizerBands. Bands are still built when equalizerPresets is null, but
     * no preset buttons are.
     */
    private void buildPresetButtons() {
        if (!AppState.equalizerSupported) {
            return;
        }

        // Resolve the preset from its saved name the first time it is needed.
        if (browserState.activeEqualizerPreset == null) {
            browserState.activeEqualizerPreset = browserState.findEqualizerPreset(browserState.activePresetName);
        }

        if (browserState.activeEqualizerPreset == null || browserState.activeEqualizerPreset.gains == null ||
                browserState.activeEqualizerPreset.gains.length != browserState.equalizerBandCount) {
            return;
        }

        buildEqualizerBands();

        if (browserState.equalizerPresets == null) {
            return;
        }

        activePresetLabel.setText(getString(R.string.active_preset_label) + " " + browserState.activeEqualizerPreset.name);
        presetButtons = new ArrayList<ToggleButton>();
        TableRow row = null;
        int count = 0;

        // Ids run from 1 in list order, so a button's id minus one is its preset's index.
        int i = 1;

        for (EqualizerPreset preset : browserState.equalizerPresets) {
            if (count == 0) {
                row = new TableRow(this);
            }

            ToggleButton button = new ToggleButton(this);
            button.setId(i++);
            button.setText(preset.name);
            button.setTextOff(preset.name);
            button.setTextOn(preset.name);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            button.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));

            if (preset.name.equals(browserState.activePresetName)) {
                button.setChecked(true);
            }

            button.setOnCheckedChangeListener(this);

            row.addView(button);
            presetButtons.add(button);
            count++;

            // three preset buttons per row
            if (count > 2) {
                eqPresetTable.addView(row, new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                count = 0;
            }
        }

        // Add the last, partly filled row; for example, 7 presets give rows of 3, 3 and 1.
        if (count > 0) {
            eqPresetTable.addView(row, new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Appends to equalizerBandsLayout without clearing it, and replaces sliders and bandLabels.
     * Index i in both lists is band i.
     */
    private void buildEqualizerBands() {
        sliders = new ArrayList<Slider>();
        bandLabels = new ArrayList<TextView>();

        for (short i = 0; i < browserState.equalizerBandCount; i++) {
            // center frequency converted from Hertz to milli Hertz
            final int centerFreq = browserState.equalizerCenterFrequencies[i] * 1000;

            final TextView freqLabel = new TextView(this);
            freqLabel.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            freqLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            // Gains are in millibels, and /100f gives dB; a centerFreq of 60000 with gain 450
            // shows "60 Hz: 4.5 dB".
            freqLabel.setText(String.format("%d Hz: %.1f dB", centerFreq / 1000, browserState.activeEqualizerPreset.gains[i] / 100f));

            equalizerBandsLayout.addView(freqLabel);
            bandLabels.add(freqLabel);

            LinearLayout bandLayout = new LinearLayout(this);
            bandLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView minLabel = new TextView(this);
            minLabel.setLayoutParams(
                    new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            minLabel.setPadding(3, 5, 3, 0);
            // Integer division truncates toward zero, so both -1500 and -1550 show as "-15 dB".
            minLabel.setText((browserState.equalizerMinLevel / 100) + " dB");

            TextView maxLabel = new TextView(this);
            maxLabel.setLayoutParams(
                    new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            maxLabel.setPadding(0, 5, 3, 3);
            maxLabel.setText((browserState.equalizerMaxLevel / 100) + " dB");

            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            sliderParams.weight = 1;

            final short bandIndex = i;

            Slider slider = new Slider(this);
            slider.setLayoutParams(sliderParams);
            slider.setPadding(0, 7, 0, 7);
            // The slider runs from 0 to max-min so its position is never negative. With min -1500
            // and max 1500, the range is 0..3000, and a gain of 300 sits at position 1800.
            slider.setValueRange(0, browserState.equalizerMaxLevel - browserState.equalizerMinLevel, false);
            slider.setValue(browserState.activeEqualizerPreset.gains[i] - browserState.equalizerMinLevel, false);
            slider.setEnabled(browserState.activeEqualizerPreset.custom);
            slider.setOnPositionChangeListener(new com.rey.material.widget.Slider.OnPositionChangeListener() {

                @Override
                public void onPositionChanged(Slider view, boolean fromUser, float oldValue, float newValue, int oldPos, int newPos) {
                    // Changes not flagged as from the user are ignored. Setting slider values in
                    // code, as applyEqualizerBands does, therefore does not write each band back.
                    if (!fromUser) {
                        return;
                    }

                    // Position goes back to millibels as min + pos. The state is updated first, so
                    // the level is kept even when no service is bound.
                    browserState.setEqualizerBandLevel(bandIndex, (short) (browserState.equalizerMinLevel + newPos));
                    if (playerService != null) {
                        playerService.setEqualizerBand(bandIndex, (short) (browserState.equalizerMinLevel + newPos));
                    }

                    freqLabel.setText(String.format("%d Hz: %.1f dB", centerFreq / 1000, (newPos + browserState.equalizerMinLevel) / 100f));
                }
            });

            slider.setOnThumbPressedListener(new com.rey.material.widget.Slider.OnThumbPressedListener() {

                @Override
                public void onThumbPressed() {
                }

                // applySettings runs from this callback, not from every position change above.
                @Override
                public void onThumbReleased() {
                    applySettings();
                }
            });

            bandLayout.addView(minLabel);
            bandLayout.addView(slider);
            bandLayout.addView(maxLabel);

            sliders.add(slider);
            equalizerBandsLayout.addView(bandLayout);
        }
    }

    /**
     * Maps the page index to a mode. Without the playing-now page: 0 is the list, 1 is the
     * equalizer (or car controls if unsupported), 2 is car controls. With it: 0 is playing now, 1
     * the list, 2 the equalizer or car controls, 3 car controls. Any other index leaves viewMode
     * unchanged.
     */
    @Override
    public void onPageSelected(int page) {
        switch (page) {
            case 0:
                if (browserState.disablePlayingNowScreen) {
                    viewMode = ViewMode.LIST_VIEW;
                    onAlbumHidden();
                } else {
                    viewMode = ViewMode.PLAYING_NOW_VIEW;
                }
                break;
            case 1:
                if (browserState.disablePlayingNowScreen) {
                    if (AppState.equalizerSupported) {
                        viewMode = ViewMode.EQUALIZER_VIEW;
                    } else {
                        viewMode = ViewMode.CAR_SPORTS_VIEW;
                    }
                } else {
                    viewMode = ViewMode.LIST_VIEW;
                    onAlbumHidden();
                }
                break;
            case 2:
                if (browserState.disablePlayingNowScreen) {
                    viewMode = ViewMode.CAR_SPORTS_VIEW;
                } else {
                    if (AppState.equalizerSupported) {
                        viewMode = ViewMode.EQUALIZER_VIEW;
                    } else {
                        viewMode = ViewMode.CAR_SPORTS_VIEW;
                    }
                }
                break;
            case 3:
                viewMode = ViewMode.CAR_SPORTS_VIEW;
                break;
        }

        updateViewSwitchButtons();
        updateBottomBar();

        // The track view is refreshed only for the two pages that show it.
        if (viewMode == ViewMode.LIST_VIEW || viewMode == ViewMode.PLAYING_NOW_VIEW) {
            selectDrawerItem(browserState.listEntry);
        }
    }

    private void attachRecyclerView(boolean scrollToCurrent) {
        if (recyclerView != null) {
            recyclerView.setAdapter(listAdapter);

            // The fast scroller is looked up once and reused; R.id.fastscroll must exist in the
            // layout.
            if (fastScroller == null) {
                fastScroller = (FastScroller) findViewById(R.id.fastscroll);
                fastScroller.setViewProvider(new FastScrollViewProvider());
            }
            fastScroller.setRecyclerView(recyclerView);

            refreshAdapter(scrollToCurrent);
        }
    }

    private void refreshAdapter(boolean scrollToCurrent) {
        if (listAdapter != null) {
            listAdapter.reload(scrollToCurrent);
        }
    }

    private void redrawList() {
        if (listAdapter != null) {
            listAdapter.reload(false);
        }
    }

    /**
     * The first call creates the adapter without scrolling. Later calls reattach it, scroll to the
     * current entry and wait for a layout pass before the pending scroll is handled.
     */
    private void setupAdapter() {
        if (listAdapter == null) {
            listAdapter = new FolderListAdapter(this, browserState, imageLoader, rowLayoutRes, this);
            attachRecyclerView(false);
        } else {
            if (recyclerView != null) {
                attachRecyclerView(true);

                // Stays true until the first global layout callback below.
                deferScroll = true;
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        int width = recyclerView.getWidth();
                        int height = recyclerView.getHeight();

                        // The listener is removed only once the list has a nonzero size. Until
                        // then it stays registered and runs again on the next layout pass, posting
                        // the scroll message each time.
                        if (width > 0 && height > 0) {
                            // removeOnGlobalLayoutListener exists from API 16; older releases only
                            // have the deprecated name.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }

                        deferScroll = false;
                        // Posted through the handler after 75 ms, so it is dropped if the activity
                        // is destroyed or paused in the meantime.
                        handler.sendEmptyMessageDelayed(AppEvent.HANDLE_PENDING_SCROLLING.ordinal(), 75);
                    }

                });
            }
        }
    }

    private void updateVisibleRange() {
        if (layoutManager == null || listAdapter == null) {
            return;
        }

        // LinearLayoutManager returns -1 for both positions when no item is visible, and
        // refreshRange receives them as they are.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        listAdapter.refreshRange(firstVisible, lastVisible);
    }

    /**
     * Only refreshes the row for entry.file. Does nothing when no list entry is shown, there is no
     * adapter, or the entry has no file.
     */
    private void refreshEntryRow(BrowseEntry entry) {
        if (browserState.listEntry == null || listAdapter == null) {
            return;
        }

        if (entry == null || entry.file == null) {
            return;
        }

        listAdapter.refreshFile(entry.file);
    }

    /**
     * Controls the player by interacting with the PlayerService.
     *
     */
    private void pausePlayer() {
        if (playerService != null) {
            playerService.pausePlayer();
        }
    }

    private void stopPlayback() {
        if (playerService != null) {
            playerService.stopPlayback();
        }
    }

    private void releaseMediaPlayers() {
        if (playerService != null) {
            playerService.releasePlayers();
        }
    }

    private boolean isPlayerPlaying() {
        if (playerService != null) {
            return playerService.isPlaying();
        }

        return false;
    }

    /**
     * Returns 0 when unbound, which callers cannot tell apart from the start of a track.
     */
    public Integer getPlayerPosition() {
        if (playerService != null) {
            return playerService.getCurrentPosition();
        }

        return 0;
    }

    public int getPlayerDuration() {
        if (playerService != null) {
            return playerService.getDuration();
        }

        return 0;
    }

    private void savePlaybackProgress() {
        if (playerService != null) {
            playerService.savePlaybackState();
        }
    }

    public void applyVolume(float volume) {
        if (playerService != null) {
            playerService.setVolume(volume);
        }
    }

    public boolean seekTo(int position, boolean autoPlay) {
        if (playerService != null) {
            // Always passes false as the second argument; returns false when unbound.
            return playerService.seekTo(position, false, autoPlay);
        }

        return false;
    }

    public void togglePlayback() {
        if (playerService != null) {
            playerService.togglePlayback();
        }
    }

    private void playPrevious(boolean restartTrack) {
        if (playerService != null) {
            playerService.playPreviousTrack(restartTrack);
        }
    }

    private void playNext(boolean restartTrack, boolean crossfadeStarted) {
        if (playerService != null) {
            playerService.playNextTrack(restartTrack, crossfadeStarted);
        }
    }

    /**
     * Writes the same flag into destroyed, which is what BrowserHandler checks. The service
     * receives the same value as its shutting-down flag.
     */
    private void setShuttingDown(boolean shuttingDown) {
        destroyed = shuttingDown;

        if (playerService != null) {
            playerService.setShuttingDown(shuttingDown);
        }
    }

    /**
     * Sets the band levels of the equalizer to the specified values.
     *
     * @param equalizerBands
     *            the new band levels in millibel
     */
    private void applyEqualizerBands(short[] equalizerBands) {
        // equalizerBands must be non-null, since its length is read first. Nothing is applied
        // unless the count matches the band count and the sliders exist; bandLabels is built
        // alongside sliders, so it has the same size.
        if (!AppState.equalizerSupported || equalizerBands.length != browserState.equalizerBandCount || sliders == null ||
                sliders.size() != equalizerBands.length) {
            return;
        }

        for (short i = 0; i < equalizerBands.length; i++) {
            // Same min-level offset as in buildEqualizerBands.
            sliders.get(i).setValue(equalizerBands[i] - browserState.equalizerMinLevel, true);
            bandLabels.get(i).setText(String.format("%d Hz: %.1f dB", browserState.equalizerCenterFrequencies[i], equalizerBands[i] / 100f));
        }

        // The service is updated only after the sliders and labels.
        if (playerService != null) {
            playerService.setEqualizerValues(equalizerBands);
        }
    }

    private void createUndoItem() {
        if (playerService != null) {
            playerService.createUndoItem();
        }
    }

    private void sendWidgetUpdate() {
        Intent intent = new Intent();
        // Receivers match this broadcast by its action string alone.
        intent.setAction("de.calbeto.musicfolderplayer.donatg.UPDATE_WIDGET");
        sendBroadcast(intent);
    }

    /**
     * Decides which collection is playing before starting the track. Favorites win if the list
     * entry is forced to root and the favorites hold the file. Otherwise a visible list entry
     * holding the file becomes the playing playlist, and if neither applies both flags are
     * cleared. These flags are set even when no service is bound. currentEntry must be non-null
     * once a list entry exists.
     */
    private void playTrack(BrowseEntry currentEntry, int previousTracks, boolean startTimers, boolean stopTimers) {
        if (browserState == null) {
            return;
        }

        browserState.trackLoaded = true;

        if (browserState.listEntry != null && browserState.listEntry.forceRoot && browserState.favoritesEntry.audioFiles.contains(currentEntry.file)) {
            browserState.favoritesMode = true;
            browserState.playlistMode = false;
        } else if (browserState.listEntry != null && browserState.listEntry.visible && browserState.containsEntryFile(currentEntry, browserState.listEntry)) {
            browserState.playlistMode = true;
            browserState.favoritesMode = false;
            browserState.playlistEntry = browserState.listEntry;
        } else {
            browserState.playlistMode = false;
            browserState.favoritesMode = false;
        }

        if (playerService != null) {
            playerService.playTrack(currentEntry, previousTracks, startTimers, stopTimers, false);
        }
    }

    /**
     * Returns early if any panel view is unbound. In list view the FAB priority is drag sort, then
     * add root folder, then add playlist. The FAB and fast scroller are updated before the
     * trackLoaded check, so they change even when the panels are then hidden.
     */
    private void updateBottomBar() {
        if (browserState == null || buttonPanel == null || seekbarPanel == null || seekButtonsPanel == null || sleepTimerPanel == null) {
            return;
        }

        if (viewMode == ViewMode.LIST_VIEW) {
            if (browserState.dragEnabled) {
                setFabState(FabState.FINISH_DRAG_SORT);
            } else if (browserState.showAddRootFolderButton && browserState.listEntry != null && browserState.listEntry.sortable) {
                setFabState(FabState.ADD_ROOT_FOLDER);
            } else if (browserState.showAddPlaylistButton && browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                setFabState(FabState.ADD_PLAYLIST);
            } else {
                setFabState(FabState.INVISIBLE);
            }

            if (fastScroller != null) {
                fastScroller.setVisibility(View.VISIBLE);
            }
        } else {
            setFabState(FabState.INVISIBLE);

            if (fastScroller != null) {
                fastScroller.setVisibility(View.GONE);
            }
        }

        if (!browserState.trackLoaded) {
            buttonPanel.setVisibility(View.GONE);
            seekbarPanel.setVisibility(View.GONE);
            seekButtonsPanel.setVisibility(View.GONE);
            sleepTimerPanel.setVisibility(View.GONE);
            return;
        }

        if (carSeekLayout != null) {
            carSeekLayout.setVisibility(View.VISIBLE);
        }

        // This method shows the sleep panel but hides it only when no track is loaded.
        if (browserState.sleepTimerActive) {
            sleepTimerPanel.setVisibility(View.VISIBLE);
        }

        updateViewSwitchButtons();

        switch (viewMode) {
            case LIST_VIEW:
            case PLAYING_NOW_VIEW:
                // playbackState 0 hides all control panels on the list and playing-now pages.
                if (browserState.playbackState == 0) {
                    buttonPanel.setVisibility(View.GONE);
                    seekbarPanel.setVisibility(View.GONE);
                    seekButtonsPanel.setVisibility(View.GONE);
                } else {
                    buttonPanel.setVisibility(View.VISIBLE);

                    if (browserState.showSeekbar) {
                        seekbarPanel.setVisibility(View.VISIBLE);
                    } else {
                        seekbarPanel.setVisibility(View.GONE);
                    }
                    if (browserState.showSeekButtons) {
                        seekButtonsPanel.setVisibility(View.VISIBLE);
                    } else {
                        seekButtonsPanel.setVisibility(View.GONE);
                    }
                }
                break;

            case EQUALIZER_VIEW:
                seekbarPanel.setVisibility(View.GONE);
                seekButtonsPanel.setVisibility(View.GONE);

                if (browserState.playbackState == 0) {
                    buttonPanel.setVisibility(View.GONE);
                } else {
                    buttonPanel.setVisibility(View.VISIBLE);
                }

                setFabState(FabState.INVISIBLE);
                break;

            case CAR_SPORTS_VIEW:
                buttonPanel.setVisibility(View.GONE);
                seekbarPanel.setVisibility(View.GONE);
                seekButtonsPanel.setVisibility(View.GONE);

                setFabState(FabState.INVISIBLE);
                break;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens local search with " " as the initial query, preselected, instead of global search.
        startSearch(" ", true, null, false);
        return super.onSearchRequested();
    }

    /**
     * scaleImage marks the car-controls image, which is cleared when covers are off there.
     * Embedded art is tried first. On failure it falls back to the sibling entry's art, and then
     * to an empty image (scaled) or the color-scheme placeholder. The loaded URI is saved, or ""
     * when nothing was found. Nothing happens when there is no current entry.
     */
    private void loadCoverArt(final ImageView target, final boolean scaleImage) {
        if (target == null) {
            return;
        }

        if (scaleImage && !browserState.showCoverInCarControls) {
            target.setImageBitmap(null);
            return;
        }

        if (browserState.currentEntry != null) {
            // The sibling is resolved before the asynchronous load, so the fallback uses the entry
            // current at request time.
            final BrowseEntry currentEntry = this.browserState.getSiblingEntry(this.browserState.currentEntry);
            this.imageLoader.displayImage("MediaMetadataRetriever://" + this.browserState.currentEntry.file.getAbsolutePath(), target, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(uri, view, loadedImage);
                    FolderBrowser.this.browserState.saveCoverUri(uri);
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {
                    if (currentEntry != null && currentEntry.hasArt()) {
                        String artUri = currentEntry.getFileUri();

                        if (artUri != null) {
                            FolderBrowser.this.imageLoader.displayImage(artUri, target, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(uri, view, loadedImage);
                                    FolderBrowser.this.browserState.saveCoverUri(uri);
                                }
                            });
                        } else {
                            if (scaleImage) {
                                target.setImageDrawable(null);
                            } else {
                                target.setImageResource(FolderBrowser.this.browserState.colorScheme.equals("dark") ? R.drawable.playing_now_image_dark
                                        : R.drawable.playing_now_image_light);
                            }

                            FolderBrowser.this.browserState.saveCoverUri("");
                        }
                    } else {
                        if (scaleImage) {
                            target.setImageDrawable(null);
                        } else {
                            target.setImageResource(FolderBrowser.this.browserState.colorScheme.equals("dark") ? R.drawable.playing_now_image_dark
                                    : R.drawable.playing_now_image_light);
                        }

                        FolderBrowser.this.browserState.saveCoverUri("");
                    }
                }
            });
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
                    // While playbackState is non-zero this button toggles playback.
                    // Otherwise it restores the last played song.
                    if(browserState.playbackState != 0) {
                        togglePlayback();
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
                        browserState.restorePending = false;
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

        carRewindButton = (ImageButton) findViewById(R.id.car_mode_prev_button);
        if(carRewindButton != null) {
            if(browserState.undoButtonVisible) {
                carRewindButton.setImageResource(undoIconRes);
            }
            carRewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPlayerPlaying()) {
                        savePlaybackProgress();
                    }
                    playPrevious(false);
                }
            });
            carRewindButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press only sets isPaused. Returning true keeps the click from
                    // firing as well.
                    isPaused = true;
                    return  true;
                }
            });
            carRewindButton.setOnTouchListener(seekTouchListener);
        }

        carForwardButton = (ImageButton) findViewById(R.id.car_mode_next_button);
        if(carForwardButton != null) {
            carForwardButton.setImageResource(nextIconRes);
            carForwardButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isPaused = true;
                    return true;
                }
            });
            carForwardButton.setOnTouchListener(seekTouchListener);
            carForwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPlayerPlaying()) {
                        savePlaybackProgress();
                    }
                    createUndoItem();
                    playNext(false, true);
                }
            });
        }
        updatePlayButtons();
    }

    /**
     * All four seek buttons must exist in the current layout. Button n calls seekByButton(n - 1),
     * so the indexes run 0..3.
     */
    private void setupCarModeSeekButtons() {
        carSeekButton1 = (Button) findViewById(R.id.car_mode_seek_button_1);
        // Buttons 1 and 2 show an arrow on the left when set forward. Buttons 3 and 4 show one on
        // the right when not forward.
        if(browserState.seekButton1Forward) {
            carSeekButton1.setCompoundDrawablesWithIntrinsicBounds(forwardIconRes, 0, 0, 0);
        }
        // Single-digit values use 16 sp text and larger values 12 sp. The label ends in "s" for
        // seconds or "%" for percent, for example "5s" or "10%".
        carSeekButton1.setTextSize(browserState.seekButton1Value < 10 ? 16 : 12);
        carSeekButton1.setText(browserState.seekButton1Value + (browserState.seekButton1Seconds ? "s" : "%"));
        carSeekButton1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(0);
            }
        });
        carSeekButton1.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        carSeekButton1.setOnTouchListener(seekTouchListener);
        carSeekButton2 = (Button) findViewById(R.id.car_mode_seek_button_2);
        if(browserState.seekButton2Forward) {
            carSeekButton2.setCompoundDrawablesWithIntrinsicBounds(forwardIconRes, 0, 0, 0);
        }
        carSeekButton2.setTextSize(browserState.seekButton2Value < 10 ? 16 : 12);
        carSeekButton2.setText(browserState.seekButton2Value + (browserState.seekButton2Seconds ? "s" : "%"));
        carSeekButton2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(1);
            }
        });
        carSeekButton2.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        carSeekButton2.setOnTouchListener(seekTouchListener);
        carSeekButton3 = (Button) findViewById(R.id.car_mode_seek_button_3);
        if(!browserState.seekButton3Forward) {
            carSeekButton3.setCompoundDrawablesWithIntrinsicBounds(0, 0, rewindIconRes, 0);
        }
        carSeekButton3.setTextSize(browserState.seekButton3Value < 10 ? 16 : 12);
        carSeekButton3.setText(browserState.seekButton3Value + (browserState.seekButton3Seconds ? "s" : "%"));
        carSeekButton3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(2);
            }
        });
        carSeekButton3.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        carSeekButton3.setOnTouchListener(seekTouchListener);
        carSeekButton4 = (Button) findViewById(R.id.car_mode_seek_button_4);
        if(!browserState.seekButton4Forward) {
            carSeekButton4.setCompoundDrawablesWithIntrinsicBounds(0, 0, rewindIconRes, 0);
        }
        carSeekButton4.setTextSize(browserState.seekButton4Value < 10 ? 16 : 12);
        carSeekButton4.setText(browserState.seekButton4Value + (browserState.seekButton4Seconds ? "s" : "%"));
        carSeekButton4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                seekByButton(3);
            }
        });
        carSeekButton4.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                isPaused = true;
                return true;
            }
        });
        carSeekButton4.setOnTouchListener(seekTouchListener);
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
        if(!browserState.multiselectActive) {
            return;
        }
        final BrowseEntry playlistEntry = browserState.listEntry;
        if(browserState.selectedIds == null || playlistEntry == null || browserState.selectionListEntry == null) {
            return;
        }
        if(!playlistEntry.file.equals(browserState.selectionListEntry.file)) {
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
    private void addToFavorites(BrowseEntry track) {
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
                    AppLog.debugException(TAG, "Could not set ringtone.", t);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Pager order: playing-now (only if enabled), list, equalizer (only if supported), car mode.
     * Example: playing-now disabled and equalizer supported gives list 0, equalizer 1, car mode 2.
     */
    private int getPagerIndex(ViewMode mode) {
        switch(mode) {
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
    private void setListEntryOnUi(final BrowseEntry entry) {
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
     * playbackState is non-zero and otherwise keep their visibility.
     */
    private void updateNowPlayingInfo() {
        if(playerService == null || browserState == null)	{
            return;
        }
        if(albumArt != null) {
            if(browserState.playbackState != 0) {
                albumArt.setVisibility(View.GONE);
            }
        }
        if(imageAndTrackLayout != null) {
            if(browserState.playbackState != 0) {
                imageAndTrackLayout.setVisibility(View.VISIBLE);
            }
        }
        String infoLine;
        if(artistText != null) {
            infoLine = playerService.getArtist();
            // The "<unknown>" placeholder is shown as blank, the same as a missing value.
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            artistText.setText(infoLine);
        }
        if(titleView != null) {
            infoLine = playerService.getTitle();
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            titleView.setText(infoLine);
        }
        if(albumView != null) {
            infoLine = playerService.getAlbum();
            if(infoLine == null || infoLine.equals("<unknown>"))	{
                infoLine = "";
            }
            albumView.setText(infoLine);
        }
        // Each value is shown or hidden together with its label, so no label appears without text.
        if(composerText != null && composerTitleText != null) {
            if(!TextUtils.isEmpty(browserState.composer)) {
                composerText.setText(browserState.composer);
                composerText.setVisibility(View.VISIBLE);
                composerTitleText.setVisibility(View.VISIBLE);
            } else {
                composerText.setVisibility(View.GONE);
                composerTitleText.setVisibility(View.GONE);
            }
        }
        if(writerText != null && writerTitleText != null) {
            if(!TextUtils.isEmpty(browserState.lyricist)) {
                writerText.setText(browserState.lyricist);
                writerText.setVisibility(View.VISIBLE);
                writerTitleText.setVisibility(View.VISIBLE);
            } else {
                writerText.setVisibility(View.GONE);
                writerTitleText.setVisibility(View.GONE);
            }
        }
        if(genreText != null && genreTitleText != null) {
            if(!TextUtils.isEmpty(browserState.genre)) {
                genreText.setText(browserState.genre);
                genreText.setVisibility(View.VISIBLE);
                genreTitleText.setVisibility(View.VISIBLE);
            } else {
                genreText.setVisibility(View.GONE);
                genreTitleText.setVisibility(View.GONE);
            }
        }
        if(trackNumberText != null && trackNumberTitleText != null) {
            if(!TextUtils.isEmpty(browserState.trackNumber)) {
                trackNumberText.setText(browserState.trackNumber);
                trackNumberText.setVisibility(View.VISIBLE);
                trackNumberTitleText.setVisibility(View.VISIBLE);
            } else {
                trackNumberText.setVisibility(View.GONE);
                trackNumberTitleText.setVisibility(View.GONE);
            }
        }
        if(createdText != null && createdTitleText != null) {
            if(!TextUtils.isEmpty(browserState.year)) {
                createdText.setText(browserState.year);
                createdText.setVisibility(View.VISIBLE);
                createdTitleText.setVisibility(View.VISIBLE);
            } else {
                createdText.setVisibility(View.GONE);
                createdTitleText.setVisibility(View.GONE);
            }
        }
        if(bitrateText != null && bitrateTitleText != null) {
            if(!TextUtils.isEmpty(browserState.bitrate)) {
                bitrateText.setText(browserState.bitrate);
                bitrateText.setVisibility(View.VISIBLE);
                bitrateTitleText.setVisibility(View.VISIBLE);
            } else {
                bitrateText.setVisibility(View.GONE);
                bitrateTitleText.setVisibility(View.GONE);
            }
        }
        if(fileText != null && fileTitleText != null) {
            if(browserState.currentEntry != null && browserState.currentEntry.file != null) {
                fileText.setText(browserState.currentEntry.file.getAbsolutePath());
                fileText.setVisibility(View.VISIBLE);
                fileTitleText.setVisibility(View.VISIBLE);
            } else {
                fileText.setVisibility(View.GONE);
                fileTitleText.setVisibility(View.GONE);
            }
        }
        if(lyricsText != null && lyricsTitleText != null && noLyricsText != null) {
            if(!TextUtils.isEmpty(browserState.lyrics)) {
                lyricsText.setText(browserState.lyrics);
                lyricsTitleText.setVisibility(View.VISIBLE);
                lyricsText.setVisibility(View.VISIBLE);
                lyricsText.setVisibility(View.VISIBLE);
                noLyricsText.setVisibility(View.GONE);
            } else {
                // With no lyrics, the lyrics label and the no-lyrics text are shown only
                // while playing. Otherwise they keep their visibility.
                if(browserState.playbackState != 0) {
                    lyricsTitleText.setVisibility(View.VISIBLE);
                    noLyricsText.setVisibility(View.VISIBLE);
                }
                lyricsText.setVisibility(View.GONE);
            }
        }
        if(trackDetailsTable != null) {
            trackDetailsTable.setVisibility(View.VISIBLE);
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

                List<String> trackLines = playerService.getTrackDetails();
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
                        titleText.setText(playerService.getDisplayName() + "   ");
                        titleText.resetScroll();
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
                // gestureStartX keeps the X position and gestureStartY the Y position where the second
                // finger went down. Volume and balance at that moment are the baseline the gesture
                // moves from.
                gestureStartX = ev.getX();
                gestureStartY = ev.getY();
                startVolume = browserState.getVolumeFraction();
                startBalance = browserState.balance;
            }
            else if(action == MotionEvent.ACTION_MOVE) {
                // keep tracking the running gesture
            }
            else {
                gestureStartX = null;
                gestureStartY = null;
                startVolume = null;
                startBalance = null;
                return super.dispatchTouchEvent(ev);
            }
            // A move with no recorded start, such as a one-finger drag, is handled as a normal
            // touch.
            if (startVolume == null || gestureStartX == null || gestureStartY == null) {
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
            if (System.currentTimeMillis() - lastGestureStepMillis < 40)
                return true;
            lastGestureStepMillis = System.currentTimeMillis();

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
                float volume = -(ev.getY() - gestureStartY) / displayHeight * 1.5f + startVolume;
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
                float moving = -(ev.getX() - gestureStartX) / displayWidth;
                int balance = startBalance - (int)(moving * 200);
                if(balance > 100) balance = 100;
                if(balance < -100) balance = -100;
                // The balance is stored on the state before the player service re-applies the
                // volume.
                browserState.balance = balance;
                playerService.setVolume(1.0f);
            }

        }
        catch (Exception e) {// something went wrong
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
     * While drag sorting is on, this ends it. In a playlist it opens the
     * create-playlist dialog. Otherwise it opens RootFoldersActivity with request code 4.
     */
    private void onFolderButtonClick() {
        if(browserState.dragEnabled) {
            finishDragSort();
        } else if(browserState.listEntry != null && browserState.listEntry.isPlaylist) {
            showCreatePlaylistDialog(null, false);
        } else {
            startActivityForResult(new Intent(this, RootFoldersActivity.class), 4);
        }
    }

    private void showChoosePlaylistDialog(final List<BrowseEntry> sources, final boolean forceNew) {
        // Without a playlist list or a non-null first source, nothing happens.
        if (sources != null && browserState != null && browserState.playlistFiles != null && sources.size() != 0 && sources.get(0) != null) {
            // With no playlists there is nothing to choose from, so the create dialog opens
            // directly.
            if (browserState.playlistFiles.size() == 0) {
                showCreatePlaylistDialog(sources, forceNew);
                return;
            }
            // choosingPlaylist is cleared on every exit: picking a name, choosing a new playlist,
            // or cancelling.
            browserState.choosingPlaylist = true;
            List<String> names = new ArrayList<>();
            for (File file : browserState.playlistFiles) {
                names.add(file.getName());
            }
            new MaterialDialog.Builder(this).title(R.string.choose_playlist_dialog_title).items(names)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    FolderBrowser.this.browserState.addToPlaylist(charSequence.toString(), sources, forceNew);
                    FolderBrowser.this.browserState.selectedEntries = null;
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).positiveText(R.string.dialog_button_new_playlist).negativeText(R.string.cancel)
                    .contentGravity(GravityEnum.CENTER).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    // selectedEntries is not cleared here, unlike on the pick and cancel paths.
                    FolderBrowser.this.showCreatePlaylistDialog(sources, forceNew);
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FolderBrowser.this.browserState.selectedEntries = null;
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).show();
            return;
        }
    }

    private void showCreatePlaylistDialog(final List<BrowseEntry> sources, final boolean forceNew) {
        boolean nameOccupied = false;
        // A suggestion is built only when the first source, if any, is usable and no name is
        // pending, so a name already in progress is kept when the dialog is shown again.
        if ((sources == null || sources.size() == 0 || sources.get(0) != null) && browserState.importedPlaylistName == null) {
            String stdPlaylistName;
            if (forceNew && sources != null && sources.size() > 0 && sources.get(0).file != null) {
                stdPlaylistName = sources.get(0).file.getName();
                if (stdPlaylistName.length() > 47) {
                    stdPlaylistName = stdPlaylistName.substring(0, 47);
                }
            } else {
                stdPlaylistName = "Playlist 1";
                if (browserState.playlistFiles.contains(new File("playlist://" + "Playlist 1"))) {
                    stdPlaylistName = "Playlist";
                    // If "Playlist 1" is taken, the base name becomes "Playlist" and nameOccupied
                    // forces numbering. "Playlist 1" is then tried first and skipped, so with
                    // "Playlist 1" and "Playlist 2" taken the suggestion becomes "Playlist 3".
                    nameOccupied = true;
                }
            }
            if (browserState.playlistFiles.contains(new File("playlist://" + stdPlaylistName)) || nameOccupied) {
                // append the first free number to the name
                for (int i = 1; i < 1000; i++) {
                    browserState.importedPlaylistName = stdPlaylistName + " " + i;
                    if (!browserState.playlistFiles.contains(new File("playlist://" + browserState.importedPlaylistName))) {
                        break;
                    }
                }
            } else {
                browserState.importedPlaylistName = stdPlaylistName;
            }
        }
        // creatingPlaylist stays true until the dialog is confirmed with a non-empty name or
        // cancelled.
        browserState.creatingPlaylist = true;
        // The input accepts 1 to 50 characters and uses the error color outside that range.
        new MaterialDialog.Builder(this).title(R.string.create_new_playlist_dialog_title)
                .content(R.string.create_new_playlist_dialog_text).inputType(InputType.TYPE_CLASS_TEXT)
                .inputRangeRes(1, 50, R.color.material_error_color)
                .contentGravity(GravityEnum.CENTER).alwaysCallInputCallback().input("", browserState.importedPlaylistName, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                // This runs on every edit. The positive button is disabled while the typed name
                // matches an existing playlist, and the message switches to the "already exists"
                // text with {%PLAYLISTNAME} filled in.
                browserState.importedPlaylistName = charSequence.toString();
                if (FolderBrowser.this.browserState.playlistFiles != null
                        && browserState.playlistFiles.contains(new File("playlist://" + browserState.importedPlaylistName))) {
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    materialDialog.setContent(getString(R.string.playlist_name_already_exists_short).replace("{%PLAYLISTNAME}", browserState.importedPlaylistName));
                } else {
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    materialDialog.setContent(R.string.create_new_playlist_dialog_text);
                }
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                if (FolderBrowser.this.browserState != null && browserState.importedPlaylistName != null) {
                    // Surrounding spaces are trimmed and '/' becomes a space, so the name cannot
                    // contain a path separator.
                    String name = browserState.importedPlaylistName.trim().replace('/', ' ');
                    // A name that is empty after trimming leaves the dialog state untouched, so
                    // creatingPlaylist and importedPlaylistName stay set.
                    if (name.length() == 0) {
                        return;
                    }
                    // Sources are added only if createPlaylist reports success and there are
                    // sources.
                    if (browserState.createPlaylist(name) && sources != null) {
                        browserState.addToPlaylist(name, sources, forceNew);
                    }
                    browserState.creatingPlaylist = false;
                    browserState.importedPlaylistName = null;
                    // The list is refreshed only while a playlist is shown.
                    if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                        redrawList();
                    }
                }
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderBrowser.this.browserState.creatingPlaylist = false;
                FolderBrowser.this.browserState.importedPlaylistName = null;
            }
        }).negativeText(R.string.cancel).show();
    }

    private void showRenamePlaylistDialog(final BrowseEntry entry) {
        // The file name seeds the field only when no name is pending, so an edit in progress is
        // not overwritten.
        if (browserState.importedPlaylistName == null && entry != null) {
            browserState.importedPlaylistName = entry.file.getName();
        }
        browserState.renamePlaylistPending = true;
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.rename_playlist_dialog_title)
                .content(R.string.rename_playlist_dialog_text).inputType(InputType.TYPE_CLASS_TEXT)
                .inputRangeRes(1, 50, R.color.material_error_color)
                .contentGravity(GravityEnum.CENTER).alwaysCallInputCallback().input("", browserState.importedPlaylistName, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                browserState.importedPlaylistName = charSequence.toString();
                if (FolderBrowser.this.browserState.playlistFiles != null
                        && browserState.playlistFiles.contains(new File("playlist://" + browserState.importedPlaylistName))) {
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    materialDialog.setContent(getString(R.string.playlist_name_already_exists_short).replace("{%PLAYLISTNAME}", browserState.importedPlaylistName));
                } else {
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    materialDialog.setContent(R.string.create_new_playlist_dialog_text);
                }
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                if (FolderBrowser.this.browserState != null && browserState.importedPlaylistName != null) {
                    if (browserState.importedPlaylistName.trim().replace('/', ' ').length() == 0) {
                        return;
                    }
                    // Only a name that is non-empty after trimming gets here. The pending rename
                    // state is cleared afterward.
                    browserState.saveImportedPlaylist(entry);
                    browserState.renamePlaylistPending = false;
                    browserState.importedPlaylistName = null;
                    browserState.pendingRenameEntry = null;
                    if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                        redrawList();
                    }
                }
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderBrowser.this.browserState.renamePlaylistPending = false;
                FolderBrowser.this.browserState.importedPlaylistName = null;
                FolderBrowser.this.browserState.pendingRenameEntry = null;
            }
        }).negativeText(R.string.cancel).show();
        // an unchanged name cannot be confirmed
        if (entry.name != null && browserState.importedPlaylistName != null && browserState.importedPlaylistName.equals(entry.name)) {
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        }
    }

    private void removeFromList(BrowseEntry entry, BrowseEntry target) {
        // Entries that are neither visible nor force-root are ignored.
        if (entry != null && browserState != null && target != null && !(!entry.visible && !entry.forceRoot)) {
            // When the shown list is visible and the target is the current entry's file,
            // playNext(false, false) is called first.
            if (!(browserState.listEntry == null || !browserState.listEntry.visible || browserState.currentEntry == null || !browserState.currentEntry.file.equals(target.file))) {
                playNext(false, false);
            }
            browserState.removeFromFavorites(entry, target);
            // A force-root entry leaves the target expanded.
            if (entry.forceRoot) {
                target.expanded = true;
            }
            listAdapter.reload(false);
            updateMenuVisibility();
            return;
        }
    }

    private void updateMenuVisibility() {
        // Nothing changes until the menu items exist and a list entry is set.
        if (browserState != null && addFavoriteMenuItem != null && removeFavoriteMenuItem != null && addToPlaylistMenuItem != null
                && listOptionMenuItem != null && endSelectionMenuItem != null && startSelectionMenuItem != null
                && selectionActionMenuItem != null && browserState.listEntry != null) {
            boolean hasSelection;
            // A selection exists only in selection mode with at least one selected position.
            if (browserState.multiselectActive && browserState.selectedIds != null && browserState.selectedIds.size() > 0) {
                hasSelection = true;
            } else {
                hasSelection = false;
            }
            if (browserState.listEntry != null && browserState.listEntry.audioFiles != null && browserState.listEntry.audioFiles.size() > 0) {
                // Start-selection is offered only for lists with files. It sits in the action bar
                // only when showMultiselectActionButton is set and selection is not already active.
                if (browserState.showMultiselectActionButton && !browserState.multiselectActive) {
                    startSelectionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    startSelectionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                startSelectionMenuItem.setVisible(!browserState.multiselectActive);
            } else {
                startSelectionMenuItem.setVisible(false);
            }
            endSelectionMenuItem.setVisible(browserState.multiselectActive);
            if (browserState.multiselectActive) {
                listOptionMenuItem.setVisible(false);
                addToPlaylistMenuItem.setVisible(hasSelection);
                // In a visible list a selection can be removed. In a hidden one it can be added,
                // and the selection action shows only there.
                if (browserState.listEntry.visible) {
                    selectionActionMenuItem.setVisible(false);
                } else {
                    selectionActionMenuItem.setVisible(hasSelection);
                }
                selectAllMenuItem.setVisible(true);
                deselectAllMenuItem.setVisible(hasSelection);
                if (hasSelection) {
                    if (browserState.listEntry.visible) {
                        addToPlaylistMenuItem.setVisible(false);
                        selectionRemoveMenuItem.setVisible(true);
                    } else {
                        addToPlaylistMenuItem.setVisible(true);
                        selectionRemoveMenuItem.setVisible(false);
                    }
                } else {
                    addToPlaylistMenuItem.setVisible(false);
                    selectionRemoveMenuItem.setVisible(false);
                }
            } else {
                selectAllMenuItem.setVisible(false);
                deselectAllMenuItem.setVisible(false);
                listOptionMenuItem.setVisible(browserState.showListOption);
                selectionActionMenuItem.setVisible(false);
                addToPlaylistMenuItem.setVisible(false);
                selectionRemoveMenuItem.setVisible(false);
                if (browserState.showAddToPlaylistOption) {
                    // Outside selection mode, add-to-playlist needs a playbackState other than 0 and
                    // a current entry with a file.
                    if (browserState.playbackState != 0 && browserState.currentEntry != null && browserState.currentEntry.file != null) {
                        addToPlaylistMenuItem.setVisible(true);
                    } else {
                        addToPlaylistMenuItem.setVisible(false);
                    }
                } else {
                    addToPlaylistMenuItem.setVisible(false);
                }
            }
            if (browserState.playbackState == 0 || browserState.currentEntry == null || browserState.currentEntry.file == null
                    || browserState.favoritesEntry == null || browserState.favoritesEntry.audioFiles == null) {
                addFavoriteMenuItem.setVisible(false);
                removeFavoriteMenuItem.setVisible(false);
            }
            // This block runs after the one above. Whenever a current entry with a file exists,
            // its choice overrides the earlier hiding.
            if (browserState.listEntry != null && browserState.currentEntry != null && browserState.currentEntry.file != null) {
                if (browserState.showFavoriteActionButton) {
                    if (browserState.multiselectActive) {
                        addFavoriteMenuItem.setVisible(false);
                        removeFavoriteMenuItem.setVisible(false);
                    } else if (browserState.listEntry != null && browserState.listEntry.forceRoot || browserState.hideFavoriteOptions) {
                        addFavoriteMenuItem.setVisible(false);
                        removeFavoriteMenuItem.setVisible(false);
                    } else {
                        boolean favorite = browserState.isFavoriteEntry(browserState.currentEntry);
                        addFavoriteMenuItem.setVisible(!favorite);
                        removeFavoriteMenuItem.setVisible(favorite);
                    }
                } else {
                    addFavoriteMenuItem.setVisible(false);
                    removeFavoriteMenuItem.setVisible(false);
                }
                return;
            }
            return;
        }
    }

    // positions are 1-based list positions
    private void onItemMoved(int from, int to) {
        // A target of 0 is ignored. So are lists that are neither force-root, visible nor
        // playlists.
        if (to != 0 && browserState != null && browserState.listEntry != null
                && (browserState.listEntry.forceRoot || browserState.listEntry.visible || browserState.listEntry.isPlaylist)) {
            // This is called with the original position before the list changes, so it still sees
            // the item in place.
            browserState.onListItemMoving(browserState.listEntry, from);
            if (browserState.listEntry.isPlaylist) {
                List<File> list = browserState.listEntry.playlists;
                // Both branches turn the 1-based positions into list indices by subtracting 1.
                int fromIndex = from - 1;
                File file = list.get(fromIndex);
                browserState.listEntry.playlists.remove(fromIndex);
                // Removal happens before insertion, so the target index refers to the shortened
                // list. With [A, B, C, D], from=1 and to=3, A is removed to give [B, C, D] and
                // reinserted at index 2, giving [B, C, A, D], so A ends at position 3 as asked.
                browserState.listEntry.playlists.add(to - 1, file);
                listAdapter.reload(false);
            } else {
                List<File> list = browserState.listEntry.audioFiles;
                int fromIndex = from - 1;
                File file = list.get(fromIndex);
                browserState.listEntry.audioFiles.remove(fromIndex);
                browserState.listEntry.audioFiles.add(to - 1, file);
                listAdapter.reload(false);
            }
            // A hidden playlist is saved by rewriting the whole playlists index in
            // playlists.properties next to the list file. A visible or force-root list saves just
            // this entry to its own list file.
            if (!browserState.listEntry.visible && !browserState.listEntry.forceRoot) {
                if (browserState.listEntry.isPlaylist) {
                    PlaylistFiles.writePlaylistFile(browserState.playlistsEntry.playlists,
                            new File(browserState.getPlaylistsDirectory(false).getParentFile(), "playlists.properties"));
                }
            } else {
                PlaylistFiles.savePlaylist(browserState.listEntry, browserState.getPlaylistsDirectory(browserState.listEntry.forceRoot));
            }
            return;
        }
    }

    private void setFabState(FabState fabState) {
        // If the FAB does not exist yet, nothing changes.
        if (actionFab == null) {
            return;
        }
        switch (fabState) {
            case INVISIBLE:
                actionFab.setVisibility(View.GONE);
                break;
            case ADD_ROOT_FOLDER:
                actionFab.setIcon(getResources().getDrawable(R.drawable.add_root_folder), false);
                actionFab.setVisibility(View.VISIBLE);
                break;
            case ADD_PLAYLIST:
                actionFab.setIcon(getResources().getDrawable(R.drawable.add_playlist), false);
                actionFab.setVisibility(View.VISIBLE);
                break;
            case FINISH_DRAG_SORT:
                actionFab.setIcon(getResources().getDrawable(R.drawable.check), false);
                actionFab.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void startSelectionMode() {
        browserState.multiselectActive = true;
        // This records which list the selection belongs to. selectAll checks against it.
        browserState.selectionListEntry = browserState.listEntry;
        browserState.selectedIds.clear();
        redrawList();
        updateMenuVisibility();
    }

    private void endSelectionMode() {
        browserState.multiselectActive = false;
        browserState.selectedIds.clear();
        browserState.selectionListEntry = null;
        redrawList();
        updateMenuVisibility();
    }

    private void clearSelection() {
        browserState.selectedIds.clear();
        redrawList();
        updateMenuVisibility();
    }

    private void selectAll() {
        if (browserState != null && browserState.listEntry != null && browserState.listEntry.audioFiles != null && browserState.multiselectActive) {
            // The selection belongs to the list it started in. The files are compared by
            // reference, and on a mismatch selection mode ends instead.
            if (browserState.selectionListEntry != null && browserState.selectionListEntry.file == browserState.listEntry.file) {
                browserState.selectedIds.clear();
                int position = 0;
                int selectedCount = 0;
                // Positions are walked from 0 until resolveTrack returns null. Only entries of
                // type 2 are selected, so the count can be lower than the number of positions.
                while (true) {
                    BrowseEntry track = resolveTrack(browserState.listEntry, position);
                    if (track == null) {
                        break;
                    }
                    if (track.viewMode == 2) {
                        browserState.selectedIds.add(position);
                        selectedCount++;
                    }
                    position++;
                }
                redrawList();
                updateMenuVisibility();
                browserState.toastMessage = getString(R.string.number_of_selected_items)
                        .replace("{%NUMBEROFITEMS}", "" + selectedCount);
                // Any queued toast event is cancelled before the new one is sent.
                browserState.cancelEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
                browserState.sendEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
                return;
            }
            endSelectionMode();
            return;
        }
    }

    private void startDragSort() {
        browserState.dragEnabled = true;
        // The flag is set even without a helper. The list and the FAB change only when one exists.
        if (dragSortHelper != null) {
            dragSortHelper.setDragSortEnabled(true);
            redrawList();
            setFabState(FabState.FINISH_DRAG_SORT);
        }
    }

    private void finishDragSort() {
        browserState.dragEnabled = false;
        if (dragSortHelper != null) {
            dragSortHelper.setDragSortEnabled(false);
            redrawList();
            // After sorting, playlists get the add-playlist FAB back, and other lists hide it.
            if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                setFabState(FabState.ADD_PLAYLIST);
            } else {
                setFabState(FabState.INVISIBLE);
            }
        }
    }

    private void openContainingFolder(BrowseEntry entry) {
        // Only entries of type 2 are handled.
        if (entry != null && entry.viewMode == 2) {
            BrowseEntry parent = browserState.getParentEntry(entry);
            // The entry is selected even when it has no parent folder.
            browserState.selectedEntry = entry;
            if (parent == null) {
                return;
            }
            openFolder(parent, false);
            if (parent.audioFiles != null && entry.file != null) {
                int indexOf = parent.audioFiles.indexOf(entry.file);
                // Scrolling happens only for an index above 0. Index 0 is already at the top, and
                // -1 means the file is not in the folder.
                if (indexOf > 0) {
                    queueScroll(Integer.valueOf(indexOf), Integer.valueOf(0), true, true);
                }
                return;
            }
            return;
        }
    }

    private void initDrawer(Toolbar toolbar, Bundle savedInstanceState) {
        drawer = new DrawerBuilder(this).withActivity(this).withToolbar(toolbar).withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(new PrimaryDrawerItem()
                .withName(getString(R.string.drawer_playing_now))
                .withIcon(FontAwesome.Icon.faw_play_circle).withIdentifier(0L),
                new PrimaryDrawerItem()
                .withName(getString(R.string.drawer_folder_list))
                .withIcon(FontAwesome.Icon.faw_home).withIdentifier(1L),
                new PrimaryDrawerItem()
                .withName(getString(R.string.favorites)).withIcon(FontAwesome.Icon.faw_star)
                .withIdentifier(2L), new DividerDrawerItem(),
                new PrimaryDrawerItem()
                .withName(getString(R.string.preferences)).withIcon(FontAwesome.Icon.faw_cog)
                .withIdentifier(4L).withSelectable(false))
                .addStickyDrawerItems(new SecondaryDrawerItem()
                .withName(R.string.exit_player).withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(7L))
                .withSavedInstance(savedInstanceState).build();
        drawer.setOnDrawerItemClickListener(this);
    }

	private void updateDrawerItems() {
		if (browserState == null || drawer == null)
			return;

		// Looks up the existing item by id 3 first, so repeated calls do not add a second
		// playlists item.
		playlistsDrawerItem = (PrimaryDrawerItem) drawer.getDrawerItem(3L);
		if (browserState.playlistFiles != null) {
			if (playlistsDrawerItem == null) {
				playlistsDrawerItem = new PrimaryDrawerItem().withName(getString(R.string.playlists))
						.withIcon(FontAwesome.Icon.faw_th_list).withIdentifier(3L);
				drawer.addItemAtPosition(playlistsDrawerItem, 2);
			}
		}

		rootFoldersDrawerItem = (PrimaryDrawerItem) drawer.getDrawerItem(5L);
		if (browserState.useCustomAudioFolders) {
			if (rootFoldersDrawerItem == null) {
				rootFoldersDrawerItem = new PrimaryDrawerItem().withName(getString(R.string.preferences_choose_root_folder_title))
						.withIcon(FontAwesome.Icon.faw_folder).withIdentifier(5L).withSelectable(false);
				// The root folder item goes below the playlists item when that item exists,
				// otherwise one position higher.
				drawer.addItemAtPosition(rootFoldersDrawerItem, drawer.getDrawerItem(3L) != null ? 3 : 2);
			}
		} else {
			// The folder child items are removed before their parent item 5, so no 4000-range
			// items are left without a parent.
			if (rootFoldersDrawerItem != null) {
				// remove folder icons
				clearFileItems();
				drawer.removeItem(5L);
			}
		}

		selectDrawerItem(browserState.listEntry);
	}

	/**
	 * The playing-now view takes precedence over the list entry. Root folders and playlists select
	 * their own child item. Every other entry falls back to a parent item.
	 */
	private void selectDrawerItem(BrowseEntry entry) {
		if (entry == null)
			return;

		if (viewMode == ViewMode.PLAYING_NOW_VIEW) {
			selectPlayingNowItem();
		} else
		if (entry.enabled) {
			selectEntryItem(entry);
		} else if (entry.isPlaylist){
			selectEntryItem(entry);
		} else {
			// show UI without any displayed track selection
			if (entry.locked) {
				selectFoldersItem();
			} else if (entry.forceRoot) {
				selectFavoritesItem();
			} else if (entry.isPlaylist) {
				selectPlaylistsItem();
			} else {
				if (browserState.useCustomAudioFolders && entry.viewMode != 2) {
					selectFoldersItem();
				} else {
					selectFoldersItem();
				}
			}
		}
	}

	/**
	 * Drawer click handler keyed on the item id. 0 to 7 are fixed items, 2000 to 2999 are playlist
	 * children and 4000 to 4999 are root folder children. Items 3 and 5 return true because their
	 * click only expands or collapses them.
	 */
	@Override
	public boolean onItemClick(View view, int i, IDrawerItem drawerItem) {
		if (browserState == null || drawerItem == null || drawer == null)
			return false;

		int identifier = (int)drawerItem.getIdentifier();
		switch (identifier) {
			case 0: {
				viewMode = ViewMode.PLAYING_NOW_VIEW;
				viewPager.setCurrentItem(getPagerIndex(ViewMode.PLAYING_NOW_VIEW), true);
				break;
			}
			// folders
			case 1: {
				if (browserState.useCustomAudioFolders &&
						browserState.rootVirtualEntry != null) {
					openFolder(browserState.rootVirtualEntry, true);
				} else {
					// In viewMode 1 the root folder opens, or external storage when no root is
					// set. Otherwise the combined all-folders entry opens.
					if (browserState.viewMode == 1) {
						File rootFolder = browserState.startFolder;
						if (rootFolder == null) {
							rootFolder = Environment.getExternalStorageDirectory();
						}
						openFolder(browserState.getFolderEntry(rootFolder), true);
					} else {
						openFolder(browserState.allFolderEntry, true);
					}
				}
				if (viewMode != ViewMode.LIST_VIEW) {
					viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
					viewMode = ViewMode.LIST_VIEW;
				}
				break;
			}
			case 2: {
				if (browserState.favoritesEntry != null) {
					if (viewMode != ViewMode.LIST_VIEW) {
						viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
						viewMode = ViewMode.LIST_VIEW;
					}
					openFolder(browserState.favoritesEntry, true);
				}
				break;
			}
			// playlists
			case 3: {
				// With an empty playlist list there is nothing to expand, so the playlists view
				// opens directly instead.
				if (browserState.playlistFiles != null && browserState.playlistFiles.size() == 0
						&& browserState.playlistsEntry != null) {
					// if no playlist items => simply open the playlist model
					if (viewMode != ViewMode.LIST_VIEW) {
						viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
						viewMode = ViewMode.LIST_VIEW;
					}
					openFolder(browserState.playlistsEntry, false);
					break;
				}
				if (browserState.playlistsExpanded) {
					clearPlaylistItems();
				} else {
					addPlaylistItems(drawer.getPosition(drawerItem));
				}
				// The flag is flipped after the items change, so it always matches what the drawer
				// currently shows.
				browserState.playlistsExpanded = !browserState.playlistsExpanded;
				return true;
			}
			case 4: {
				startActivityForResult(new Intent(this, PreferencesActivity.class), 1);
				break;
			}
			case 5: {
				if (browserState.rootFoldersExpanded) {
					clearFileItems();
				} else {
					addFolderItems(drawer.getPosition(drawerItem));
				}
				browserState.rootFoldersExpanded = !browserState.rootFoldersExpanded;
				return true;
			}
			case 6: {
				onControlsHidden();
				break;
			}
			case 7: {
				exitApp();
				break;
			}
			default: {
				if (identifier >= 2000 && identifier < 3000 && drawerItem.getTag() instanceof File) {
					File f = (File) drawerItem.getTag();
					if (f != null) {
						BrowseEntry entry = browserState.findEntry(f, false);
						if (entry != null) {
							if (viewMode != ViewMode.LIST_VIEW) {
								viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
								viewMode = ViewMode.LIST_VIEW;
							}
							openFolder(entry, true);
						}
					}
				}else if (identifier >= 4000 && identifier < 5000 && drawerItem.getTag() instanceof File) {
					File f = (File) drawerItem.getTag();
					BrowseEntry entry = null;
					// In viewMode 0 the known entry is preferred. getFolderEntry is only a
					// fallback when none exists.
					if (browserState.viewMode == 0) {
						entry = browserState.findEntry(f, true);
					}
					if (entry == null) {
						entry = browserState.getFolderEntry(f);
					}
					if (entry != null) {
						if (viewMode != ViewMode.LIST_VIEW) {
							viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
							viewMode = ViewMode.LIST_VIEW;
						}
						openFolder(entry, true);
					}
				}
				break;
			}
		}
		return false;
	}

	private void clearFileItems() {
		if (browserState == null || drawer == null)
			return;

		// Removes folder child items from id 4000 upward and stops at the first missing id. This
		// only works because addFolderItems numbers its items without gaps.
		long id = 4000;
		while (id < 5000) {
			IDrawerItem item = drawer.getDrawerItem(id);
			if (item != null) {
				drawer.removeItem(id);
			} else {
				break;
			}
			id++;
		}
	}

	private void clearPlaylistItems() {
		if (browserState == null || drawer == null)
			return;

		// Same scheme for playlist child items, which start at id 2000. A gap in the ids would
		// leave the items after it in the drawer.
		long id = 2000;
		while (id < 3000) {
			IDrawerItem item = drawer.getDrawerItem(id);
			if (item != null) {
				drawer.removeItem(id);
			} else {
				break;
			}
			id++;
		}
	}

	/**
	 * Inserts one child item per root folder directly below position pos, with ids 4000, 4001 and
	 * so on. ix only advances for folders that are added, so the ids stay contiguous. Example:
	 * folders A, FAVORITES_VIEW, B give ids 4000 and 4001.
	 */
	private void addFolderItems(int pos) {
		if (browserState == null || drawer == null ||
				browserState.rootVirtualEntry == null || browserState.rootVirtualEntry.folders == null)
			return;

		int ix = 0;
		SecondaryDrawerItem itemToSelect = null;
		for (File folder : browserState.rootVirtualEntry.folders) {
			if (folder != null && !folder.equals(BrowseEntry.FAVORITES_VIEW) && !folder.equals(BrowseEntry.PLAYLISTS_VIEW)) {
				SecondaryDrawerItem newItem = new SecondaryDrawerItem()
						.withTag(folder)
						.withName(folder.getName())
						.withLevel(2)
						.withIcon(FontAwesome.Icon.faw_folder_open)
						.withIdentifier(4000 + ix);
				// Pre-incrementing pos puts each item after the previous one, which keeps the
				// folder order.
				drawer.addItemAtPosition(newItem, ++pos);
				if (folder.equals(browserState.currentAudioRoot)) {
					itemToSelect = newItem;
				}
				ix++;
			}
		}
		// The current root is selected after all inserts. Selecting earlier could be shifted by
		// items inserted later.
		if (itemToSelect != null) {
			drawer.setSelection(itemToSelect, false);
		}
	}

	/**
	 * Same as addFolderItems, but for playlists with ids from 2000. Playlists without an entry or
	 * a name are skipped without using an id.
	 */
	private void addPlaylistItems(int pos) {
		if (browserState == null || drawer == null ||
				browserState.playlistFiles == null)
			return;

		int ix = 0;
		SecondaryDrawerItem itemToSelect = null;
		for (File playlistFile : browserState.playlistFiles) {
			if (playlistFile != null) {
				BrowseEntry entry = browserState.findEntry(playlistFile, false);
				if (entry != null && entry.name != null) {
					SecondaryDrawerItem newItem = new SecondaryDrawerItem()
							.withTag(entry.file)
							.withName(entry.name)
							.withLevel(2)
							.withIcon(FontAwesome.Icon.faw_list_ul)
							.withIdentifier(2000 + ix);
					drawer.addItemAtPosition(newItem, ++pos);
					if (browserState.listEntry != null && entry.equals(browserState.listEntry)) {
						itemToSelect = newItem;
					}
					ix++;
				}
			}
		}
		if (itemToSelect != null) {
			drawer.setSelection(itemToSelect, false);
		}
	}

	/**
	 * Searches the playlist children, then the folder children, for the entry's file. If neither
	 * matches, the parent item 3 or 5 is selected instead.
	 */
	private void selectEntryItem(BrowseEntry entry) {
		if (entry == null || drawer == null)
			return;

		boolean selected = false;
		long id = 2000;
		while (id < 3000) {
			IDrawerItem item = drawer.getDrawerItem(id);
			if (drawer.getDrawerItem(id) != null) {
				File file = (File) item.getTag();
				if (file != null && file.equals(entry.file)) {
					drawer.setSelection(item, false);
					selected = true;
					break;
				}
			} else {
				break;
			}
			id++;
		}
		id = 4000;
		while (id < 5000) {
			IDrawerItem item = drawer.getDrawerItem(id);
			if (drawer.getDrawerItem(id) != null) {
				File file = (File) item.getTag();
				if (file != null && file.equals(entry.file)) {
					drawer.setSelection(item, false);
					selected = true;
					break;
				}
			} else {
				break;
			}
			id++;
		}

		if (!selected) {
			if (entry.isPlaylist) {
				drawer.setSelection(3L, false);
			} else {
				drawer.setSelection(5L, false);
			}
		}

	}

	private void selectFavoritesItem() {
		if (drawer != null) {
			drawer.setSelection(2L, false);
		}
	}

	private void selectPlaylistsItem() {
		if (drawer != null) {
			drawer.setSelection(3L, false);
		}
	}

	private void selectFoldersItem() {
		if (drawer != null) {
			drawer.setSelection(1L, false);
		}
	}

	private void selectPlayingNowItem() {
		if (drawer != null) {
			drawer.setSelection(0L, false);
		}
	}

	/**
	 * importPlaylistPending is cleared both on selection and on cancel, so the flag never outlives the
	 * dialog.
	 */
	private void importPlaylistFile() {
		browserState.importPlaylistPending = true;
		FileChooserDialog dialog = new FileChooserDialog(this);
		dialog.addExtension(".m3u");
		dialog.addExtension(".m3u8");
		dialog.setFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
			@Override
			public void onFileSelected(File f) {
				browserState.importPlaylistPending = false;
				browserState.importPlaylistFile(f);
			}
		});
		dialog.setCancelListener(new FileChooserDialog.CancelListener() {
			@Override
			public void onCancelled() {
				browserState.importPlaylistPending = false;
			}
		});
		dialog.show();
	}

	private void showImportResultDialog() {
		// Without a result there is nothing to show. The shown flag is reset so the dialog is not
		// expected again.
		if (browserState.importedPlaylist == null) {
			browserState.importResultPending = false;
			return;
		}

		String message;

		// first holds the imported files and second the total count. Example: 8 of 10 found uses
		// the not-all-found text with 8 and 10. 10 of 10 uses the all-found text, and 0 uses the
		// none-imported text.
		if (browserState.importedPlaylist.first.size() == 0) {
			message = getString(R.string.playlist_import_no_files_imported);
		} else if (browserState.importedPlaylist.first.size() == browserState.importedPlaylist.second.intValue()) {
			message = getString(R.string.playlist_import_all_files_found).replace("{%IMPORTED}", "" + browserState.importedPlaylist.first.size());
		} else {
			message = getString(R.string.playlist_import_not_all_files_found).replace("{%1$IMPORTED}", "" + browserState.importedPlaylist.first.size())
					.replace("{%2$TOTAL}", "" + String.valueOf(browserState.importedPlaylist.second));
		}

		new MaterialDialog.Builder(FolderBrowser.this)
				.title(R.string.info)
				.content(message)
				.positiveText(android.R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
						browserState.importResultPending = false;
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.importResultPending = false;
					}
				})
				.show();
	}

	private void showPlaylistExistsDialog() {
		String message = getString(R.string.playlist_name_already_exists).replace("{%PLAYLISTNAME}", browserState.importedPlaylistName);
		new MaterialDialog.Builder(FolderBrowser.this)
				.title(R.string.info)
				.content(message)
				.positiveText(android.R.string.yes)
				.negativeText(android.R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
						browserState.playlistExistsPending = false;
						showCreatePlaylistDialog();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.playlistExistsPending = false;
					}
				})
				.show();

	}

	private void showCreatePlaylistDialog() {
		browserState.createPlaylistPending = true;
		new MaterialDialog.Builder(FolderBrowser.this)
				.title(R.string.create_new_playlist_dialog_title)
				.content(R.string.create_new_playlist_dialog_text)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.inputRangeRes(1, 50, R.color.material_error_color)
				.contentGravity(GravityEnum.CENTER)
				.alwaysCallInputCallback()
				.input("", browserState.importedPlaylistName,
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {
								browserState.importedPlaylistName = input.toString();
								// verify that there does not already exist a playlist with the given name
								if (browserState.playlistFiles != null && browserState.playlistFiles.contains(
										new File("playlist://" + browserState.importedPlaylistName))) {
									dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
									dialog.setContent(
											getString(R.string.playlist_name_already_exists_short)
											.replace("{%PLAYLISTNAME}", browserState.importedPlaylistName));
								} else {
									dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
									dialog.setContent(R.string.create_new_playlist_dialog_text);
								}
							}
						})
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
						if (browserState != null && browserState.importedPlaylistName != null) {
							// Slashes become spaces, so "  a/b " turns into "a b". A name that is
							// empty after trimming returns early and leaves the dialog flags set.
							String trimmedText = browserState.importedPlaylistName.trim().replace('/', ' ');
							if (trimmedText.length() == 0) {
								return;
							}
							// The imported playlist is only created when createPlaylist reports
							// success.
							if (browserState.createPlaylist(trimmedText)) {
								browserState.createImportedPlaylist(trimmedText);
							}
							browserState.createPlaylistPending = false;
							browserState.importedPlaylistName = null;
							if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
								redrawList();
							}
						}
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.createPlaylistPending = false;
						browserState.importedPlaylistName = null;
					}
				})
				.negativeText(R.string.cancel)
				.show();

	}

	private void showImportPreferencesDialog() {
		new MaterialDialog.Builder(FolderBrowser.this)
				.title(R.string.import_preferences_title)
				.content(R.string.import_free_version_preferences_message)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.cancelable(false)
				.canceledOnTouchOutside(false)
				.contentGravity(GravityEnum.CENTER)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
						// The progress dialog is shown before the import starts.
						showScanProgressDialog("", false, false);
						browserState.exportPreferencesAsync();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling still marks the preferences as imported and saves that.
						browserState.fullVersionPrefsImported = true;
						browserState.savePreferences();
					}
				})
				.show();

	}

	/**
	 * Opens the system folder picker with request code 2. If there is no PackageManager, the
	 * intent is started unchecked. Any exception, for example when no picker exists, is ignored.
	 */
	private void openDocumentTree() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.putExtra("android.content.extra.FANCY", true);
            intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
            PackageManager pm = getPackageManager();
            if (pm != null) {
                if (intent.resolveActivity(pm) != null) {
                    startActivityForResult(intent, 2);
                } else {
                    AppLog.error(TAG, "No activity available to handle intent android.content.extra.SHOW_ADVANCED");
                }
            } else {
                startActivityForResult(intent, 2);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the DATA column of the first row, or null on any failure. An empty cursor makes
     * getString throw, which also yields null. The cursor is always closed.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	private boolean hasStoragePermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	private void requestStoragePermission()
	{
		// The answer comes back in onRequestPermissionsResult with request code 5.
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERM_READ_STORAGE);
	}

	private void onControlsHidden() {
	}

	private void onStateUpdateStub() {
	}

	private void requestGdprConsent() {

	}

	private void initializeAds() {

	}

	private void showInviteFriends() {
	}

	private void onAlbumHidden() {
	}

	private void loadInterstitial() {

	}

	public void onPlayerPropertyChanged() {
	}

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /** Supplies the handle the list's fast scroller drags. */
    static class FastScrollViewProvider extends ScrollerViewProvider {
        @Override
        public View provideHandleView(ViewGroup container) {
            View handle = new View(container.getContext());
            handle.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(6.0F, container.getContext()),
                    dpToPx(48.0F, container.getContext()), Gravity.END));
            handle.setBackgroundColor(0xFF9E9E9E);
            return handle;
        }
    }

    /** Runs as the app exits, before the process is terminated. */
    static class ExitHandler {
        static void onExit() {
            AppLog.close();
        }
    }

    /** Optional hook that gets the screen each time the play buttons are refreshed. */
    interface PlaybackUiUpdater {
        void update(FolderBrowser browser);
    }

    private void selectRootFolderItem() {
        if (drawer != null) {
            drawer.setSelection(5L, false);
        }
    }

    // Rebuilds the car-mode seek buttons after their settings changed; the layout may lack them.
    private void refreshCarModeSeekButtons() {
        if (findViewById(R.id.car_mode_seek_button_1) != null) {
            setupCarModeSeekButtons();
        }
    }

    private void createFolder(BrowseEntry parent, String name) {
        browserState.createFolderPending = false;
        if (parent == null || parent.file == null || name == null || name.trim().length() == 0)
            return;
        if (new File(parent.file, name.trim()).mkdirs()) {
            refreshCurrentFolder();
        } else {
            showInfoDialog(getString(R.string.rename_failed_permission_message), false);
        }
    }

    // Opens the root folder requested before the roots were ready; the request is used once.
    private void loadRequestedPath() {
        File root = browserState.pendingRoot;
        browserState.pendingRoot = null;
        openFolder(browserState.getFolderEntry(root), false);
    }

    // Keeps the progress of the playing track and an undo point before another track starts.
    private void prepareForPlayback() {
        if (isPlayerPlaying()) {
            savePlaybackProgress();
        }
        createUndoItem();
    }

    // Remembers where the list stands, so going back to this folder scrolls to it again.
    private void saveListPosition() {
        if (browserState.listEntry == null || layoutManager == null)
            return;
        browserState.listEntry.scrollPosition = layoutManager.findFirstVisibleItemPosition();
        View first = layoutManager.getChildAt(0);
        browserState.listEntry.scrollOffset = first == null ? 0 : first.getTop() - layoutManager.getPaddingTop();
    }

    private void saveState() {
        browserState.savePreferences();
    }

    // Saves the playing position in the played folder or playlist.
    private void savePlaylistState(boolean force) {
        if (playerService != null && (force || isPlayerPlaying())) {
            browserState.saveLastPlayedTrackPosition(playerService);
        }
    }

    private void stopUpdateTimer() {
        if (progressTask != null) {
            progressTask.cancel(true);
            progressTask = null;
        }
    }

    // No more events from the app state reach this screen.
    private void unregisterReceivers() {
        handler.removeCallbacksAndMessages(null);
    }

    private void releaseResources() {
        if (mediaScanner != null && mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateControls() {
        updatePlayButtons();
        updateNowPlayingInfo();
    }
}
