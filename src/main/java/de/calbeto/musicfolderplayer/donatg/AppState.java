/*
 * Holds the process-wide state of a folder-based audio player in one lazily created singleton:
 * user preferences kept in the default SharedPreferences, a cache of browse entries keyed by File,
 * the audio root folders with their per-root shuffle modes and effect settings, favourites and m3u
 * playlists, and discovery of storage roots. createOrGetInstance builds the instance and runs a
 * fixed start sequence: preferences, last played folders, root settings, favourites, playlists,
 * folder refresh, then root loading. Later callers only register their Handler. Background threads
 * for refresh, root scan, preload, folder listing and details loading fill entriesByFile and the
 * folder listings. They report progress by posting AppEvent ordinals to every registered Handler.
 * Most state sits in public fields that other classes read and write directly, and
 * synchronized(this) guards the handler set and some child-list updates.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Pair;

import de.calbeto.musicfolderplayer.donatg.data.RecentFolderStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppState {

    public static boolean mediaScanEnabled = true;
    /**
     * Name of the favorites playlist (without extension .m3u)
     */
    public static String favoritesPlaylistName = "mfp_favorites";
    public static boolean scanRunning;
    /**
     * Cached version code of the actual application.
     */
    public static Integer appVersionCode;
    /**
     * Cached version name of the actual application.
     */
    public static String appVersionName;
    public static long startupDelayMillis = 20000L;
    public static long scanIntervalMillis = 600000L;
    public static boolean interstitialsActive = true;
    public static boolean onlyPaused;
    /**
     * Static, yet loadPreferences reads it and savePreferences writes it under the key of the same
     * name, so one value holds for the whole process.
     */
    public static boolean extractCoversFromAudioFiles = true;
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Shared by every PreloadThread. A thread that finds it set returns at once, which keeps a
     * second preload from starting while one is marked as running.
     */
    private static boolean preloadRunning;
    /**
     * Connection opened by the last exportPreferences call. It is kept in a static field so the
     * anonymous client callbacks can reach it, first to request the scan and then to disconnect
     * once the exported path is reported.
     */
    private static MediaScannerConnection mediaScannerConnection;
    /**
     * Holds the instance of the class that contains the current application data.
     */
    private static AppState instance;
    public static long lastScanTime;
    public static long lastPlaybackInfoTime;
    public static long lastCoverScanTime;
    public static long lastUserActionTime;
    public static long retryDelayMillis = 50L;
    public static boolean debugEnabled;
    public static boolean autoScan = true;
    public static boolean activityVisible;
    public static boolean serviceStarted;
    public static int serviceStartId;
    public static boolean tabletLayout;
    public static boolean hideExtensionCached;
    /**
     * Set at the end of the first loadPreferences call in the process. Before that, the
     * disableEqualizer preference can switch equalizerSupported off; on later reloads it no longer
     * can.
     */
    static boolean initialized;
    /**
     * Cached AppEvent.values(). Events travel to handlers as ordinals in Message.what, and this
     * array turns such an ordinal back into its event without allocating a new array on each
     * lookup.
     */
    public static AppEvent[] eventValues = AppEvent.values();

    /**
     * Paths of known external storage folders.
     */
    private static String[] externalStorageCandidates = {"/mnt/udisk", "/mnt/sdcard2", "/mnt/extSdCard", "/mnt/ext_card",
            "/storage/extSdCard/", "/storage/sdcard1/", "/storage/sdcard2/", "/storage/sdcard3/",
            "/storage/exfat_uuid/", "/storage/external_sd/", "/storage/external_SD/", "/storage/external_Sd/",
            "/storage/external_storage/", "/storage/external/", "/storage/ext_sd/", "/storage/MicroSD/",
            "/storage/removable/sdcard1/", "/storage/usbcard1/", "/storage/usbcard2/", "/storage/usbdisk/",
            "/storage/usbdisk0/", "/storage/usbdisk1/", "/storage/usbdisk2/", "/storage/UsbDriveA/",
            "/storage/UsbDriveB/", "/Removable/MicroSD/", "/Removable/USBdisk1/", "/Removable/USBdisk2/",
            "/storage/usbotg/"};

    /**
     * Set by the static initializer's probe. initEqualizer and loadPreferences can clear it later,
     * and once it is cleared no equalizer presets are built.
     */
    static boolean equalizerSupported;
    static boolean virtualizerSupported;
    static boolean presetReverbSupported;

    public RefreshThread refreshThread;
    /**
     * Set true by RefreshThread once scanFolders returns, and by startFolderRefresh when it skips
     * the refresh. startFolderRefresh sets it false before it starts a new thread.
     */
    public boolean refreshFinished;
    public boolean fromPause;
    public boolean multiselectActive;
    public BrowseEntry parentEntry;
    public boolean mediaFolderInit;
    public File playlistsFolder;
    public boolean refreshFromExit;
    /**
     * When true, scanFolders neither picks listEntry nor sends the finished events. Both scan
     * threads clear it before they start scanning.
     */
    public boolean scanInProgress;
    /**
     * Derived by updateRootFolderFlag. It is true only when custom audio folders are in use,
     * grouping is switched on and at least one root is configured. Most navigation branches test
     * this field rather than the raw preferences.
     */
    public boolean groupedByAudioFolders;
    /**
     * Root that contains the current track: the longest configured root matching its path, or the
     * favourites root in favourites mode. It is null when nothing matches. It keys the per-root
     * shuffle modes, effect settings and last played folders.
     */
    public File currentAudioRoot;
    public File lastScannedFolder;
    public BrowseEntry lastPlayingFolderEntry;
    public boolean favoritesFinished;
    public boolean favoritesPending;
    public boolean folderPending;
    public boolean resumedFromCall;
    public boolean audioFocusGranted;
    /**
     * Fallback start folder for getParentEntry in explorer view. When it is null, the external
     * storage directory is used instead.
     */
    public File startFolder;
    /**
     * True while playback runs through the favourites list. Next-folder, sibling and
     * resume-position lookups then use favoritesEntry instead of the track's parent folder.
     */
    public boolean favoritesMode;
    /**
     * True while playback runs through playlistEntry. The next-folder step then moves through the
     * playlists in playlistsEntry, and resume points are stored on the playlist.
     */
    public boolean playlistMode;
    public BrowseEntry playlistEntry;
    public BrowseEntry lastDeletedEntry;
    public BrowseEntry playingFolderEntry;
    public boolean playingBeforeCall;
    public boolean resumedFromFolderChoose;
    public boolean favoritesByFolderChoose;
    public boolean startupComplete;
    public boolean restorePending;
    public long lastPlaybackTime;
    public File lastPlayedFile;
    public boolean uiAnimatorRunning;
    public boolean coverArtAnimationRunning;
    public boolean returningToMainActivity;
    public boolean waitingForCarMode;
    public List<BrowseEntry> selectedEntries;
    public BrowseEntry selectedEntry;
    public boolean swipeChanged;
    public boolean scanning;
    public boolean loadingMediaCenters;
    public boolean initFailed;
    public long lastSwipeTime;
    public SessionInfo sessionInfo;
    public int tempBackLayer;
    public boolean shutdownDisabled;
    public boolean bootingDevice;
    public String initUrl;
    public boolean dontAutoPlay;
    public File currentFolder;
    /**
     * Folder whose listing shuffle mode 4 draws from. When it is set, PreloadThread scans this
     * folder instead of all roots.
     */
    public BrowseEntry anchorEntry;
    public String eventName;
    public int initialRotation;
    public long eventTime;
    public boolean immediateNext;
    public boolean testAds;
    public boolean upgradedFromOld;
    public boolean resumeAfterHeadsetPlug;
    public boolean resumeAfterBluetoothConnect;
    public int folderSorting;
    public boolean reverseFolderSorting;
    public int fileSorting;
    public boolean reverseFileSorting;
    public boolean hideTrackDetails;
    public boolean hideFolderDetails;
    public boolean marketDialogTimeReached;
    public int playEncodingUpdateCount;
    public String importedPlaylistName;
    public String importedPlaylistPath;
    public File importFile;
    public Pair<List<File>, Integer> importedPlaylist;
    public boolean warningVisible;
    public boolean refreshDescriptionText;
    public boolean preserveDataFile;
    /**
     * Position of the next pick in the current shuffled list. getNextShuffleEntry post-increments
     * it and resets it to 0 after a reshuffle.
     */
    public int shuffleIndex;
    public File exportFile;
    public String searchQuery;
    public String searchFilter;
    public String lastSearchText;
    public String pendingAction;
    public String pendingPath;
    public String widgetAction;
    public String widgetPath;
    public boolean showSeekButtons;
    /**
     * Global shuffle mode. 0 is off; 1 steps to the next track of the sibling list; 2 draws from
     * the track pool audioFiles; 3 draws from the listing of the current audio root; 4 draws from
     * the listing of anchorEntry's folder. Mode 4 is never persisted.
     */
    public int shuffleSetting;
    public int backlightSetting;
    public int sleepTimerSeconds;
    public boolean backButtonExits;
    public boolean resumeAfterCall;
    /**
     * Absolute path, or empty. getOrLoadFolderEntry also uses it as the first fallback when the
     * requested folder is missing.
     */
    public String folderToBeShownAfterStartup;
    public int folderToBeShownAfterStartupScrollIndex;
    public boolean groupByAudioFolders;
    public boolean saveShuffleModeOfAudioFolders;
    public boolean emulateAndroidPlayerBroadcasts;
    public boolean alwaysShowFilenamesInWidgets;
    public boolean autoSwitchToCarSportsModeWired;
    public boolean autoSwitchToCarSportsModeBluetooth;
    public boolean autoSwitchToCarSportsModeAtStartup;
    public boolean showExitAdsUser;
    /**
     * Derived once from the stored version code and then persisted as isVersion51Upgrade. From
     * then on the stored flag decides it.
     */
    public boolean version51Upgrade;
    public boolean allowVolumeGesture;
    public boolean allowBalanceGesture;
    /**
     * Kept as a string in preferences. loadPreferences parses it into retraceTimeValue and keeps
     * the previous number when the text is not an integer.
     */
    public String retraceTime;
    public int retraceTimeValue;
    public boolean preferFolderImageCarMode;
    public boolean multipleLines;
    public boolean compactList;
    public int marketDialogStatus;
    public int inviteFriendsDialogStatus;
    /**
     * Encoded as direction;amount;unit, for example -;5;p. parseSeekButtons splits it into
     * seekButton1Forward, seekButton1Value and seekButton1Seconds, and savePreferences stores both
     * the string and the three parsed fields.
     */
    public String seekButton1;
    public String seekButton2;
    public String seekButton3;
    public String seekButton4;
    public boolean eqEnabled;
    public String activePresetName;
    /**
     * Per-band gains of custom preset 1, read from keys eqCustomPreset1_<band>. It is null when
     * any band is missing, so the preset builder receives either all bands or none.
     */
    public short[] customPreset1;
    public short[] customPreset2;
    public short[] customPreset3;
    public short[] customPreset4;
    public boolean equalizerChanged;
    public int virtualizerValue;
    public boolean globalAdvancedEffectsEnabled;
    public boolean global432HzEffectEnabled;
    public boolean reverbActive;
    public boolean effectsWarningShown;
    public boolean advancedEffectsWarningShown;
    public int balance;
    public boolean disableEqualizer;
    public boolean disableViewPagerSwipeGesture;
    public boolean showCoverInCarControls;
    public boolean saveRepeatMode;
    public boolean repeatMode;
    public boolean showLastPlayedFolderAfterStartup;
    public boolean disablePlayingNowScreen;
    public boolean hideFileExtension;
    public boolean crashreportsDisabled;
    public boolean gdprInitialized;
    public boolean fullVersionPrefsImported;
    /**
     * Filled by initEqualizer from a probe equalizer. It stays 0 when the equalizer is
     * unsupported, and loadPreferences then skips the custom presets.
     */
    public int equalizerBandCount;
    public List<EqualizerPreset> equalizerPresets;
    /**
     * Center frequency of each band in Hz. The platform reports milliHertz and initEqualizer
     * divides by 1000.
     */
    public int[] equalizerCenterFrequencies;
    public short equalizerMinLevel;
    public short equalizerMaxLevel;
    /**
     * Each band's default is the midpoint of equalizerMinLevel and equalizerMaxLevel, computed by
     * initEqualizer.
     */
    public short[] equalizerDefaultLevels;
    public EqualizerPreset activeEqualizerPreset;
    public boolean rootFoldersScanned;
    public boolean mediatekSeekWorkaround;
    public boolean gaplessPlayback;
    public boolean markFavoritesInListView;
    private RootScanThread scanThread;
    /**
     * Set by importPreferences. While it is true, savePreferences returns without writing, so
     * in-memory values cannot overwrite the preferences that were just imported.
     */
    private boolean preferencesImporting;
    private File mediaFolder;
    private int playbackStateCounter;
    /**
     * Encoded image bytes. getArtworkBitmap decodes them on demand and drops them when decoding
     * throws an Error.
     */
    private byte[] artworkBytes;
    /**
     * Last listing thread started by startFolderLoad. getNextFolderEntry polls its loading flag to
     * wait for a listing that is still being filled.
     */
    private FolderLoadThread folderLoadThread;
    /**
     * Time of the last accepted startScan. Requests arriving within 2000 ms of it are dropped.
     */
    private long lastScanRequestTime;
    /**
     * Recently played folders, newest first. They are loaded from recentFolderStore at
     * construction, and addRecentFolder trims them once there are more than 500. Shuffling uses
     * them to push recent folders out of a fresh order.
     */
    LinkedList<File> recentFolders;
    /**
     * Cache key of getShuffledFolderList. Repeated calls for the same folder return lastFolderList
     * in the same order until a reshuffle is asked for.
     */
    private File lastFolderListKey;
    private List<File> lastFolderList;
    /**
     * Entry that lists every folder. Flat view (viewMode 0) uses it as the parent and folder list
     * when grouping by audio roots is off.
     */
    BrowseEntry allFolderEntry;
    BrowseEntry favoritesEntry;
    BrowseEntry playlistsEntry;
    ArrayList<File> playlistFiles;
    public long scanStartTime;
    public long scanEndTime;
    public BrowseEntry lastPlayedEntry;
    public String lastPlayedFolderPath;
    public BrowseEntry listEntry;
    public BrowseEntry currentEntry;
    public BrowseEntry pendingEntry;
    public boolean forceReload;
    /**
     * Parent folder of the current track, ending in /, as set by setCurrentEntry.
     */
    public String currentRootPath = "";
    public boolean scanCancelled = false;
    public int scanCount = 0;
    public int playingFolderCount = 0;
    public File rootFolder = new File("/");
    public boolean showStartupFolder = true;
    // scan bookkeeping: keep cached track entries, newest saved time seen, folder load hand-off
    public boolean reuseEntries;
    public long newestSavedTime;
    public boolean loading;
    public boolean waiting;
    public File firstFile;
    // set while the device shuts down, so the next completion is ignored once
    public static boolean deviceShuttingDown;
    public static boolean bassBoostSupported;
    // playback: 0 stopped, 1 paused, 2 playing
    public int playbackState;
    public int appMode;
    public int progressPosition;
    public long lastSeekRequestTime;
    public boolean ignoreNextSkipKey;
    public long lastHeadsetUnplugTime;
    public boolean wakeLockReleaseScheduled;
    public boolean startedByAction;
    public String toastMessage;
    public boolean sleepTimerActive;
    public int sleepTimeLeft;
    public long sleepTimerStartTime;
    public BrowseEntry nextTrack;
    public boolean nextTrackPrepared;
    public Stack<PlayHistoryEntry> playHistory = new Stack<>();
    public Stack<PlayHistoryEntry> undoStack = new Stack<>();
    public boolean undoButtonVisible;
    public BrowseEntry folderToShow;
    public boolean showFolderOverview;
    // tags of the playing track, read by the metadata loader
    public File metadataFile;
    public String composer, lyricist, genre, trackNumber, year, lyrics, bitrate;
    // screen state kept across activities
    public long firstStartMillis;
    public boolean recreatePending;
    public int startupMode;
    public boolean resumeFlag;
    public boolean searchPending;
    public boolean showDrawerOnStart;
    public File lastFile;
    public boolean dragEnabled;
    public boolean rootsChanged;
    public File fileBrowserStartDir;
    public String exportFileName;
    public boolean showControlsInWidget = true;
    // main screen: dialogs to bring back after a recreation, drawer and menu state
    public boolean renamePending, renamePlaylistPending, playlistExistsPending, importResultPending;
    public BrowseEntry renameEntry, pendingRenameEntry, selectionListEntry;
    public String renameText;
    public boolean playlistsExpanded, rootFoldersExpanded;
    public boolean showListOption = true, showAddToPlaylistOption = true, resumeOnTrackClick = true;
    public boolean restrictShuffleToAudioRoots, restoreAttempted, skipStartup, scanPending, trackLoaded;
    public static boolean skipStopOnExit;
    public long totalPlayTime;
    public PlaylistManager sleepTimerTask;
    public boolean folderDeletePending, folderContentsDeletePending, folderDeleting, folderDeleteFailed, folderDeleteDenied;
    public boolean playlistDeletePending, createFolderPending, createPlaylistPending, importPlaylistPending;
    public BrowseEntry pendingFolder, pendingPlaylist, pendingStartupEntry;
    public boolean addAllTracks, choosingPlaylist, creatingPlaylist, hideFavoriteOptions;
    public boolean gdprPending, gdprShown, inviteDue, bannerRequested, lastPlayedPending;
    public boolean exiting, externalOpen, keepPlayingOnExit, newIntentPending, pendingOpenHandled;
    public int navigationCount;
    // root folder asked for before the roots were ready
    public File pendingRoot;
    private boolean mediaScanPending = false;
    private boolean mediaScanRunning = false;
    public boolean favoritesDirty = false;
    public boolean amplificationActive = false;
    public boolean amplificationBlocked = false;
    public boolean coverUriSet = false;
    public boolean dontScanFileProperties = false;
    public boolean delayedStart = false;
    public boolean carModeOverride = false;
    /**
     * Holds -1 until onFolderOpened records the millis at which a folder was opened.
     */
    public long selectedFolderTime = -1L;
    public long startupTime = System.currentTimeMillis();
    public boolean showSeekbar = true;
    public int fontSize = 18;
    public int sleepTimerMode = 0;
    /**
     * Audio focus behaviour. loadPreferences replaces it with ignore when the older
     * handleAudioFocus flag is stored as false.
     */
    public String audioFocus = "pause";
    public boolean keepCpuRunning = true;
    public String endOfFolderBehavior = "first";
    public String headphoneUnplugBehavior = "pause";
    public boolean useSystemLockscreenWidget = true;
    public boolean autoplayFolder = true;
    public boolean autoplayFile = true;
    public boolean autostartLastPlayedFile = false;
    public boolean useCustomAudioFolders = true;
    public boolean detectNewAudioRootFolders = true;
    /**
     * Configured root paths in stored order. They are written back as audioRootFolder_0, _1 and so
     * on without gaps, because loadPreferences stops reading at the first empty index.
     */
    public ArrayList<String> audioRootFolders = new ArrayList<>();
    /**
     * Shuffle mode per root path. The favourites view uses the absolute path of FAVORITES_VIEW as
     * its key.
     */
    public Map<String, Integer> rootShuffleModes = new HashMap<>();
    public ArrayList<String> pendingRootFolders = null;
    /**
     * Root paths taken out of the configuration. They are persisted as removedRootFolder_<n> with
     * the same dense numbering as the roots.
     */
    public Set<String> removedRootFolders = new HashSet<>();
    public String scanTrigger = "scan_at_startup";
    public String musicianMode = "off";
    /**
     * Playback speed used when per-root settings do not apply; see getPlaybackSpeed and
     * setPlaybackSpeed.
     */
    private float globalPlaybackSpeed = 1.0F;
    private float globalPreampFactor = 1.0F;
    /**
     * 0 is the flat view and 1 the explorer view. It is stored as the string viewMode2, "flat" or
     * "explorer".
     */
    public int viewMode = 1;
    public int defaultSleepTimerMillis = 1800000;
    public String carModeTitleTextType = "changing";
    public String colorScheme = "light";
    public boolean darkFileIcon = true;
    public boolean startPlayerRemotely = true;
    public boolean forwardCoverImages = true;
    public boolean showSearchActionButton = true;
    public boolean showShareActionButton = true;
    public boolean showFavoriteActionButton = true;
    public boolean showMultiselectActionButton = false;
    public boolean showNotificationCloseButton = true;
    public boolean showNotificationIconOrCover = true;
    public boolean showNotificationTrack = true;
    public boolean showNotificationArtist = true;
    public boolean showNotificationAlbum = true;
    public boolean showNotificationPreviousTrackButton = true;
    public boolean showNotificationNextTrackButton = true;
    public boolean showNotificationSeekButtons = false;
    public boolean showNotificationFavoriteButton = false;
    public boolean showFavoritesInFolderList = true;
    public boolean showPlaylistsInFolderList = true;
    public boolean showAddRootFolderButton = true;
    public boolean showAddPlaylistButton = true;
    public String folderProgress = "save_and_show_dot";
    public boolean showDeleteMenuItem = true;
    /**
     * Persisted by name. loadPreferences reads it with AdType.valueOf, so a stored name that
     * matches no constant throws there.
     */
    public AdType listViewAdType = AdType.UNSET;
    public String showCoverForTracks = "none";
    public int euUser = 0;
    /**
     * Makes initEqualizer run at most once per instance, even though loadPreferences can be called
     * again.
     */
    private boolean equalizerInitialized = false;
    public boolean seekButton1Forward = true;
    public boolean seekButton2Forward = true;
    public boolean seekButton3Forward = true;
    public boolean seekButton4Forward = true;
    public int seekButton1Value = 5;
    public int seekButton2Value = 5;
    public int seekButton3Value = 5;
    public int seekButton4Value = 5;
    public boolean seekButton1Seconds = true;
    public boolean seekButton2Seconds = true;
    public boolean seekButton3Seconds = true;
    public boolean seekButton4Seconds = true;
    /**
     * When non-null, savePreferences writes this value for disablePlayingNowScreen instead of the
     * field itself, so a pending choice reaches storage while the field in use stays unchanged.
     */
    public Boolean disablePlayingNowOverride = null;
    public Boolean disableEqualizerOverride = null;
    /**
     * Indicates that the app is running.
     */
    public boolean running = true;
    /**
     * Last uri written by saveCoverUri. It starts as "--", so the first uri passed in is written.
     */
    private String lastCoverUri = "--";
    private boolean coverScanRunning = false;
    /**
     * Contains the reference to the application context of the app.
     */
    private Context context;
    /**
     * Contains the currently registered handlers for callbacks like data change
     * or file scanning finished.
     */
    private Set<Handler> handlers;
    /**
     * True when the package name contains donate. It decides whether fullVersionPrefsImported is
     * loaded and saved, and which favourites file name initFavoritesFile chooses when both
     * variants are installed.
     */
    public boolean isDonateVersion;
    private FolderScanner folderScanner;
    public Set<Integer> selectedIds;
    private RecentFolderStore recentFolderStore;
    /**
     * External storage directory from the constructor. Its path, stored in storagePath with a
     * trailing /, is the alias target and the last folder fallback before /.
     */
    public File storageDirectory;
    public String storagePath;
    /**
     * Prefix map from alternative mount paths to the form the media store may index. /sdcard/ maps
     * to /mnt/sdcard/. /mnt/sdcard/, /storage/emulated/legacy/ and /storage/sdcard0/ all map to
     * storagePath.
     */
    Map<String, String> storageAliases;
    private Integer storagePathLength;
    private long creationTime;
    private Map<File, BrowseEntry> entriesByFile;
    /**
     * Flat pool of track files added through putEntry with addToAudioFiles. Shuffle mode 2 draws
     * from a copy of it, and clearFolderListings empties it.
     */
    public List<File> audioFiles;
    /**
     * Last played folder per audio root, persisted in the last_played_folder_by_root_folder
     * preferences as root path to folder path.
     */
    public Map<File, File> lastPlayedFolderByRoot;
    /**
     * Effect and speed settings per root path. They are loaded by loadRootFolderSettings and
     * created with defaults on first access for an unknown root.
     */
    public Map<String, RootFolderSettings> rootFolderSettings;
    /**
     * Listing per folder, used by shuffle modes 3 and 4. clearFolderListings empties it.
     */
    public Map<File, List<File>> folderListings;
    /**
     * Listings used for the explorer-view next-folder step, keyed by root. startFolderLoad puts an
     * empty list in first, so a second request for the same root starts no second thread.
     */
    Map<File, List<File>> pendingFolderListings;
    /**
     * Entries that represent roots inside the grouped view, keyed by root file. When grouping
     * applies they are looked up before entriesByFile.
     */
    Map<File, BrowseEntry> virtualFolderEntries;
    /**
     * Top of the grouped view, created in the constructor under GROUPED_VIEW. Once loadRootFolders
     * has run, its playlists and folders lists hold the root folders together with whatever
     * folderScanner adds for favourites and playlists.
     */
    BrowseEntry rootVirtualEntry;
    /**
     * Contains the favorite track files for marking them in list view.
     */
    Set<File> favoriteFiles;
    public Stack<PlayHistoryEntry> backStack;
    public Stack<PlayHistoryEntry> forwardStack;
    public Set<String> recentSearches;
    /**
     * Work queue of DetailsScanThread. It is concurrent because callers on other threads add
     * entries while the worker polls them.
     */
    public ConcurrentLinkedQueue<BrowseEntry> detailsQueue;
    /**
     * Folders of tracks that are known only from playlists or favourites. They are persisted as
     * foldersToBeScanned_<n> and reloaded without clearing the set first.
     */
    private Set<File> foldersToScan;
    public AudioManager audioManager;
    /**
     * Started in the constructor. queueDetailsScan replaces it once the thread has ended after 20
     * s without work.
     */
    DetailsScanThread detailsThread;

    static {
        // Probes each audio effect once per process. A Throwable of any kind, such as a missing
        // class or a linkage error, marks that effect unsupported instead of failing the class
        // initialization.
        try {
            EqualizerWrapper.initialize();
            equalizerSupported = true;
        } catch (Throwable e) {
            equalizerSupported = false;
        }
        try {
            VirtualizerWrapper.initialize();
            virtualizerSupported = true;
        } catch (Throwable e) {
            virtualizerSupported = false;
        }
        try {
            Class.forName("android.media.audiofx.BassBoost");
            bassBoostSupported = true;
        } catch (Throwable e) {
            bassBoostSupported = false;
        }
        try {
            ReverbController.warmUp();
            presetReverbSupported = true;
        } catch (Throwable e) {
            presetReverbSupported = false;
        }
        AppLog.debug("MFP.AppState", "Equalizer supported: " + equalizerSupported);
        AppLog.debug("MFP.AppState", "Virtualizer supported: " + virtualizerSupported);
        AppLog.debug("MFP.AppState", "PresetReverb supported: " + presetReverbSupported);
    }

    /**
     * Only createOrGetInstance calls this. It builds the empty caches, fixes the storage path and
     * its aliases, creates the grouped-view root entry and starts the details worker, so entries
     * can be queued before any preference has been read.
     */
    private AppState(Context context) {
        this.context = context;

        this.handlers = new HashSet<>();
        // Builds whose package name contains donate are treated as the donate variant everywhere
        // isDonateVersion is tested.
        if (this.context != null && this.context.getPackageName() != null &&
                this.context.getPackageName().contains("donate")) {
            isDonateVersion = true;
        }

        this.folderScanner = new FolderScanner(this.context, this);
        this.selectedIds = new HashSet<>();
        // The store is bound to the application context, and the recent folder list is filled from
        // it right away.
        this.recentFolderStore = RecentFolderStore.getInstance(this.context.getApplicationContext());
        initRecentFolders();
        this.playingFolderCount = 0;
        // storagePath is still null in a new object, so this branch always runs. The trailing / it
        // adds lets storagePath serve as an alias target that joins directly with the rest of a
        // path.
        if (this.storagePath == null) {
            this.storageDirectory = Environment.getExternalStorageDirectory();
            this.storagePath = this.storageDirectory.getAbsolutePath();
            if (!this.storagePath.endsWith("/")) {
                this.storagePath += "/";
            }
        }
        // remapStoragePath relies on the fact that none of these four keys is a prefix of another,
        // so at most one of them matches any given path.
        this.storageAliases = new HashMap<>();
        this.storageAliases.put("/sdcard/", "/mnt/sdcard/");
        this.storageAliases.put("/mnt/sdcard/", this.storagePath);
        this.storageAliases.put("/storage/emulated/legacy/", this.storagePath);
        this.storageAliases.put("/storage/sdcard0/", this.storagePath);
        this.storagePathLength = this.storagePath.length();
        this.creationTime = System.currentTimeMillis();
        this.entriesByFile = new HashMap<>();
        this.audioFiles = new ArrayList<>();
        this.lastPlayedFolderByRoot = new HashMap<>();
        this.rootFolderSettings = new HashMap<>();
        this.folderListings = new HashMap<>();
        this.pendingFolderListings = new HashMap<>();
        this.virtualFolderEntries = new HashMap<>();
        // The grouped root is registered under GROUPED_VIEW, so lookups by that key find it like
        // any cached folder.
        this.rootVirtualEntry = new BrowseEntry(BrowseEntry.GROUPED_VIEW, 1, null, true);
        this.rootVirtualEntry.sortable = true;
        this.rootVirtualEntry.collapsed = true;
        this.favoriteFiles = new HashSet<>();
        this.entriesByFile.put(BrowseEntry.GROUPED_VIEW, this.rootVirtualEntry);
        this.backStack = new Stack<>();
        this.forwardStack = new Stack<>();
        this.recentSearches = new HashSet<>();
        this.detailsQueue = new ConcurrentLinkedQueue<>();
        this.foldersToScan = new HashSet<>();

        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.detailsThread = new DetailsScanThread();
        // Priority 2 is below Thread.NORM_PRIORITY (5), which keeps detail loading behind regular
        // work.
        this.detailsThread.setPriority(2);
        this.detailsThread.start();
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Returns the singleton instance of the application state.
     */
    public static AppState getInstance(Context context, Handler handler) {
        // Passes false, so root folders come from the stored list instead of a fresh detection on
        // disk.
        return createOrGetInstance(context, handler, false);
    }

    /**
     * Returns the singleton instance of the application state.
     */
    public static AppState createOrGetInstance(Context context, Handler handler, boolean waitUntilScanCompleted) {
        // The handler is registered before anything else so that events sent during the start
        // sequence reach it. Preferences load first because loadRootFolderSettings iterates
        // audioRootFolders and startFolderRefresh reads viewMode and the shuffle mode.
        if (instance == null) {
            // The application context is kept, so the long-lived singleton holds no Activity.
            instance = new AppState(context.getApplicationContext());
            instance.addHandler(handler);
            instance.loadPreferences();
            instance.loadLastPlayedFolders();
            instance.loadRootFolderSettings();
            instance.loadFavoritesPlaylist();
            instance.loadPlaylistFiles();
            instance.startFolderRefresh(false, false);
            // startScan runs root detection on its own thread, so this returns before the scan
            // ends. That scan replaces the configured roots with the detected ones. The other
            // branch loads the stored roots synchronously.
            if (waitUntilScanCompleted) {
                instance.startScan(false, true, false);
            } else {
                instance.loadRootFolders(false, false);
            }
            instance.prepareExtensions();
            instance.prepareIntegrations();
            instance.prepareServices();
        } else {
            // The handler set is a HashSet, so registering the same handler twice keeps one copy
            // and each event reaches it once.
            instance.addHandler(handler);
        }
        return instance;
    }

    /**
     * Marks the singleton instance as stopped, so that running processes can stop.
     */
    public static void clearInstanceRunning() {
        // Only the running flag is cleared. PreloadThread, FolderLoadThread and DetailsScanThread
        // check it and stop; the instance itself stays in place.
        if (instance != null) {
            instance.running = false;
        }
    }

    /**
     * Returns the singleton instance of the application state or null.
     */
    public static AppState getExistingInstance() {
        return instance;
    }

    /**
     * Runs a full scan through FolderScanner and then, unless scanInProgress was set in the
     * meantime, picks the grouped root or the all-folders entry as the visible list and notifies
     * handlers. STARTUP_COMPLETE follows 500 ms later, and only after scans that did not reload
     * roots.
     */
    public void scanFolders(boolean scanRoots, boolean showFinished) {
        scanStartTime = System.currentTimeMillis();
        folderScanner.scanAll(scanRoots, showFinished);

        // This uses the fields of the singleton through instance, which is this same object once
        // construction has finished.
        if (instance != null && !scanInProgress) {
            if (instance.useCustomAudioFolders && instance.groupByAudioFolders &&
                    instance.audioRootFolders.size() > 0) {
                listEntry = instance.rootVirtualEntry;
            } else {
                listEntry = instance.allFolderEntry;
            }

            sendEvent(AppEvent.NOTIFY_DATASET_CHANGED);
            sendEvent(AppEvent.FILE_SCAN_FINISHED);
            sendEvent(AppEvent.DETAILS_SCAN_FINISHED);
            if (!scanRoots) {
                sendEventDelayed(AppEvent.STARTUP_COMPLETE, 500);
            }
        }
    }

    /**
     * Deletes all files in the private data folder.
     */
    public void deleteAllAppFiles() {
        // Removes each file in the app's private files directory by name. Null and empty names are
        // skipped.
        String[] files = this.context.fileList();
        if (files != null && files.length != 0) {
            for (String filename : files) {
                if (filename != null && filename.length() != 0) {
                    this.context.deleteFile(filename);
                }
            }
        }
    }

    /**
     * Fills the track details (title, album, artist, duration) of the specified folder entry from the media store.
     */
    public boolean loadTrackDetails(BrowseEntry entry, boolean appendUsbPaths) {
        // Queries the media store for the direct children of entry.file and copies id, artist,
        // album, title and duration into track entries that are already in entriesByFile. Rows
        // without a cached entry are ignored. Each filled track is announced with
        // TRACK_DETAILS_SCAN_FINISHED. It returns true when at least one track was filled, and
        // false without marking the entry for empty input.
        if (entry == null || entry.audioFiles == null || entry.audioFiles.size() == 0) {
            return false;
        }

        Cursor cursor = null;
        int recordsFilled = 0;
        try {
            String[] projection = {"_data", "title", "album", "artist", "duration", "_size", "_id"};
            String path = entry.file.getAbsolutePath();

            String keyUsbPath = null;
            String valueUsbPath = null;
            // In alias mode, the query path is rewritten to the form the media store may use, and
            // each returned path is turned back into the cache key. Example: /sdcard/Music becomes
            // /mnt/sdcard/Music for the query, and a returned /mnt/sdcard/Music/a.mp3 is turned
            // back into /sdcard/Music/a.mp3.
            if (appendUsbPaths) {
                // the media store may know the files under an alias path
                keyUsbPath = findStorageAliasKey(path);
                valueUsbPath = findStorageAlias(path);
                path = remapStoragePath(path);
            }
            // In alias mode, a path that starts with none of the alias keys yields null and ends
            // the lookup.
            if (path == null) {
                return false;
            }

            // direct children of the folder only
            String selection = String.format("%s LIKE ? AND %s NOT LIKE ?", "_data", "_data");
            // The first pattern matches everything below the folder, and the second removes deeper
            // levels. For /m/Rock, /m/Rock/a.mp3 passes and /m/Rock/Live/b.mp3 is excluded.
            String[] selectionArgs = {path + "/%", path + "/%/%"};
            cursor = this.context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs, null);
            if (cursor == null) {
                return false;
            }
            // getColumnIndexOrThrow throws when a column is missing. The catch below then ends the
            // loop with whatever was filled so far.
            int columnData = cursor.getColumnIndexOrThrow("_data");
            int columnTitle = cursor.getColumnIndexOrThrow("title");
            int columnAlbum = cursor.getColumnIndexOrThrow("album");
            int columnArtist = cursor.getColumnIndexOrThrow("artist");
            int columnDuration = cursor.getColumnIndexOrThrow("duration");
            int columnId = cursor.getColumnIndexOrThrow("_id");
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(columnData);
                    if (appendUsbPaths) {
                        name = name.replace(valueUsbPath, keyUsbPath);
                    }
                    File file = new File(name);

                    // Only tracks already cached are updated, so the folder entry's own track
                    // objects receive the details.
                    BrowseEntry trackEntry = this.entriesByFile.get(file);
                    if (trackEntry != null) {
                        trackEntry.setTrackInfo(cursor.getInt(columnId),
                                cursor.getString(columnArtist), cursor.getString(columnAlbum),
                                cursor.getString(columnTitle), cursor.getInt(columnDuration));

                        sendEventWithEntry(AppEvent.TRACK_DETAILS_SCAN_FINISHED, trackEntry);
                        recordsFilled++;
                    }
                } while (!cursor.isClosed() && cursor.moveToNext());
            }
        } catch (Exception e) {
            // keep the details filled so far
        } finally {
            try {
                // Closing runs in finally, so the cursor is released after a failed row as well.
                if (cursor != null) {
                    cursor.close();
                    cursor.deactivate();
                }
            } catch (Exception e) {
            }
        }
        // The flag is set whether or not any row matched, so an empty result is not queried again
        // by this method's own logic.
        entry.detailsLoaded = true;

        // retry with the alias paths
        if (!appendUsbPaths && recordsFilled == 0 && entry.audioFiles.size() > 0 &&
                (entry.audioFiles.get(0).getAbsolutePath().startsWith("/sdcard/")
                        || entry.audioFiles.get(0).getAbsolutePath().startsWith("/mnt/sdcard/")
                        || entry.audioFiles.get(0).getAbsolutePath().startsWith("/storage/emulated/legacy/")
                        || entry.audioFiles.get(0).getAbsolutePath().startsWith("/storage/sdcard0/"))) {
            // A single retry in alias mode. The call with appendUsbPaths=true cannot retry again,
            // so at most two queries run.
            return loadTrackDetails(entry, true);
        }
        return recordsFilled > 0;
    }

    /**
     * Returns the target of the alias key that prefixes path, or null. With the four fixed keys,
     * at most one can match.
     */
    private String findStorageAlias(String path) {
        for (String alias : storageAliases.keySet()) {
            if (path.startsWith(alias)) {
                return storageAliases.get(alias);
            }
        }
        return null;
    }

    /**
     * Returns the alias key that prefixes path, or null. It is paired with findStorageAlias to
     * undo the remapping on returned rows.
     */
    private String findStorageAliasKey(String path) {
        for (String alias : storageAliases.keySet()) {
            if (path.startsWith(alias)) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Swaps the matching alias prefix for its target. With a storagePath of /storage/emulated/0/,
     * /storage/sdcard0/Music becomes /storage/emulated/0/Music. Unknown prefixes return null.
     */
    private String remapStoragePath(String path) {
        for (String alias : storageAliases.keySet()) {
            if (path.startsWith(alias)) {
                String rest = path.substring(alias.length());
                return storageAliases.get(alias) + rest;
            }
        }
        return null;
    }

    /**
     * 125000 ms gives 2 minutes and 5 seconds, printed as "2:05". Minutes are not capped at 60, so
     * 3725000 ms gives "62:05".
     */
    public static String formatDuration(int ms) {
        final int durationMinutes = (ms / 60000);
        final int durationSeconds = (ms - (durationMinutes * 60000)) / 1000;
        return String.format("%d:%02d", durationMinutes, durationSeconds);
    }

    /**
     * Reads every setting from the default SharedPreferences into fields and migrates older keys.
     * If anything was migrated, it calls savePreferences so the values are written back in the
     * current form. The equalizer is probed first because the band count decides how many custom
     * preset values are read.
     */
    public void loadPreferences() {
        if (!equalizerInitialized && equalizerSupported) {
            initEqualizer();
            equalizerInitialized = true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

        this.fontSize = prefs.getInt("fontSize", 18);
        this.showSeekbar = prefs.getBoolean("showSeekbar", true);
        this.showSeekButtons = prefs.getBoolean("showSeekButtons", false);
        this.backlightSetting = prefs.getInt("backlightSetting", 1);
        this.shuffleSetting = prefs.getInt("shuffleSetting", 0);
        this.sleepTimerMode = prefs.getInt("sleepTimerMode", 0);
        this.sleepTimerSeconds = prefs.getInt("sleepTimerSeconds", 0);
        this.backButtonExits = prefs.getBoolean("backButtonExits", true);
        this.resumeAfterCall = prefs.getBoolean("resumeAfterCall", false);
        this.resumeAfterHeadsetPlug = prefs.getBoolean("resumeAfterHeadsetPlug", false);
        this.resumeAfterBluetoothConnect = prefs.getBoolean("resumeAfterBluetoothConnect", false);
        this.audioFocus = prefs.getString("audioFocus", "pause");
        this.keepCpuRunning = prefs.getBoolean("keepCpuRunning", true);
        this.endOfFolderBehavior = prefs.getString("endOfFolderBehavior", "next_folder");
        this.headphoneUnplugBehavior = prefs.getString("headphoneUnplugBehavior", "pause");
        this.folderSorting = prefs.getInt("folderSorting", 0);
        this.reverseFolderSorting = prefs.getBoolean("reverseFolderSorting", false);
        this.fileSorting = prefs.getInt("fileSorting", 0);
        this.reverseFileSorting = prefs.getBoolean("reverseFileSorting", false);
        this.hideTrackDetails = prefs.getBoolean("hideTrackDetails", false);
        this.hideFolderDetails = prefs.getBoolean("hideFolderDetails", false);
        this.useSystemLockscreenWidget = prefs.getBoolean("useSystemLockscreenWidget", true);
        this.autoplayFolder = prefs.getBoolean("autoplayFolder", true);
        this.autoplayFile = prefs.getBoolean("autoplayFile", true);
        this.autostartLastPlayedFile = prefs.getBoolean("autostartLastPlayedFile", false);
        this.useCustomAudioFolders = prefs.getBoolean("useCustomAudioFolders", true);
        this.detectNewAudioRootFolders = prefs.getBoolean("detectNewAudioRootFolders", true);
        this.marketDialogStatus = prefs.getInt("marketDialogStatus", 0);
        this.inviteFriendsDialogStatus = prefs.getInt("inviteFriendsDialogStatus", 0);
        this.globalAdvancedEffectsEnabled = prefs.getBoolean("globalAdvancedEffectsEnabled", false);
        this.global432HzEffectEnabled = prefs.getBoolean("global432HzEffectEnabled", false);
        this.globalPlaybackSpeed = prefs.getFloat("globalPlaybackSpeed", 1.0f);
        this.globalPreampFactor = prefs.getFloat("globalPreampFactor", 1.0f);
        this.eqEnabled = prefs.getBoolean("eqEnabled", false);
        this.activePresetName = prefs.getString("activePresetName", "Custom1");
        this.reverbActive = prefs.getBoolean("reverbActive", false);
        this.effectsWarningShown = prefs.getBoolean("effectsWarningShown", false);
        this.advancedEffectsWarningShown = prefs.getBoolean("advancedEffectsWarningShown", false);
        this.virtualizerValue = prefs.getInt("virtualizerValue", 0);
        this.balance = prefs.getInt("balance", 0);
        this.disableEqualizer = prefs.getBoolean("disableEqualizer", false);
        this.disableViewPagerSwipeGesture = prefs.getBoolean("disableViewPagerSwipeGesture", false);
        this.showCoverInCarControls = prefs.getBoolean("showCoverInCarControls", true);
        // viewMode2 holds "flat" or "explorer". Any value other than flat reads as the explorer
        // view (1).
        this.viewMode = !prefs.getString("viewMode2", "explorer").equals("flat") ? 1 : 0;
        this.lastPlayedFolderPath = prefs.getString("lastPlayedFolder", "");
        this.groupByAudioFolders = prefs.getBoolean("groupByAudioFolders", true);
        this.saveShuffleModeOfAudioFolders = prefs.getBoolean("saveShuffleModeOfAudioFolders", false);
        this.emulateAndroidPlayerBroadcasts = prefs.getBoolean("emulateAndroidPlayerBroadcasts", true);
        this.alwaysShowFilenamesInWidgets = prefs.getBoolean("alwaysShowFilenamesInWidgets", false);
        this.autoSwitchToCarSportsModeWired = prefs.getBoolean("autoSwitchToCarSportsModeWired", false);
        this.autoSwitchToCarSportsModeBluetooth = prefs.getBoolean("autoSwitchToCarSportsModeBluetooth", false);
        this.autoSwitchToCarSportsModeAtStartup = prefs.getBoolean("autoSwitchToCarSportsModeAtStartup", false);
        this.carModeTitleTextType = prefs.getString("carModeTitleTextType", "changing");
        this.allowVolumeGesture = prefs.getBoolean("allowVolumeGesture", true);
        this.allowBalanceGesture = prefs.getBoolean("allowBalanceGesture", false);
        this.retraceTime = prefs.getString("retraceTime", "0");
        this.preferFolderImageCarMode = prefs.getBoolean("preferFolderImageCarMode", false);
        extractCoversFromAudioFiles = prefs.getBoolean("extractCoversFromAudioFiles", true);
        this.colorScheme = prefs.getString("colorScheme", "light");
        this.multipleLines = prefs.getBoolean("multipleLines", false);
        this.compactList = prefs.getBoolean("compactList", false);
        this.darkFileIcon = prefs.getBoolean("darkFileIcon", true);
        this.startPlayerRemotely = prefs.getBoolean("startPlayerRemotely", true);
        this.forwardCoverImages = prefs.getBoolean("forwardCoverImages", true);
        this.rootFoldersScanned = prefs.getBoolean("rootFoldersScanned", false);
        this.showSearchActionButton = prefs.getBoolean("showSearchActionButton", true);
        this.showShareActionButton = prefs.getBoolean("showShareActionButton", true);
        this.showFavoriteActionButton = prefs.getBoolean("showFavoriteActionButton", true);
        this.showMultiselectActionButton = prefs.getBoolean("showMultiselectActionButton", false);
        this.showNotificationCloseButton = prefs.getBoolean("showNotificationCloseButton", true);
        this.showNotificationIconOrCover = prefs.getBoolean("showNotificationIconOrCover", true);
        this.showNotificationTrack = prefs.getBoolean("showNotificationTrack", true);
        this.showNotificationArtist = prefs.getBoolean("showNotificationArtist", true);
        this.showNotificationAlbum = prefs.getBoolean("showNotificationAlbum", true);
        this.showNotificationPreviousTrackButton = prefs.getBoolean("showNotificationPreviousTrackButton", true);
        this.showNotificationNextTrackButton = prefs.getBoolean("showNotificationNextTrackButton", true);
        this.showNotificationSeekButtons = prefs.getBoolean("showNotificationSeekButtons", false);
        this.showNotificationFavoriteButton = prefs.getBoolean("showNotificationFavoriteButton", false);
        this.showFavoritesInFolderList = prefs.getBoolean("showFavoritesInFolderList", true);
        this.showPlaylistsInFolderList = prefs.getBoolean("showPlaylistsInFolderList", true);
        this.showAddRootFolderButton = prefs.getBoolean("showAddRootFolderButton", true);
        this.showAddPlaylistButton = prefs.getBoolean("showAddPlaylistButton", true);
        this.mediatekSeekWorkaround = prefs.getBoolean("mediatekSeekWorkaround", false);
        this.folderProgress = prefs.getString("folderProgress", "save_and_show_dot");
        this.showDeleteMenuItem = prefs.getBoolean("showDeleteMenuItem", true);
        this.gaplessPlayback = prefs.getBoolean("gaplessPlayback", false);
        this.markFavoritesInListView = prefs.getBoolean("markFavoritesInListView", false);
        this.saveRepeatMode = prefs.getBoolean("saveRepeatMode", false);
        // The stored repeat state is restored only when saving it is switched on; otherwise
        // repeatMode keeps its current value.
        if (saveRepeatMode) {
            this.repeatMode = prefs.getBoolean("repeatMode", false);
        }
        this.showLastPlayedFolderAfterStartup = prefs.getBoolean("showLastPlayedFolderAfterStartup", false);
        this.disablePlayingNowScreen = prefs.getBoolean("disablePlayingNowScreen", false);
        this.hideFileExtension = prefs.getBoolean("hideFileExtension", false);
        // Static mirror of hideFileExtension for callers that have no instance at hand.
        hideExtensionCached = hideFileExtension;
        this.musicianMode = prefs.getString("musicianMode2", "off");
        // valueOf throws IllegalArgumentException for a name that matches no AdType constant.
        this.listViewAdType = AdType.valueOf(prefs.getString("listViewAdType", AdType.UNSET.toString()));
        this.showCoverForTracks = prefs.getString("showCoverForTracks", "none");
        this.crashreportsDisabled = prefs.getBoolean("crashreportsDisabled", false);
        this.gdprInitialized = prefs.getBoolean("isGdprInitialized", false);
        this.euUser = prefs.getInt("isEuUser", 0);
        // Builds other than the donate variant count as already imported, so they never offer the
        // import.
        if (isDonateVersion) {
            this.fullVersionPrefsImported = prefs.getBoolean("fullVersionPrefsImported", false);
        } else {
            this.fullVersionPrefsImported = true;
        }
        // The default is the current static value, so an absent key leaves it unchanged.
        interstitialsActive = prefs.getBoolean("interstitialsActive", interstitialsActive);
        try {
            // A non-integer retraceTime leaves retraceTimeValue as it was.
            retraceTimeValue = Integer.parseInt(retraceTime);
        } catch (NumberFormatException ex) {
        }

        // legacy preferences
        boolean legacyMigrated = false;
        // The older single car-mode flag sets both the wired and the Bluetooth switch.
        // savePreferences then removes its key.
        if (prefs.contains("autoSwitchToCarSportsMode")) {
            this.autoSwitchToCarSportsModeWired = prefs.getBoolean("autoSwitchToCarSportsMode", false);
            this.autoSwitchToCarSportsModeBluetooth = prefs.getBoolean("autoSwitchToCarSportsMode", false);
            legacyMigrated = true;
        }
        // The older integer viewMode key overrides the value read from viewMode2.
        if (prefs.contains("viewMode")) {
            this.viewMode = prefs.getInt("viewMode", 1);
            legacyMigrated = true;
        }
        // The older on/off virtualizer flag becomes a virtualizerValue of 1000 when it was on.
        if (prefs.contains("virtualizerEnabled")) {
            if (prefs.getBoolean("virtualizerEnabled", false)) {
                this.virtualizerValue = 1000;
            }
            legacyMigrated = true;
        }
        // The older boolean musician flag maps to the endOfTrack mode.
        if (prefs.contains("musicianMode") && prefs.getBoolean("musicianMode", false)) {
            this.musicianMode = "endOfTrack";
            legacyMigrated = true;
        }

        // advertising
        boolean showAds;
        // A stored isVersion51Upgrade flag wins. Without it, the stored appVersionCode decides: -1
        // means no code was stored, and a code of 51 or lower marks an upgrade, which turns ads
        // off. Example: a stored code of 40 gives version51Upgrade true and showAds false.
        int oldVersionCode = prefs.getInt("appVersionCode", -1);
        if (prefs.contains("isVersion51Upgrade")) {
            version51Upgrade = prefs.getBoolean("isVersion51Upgrade", false);
            showAds = !version51Upgrade;
        } else {
            if (oldVersionCode == -1) {
                version51Upgrade = false;
                showAds = true;
            } else if (oldVersionCode <= 51) {
                version51Upgrade = true;
                showAds = false;
            } else {
                version51Upgrade = false;
                showAds = true;
            }
            if ("dev".equals("sam") || "dev".equals("oth")) {
                showAds = true;
            }
        }

        // Stored codes from 2 to 199 mark an upgrade from an older install.
        if (oldVersionCode > 1 && oldVersionCode < 200) {
            this.upgradedFromOld = true;
        }

        // An older false handleAudioFocus flag turns the focus behaviour into ignore.
        if (prefs.contains("audioFocus") && !prefs.getBoolean("handleAudioFocus", true)) {
            this.audioFocus = "ignore";
            legacyMigrated = true;
        }

        // showAds is only the default here; a stored showExitAdsUser value takes precedence.
        this.showExitAdsUser = prefs.getBoolean("showExitAdsUser", showAds);

        // seekButton1=-;5;p
        this.seekButton1 = prefs.getString("seekButton1", "-;5;p");
        this.seekButton2 = prefs.getString("seekButton2", "-;5;s");
        this.seekButton3 = prefs.getString("seekButton3", "+;5;s");
        this.seekButton4 = prefs.getString("seekButton4", "+;5;p");
        // A missing seekButton1Forward key means the parsed seek fields were never saved, so a
        // save is forced.
        if (!prefs.contains("seekButton1Forward")) {
            legacyMigrated = true;
        }
        // Parses the strings now so that the legacy values below can override single buttons and
        // be parsed again.
        parseSeekButtons();

        // legacy values for seek buttons
        int legacySeconds = prefs.getInt("seekButtonSeconds", -1);
        int legacyPercentage = prefs.getInt("seekButtonPercentage", -1);
        // An older seconds value replaces the inner buttons 2 and 3, and an older percentage value
        // replaces the outer buttons 1 and 4. For example, seekButtonSeconds=10 yields -;10;s and
        // +;10;s.
        if (legacySeconds > -1) {
            this.seekButton2 = "-;" + legacySeconds + ";s";
            this.seekButton3 = "+;" + legacySeconds + ";s";
            parseSeekButtons();
            legacyMigrated = true;
        }
        if (legacyPercentage > -1) {
            this.seekButton1 = "-;" + legacyPercentage + ";p";
            this.seekButton4 = "+;" + legacyPercentage + ";p";
            parseSeekButtons();
            legacyMigrated = true;
        }

        // additional audio root folders
        this.audioRootFolders = new ArrayList<>();
        this.rootShuffleModes = new HashMap<>();
        // Reads indices from 0 until the first empty path, at most 500. A gap ends the list, which
        // is why savePreferences writes the indices densely. Each root's shuffle mode defaults to
        // 0.
        for (int i = 0; i < 500; i++) {
            String path = prefs.getString("audioRootFolder_" + i, "");
            if (path.length() <= 0) {
                break;
            }
            this.audioRootFolders.add(path);
            Integer mode = prefs.getInt("audioRootFolderShuffleMode_" + i, 0);
            this.rootShuffleModes.put(path, mode);
        }

        // The favourites shuffle mode is stored separately and kept under the FAVORITES_VIEW path
        // key.
        int flatFavoritesMode = prefs.getInt("favoritesShuffleMode", -1);
        if (flatFavoritesMode != -1) {
            this.rootShuffleModes.put(BrowseEntry.FAVORITES_VIEW.getAbsolutePath(), flatFavoritesMode);
        }

        // single root folder of older versions
        if (this.audioRootFolders.size() == 0) {
            // The single root key of older versions is read only when no numbered root was found.
            String rootFolder = prefs.getString("audioRootFolder", "");
            if (rootFolder.length() > 0) {
                this.audioRootFolders.add(rootFolder);
            }
        }

        // Rebuilt from scratch with the same dense numbering as the roots.
        this.removedRootFolders = new HashSet<>();
        for (int i = 0; i < 500; i++) {
            String path = prefs.getString("removedRootFolder_" + i, "");
            if (path.length() <= 0) {
                break;
            }
            this.removedRootFolders.add(path);
        }

        // files/folders to be scanned in the background
        for (int i = 0; i < 500; i++) {
            // Added to the existing set, which is not cleared first. Since it is a set, reading
            // the same paths again adds no duplicates.
            String path = prefs.getString("foldersToBeScanned_" + i, "");
            if (path.length() <= 0) {
                break;
            }
            this.foldersToScan.add(new File(path));
        }

        this.folderToBeShownAfterStartup = prefs.getString("folderToBeShownAfterStartup", "");
        this.folderToBeShownAfterStartupScrollIndex = prefs.getInt("folderToBeShownAfterStartupScrollIndex", 0);

        // custom equalizer presets
        if (equalizerBandCount > 0 && equalizerBandCount < 20) {
            // Only band counts from 1 to 19 are read. Integer.MIN_VALUE marks a missing band, and
            // one missing band nulls the whole preset: a preset stored for 5 bands on a device
            // that now reports 10 is dropped.
            this.customPreset1 = new short[equalizerBandCount];
            for (int band = 0; band < equalizerBandCount; band++) {
                int value = prefs.getInt("eqCustomPreset1_" + band, Integer.MIN_VALUE);
                if (value == Integer.MIN_VALUE) {
                    customPreset1 = null;
                    break;
                }
                this.customPreset1[band] = (short) value;
            }
            this.customPreset2 = new short[equalizerBandCount];
            for (int band = 0; band < equalizerBandCount; band++) {
                int value = prefs.getInt("eqCustomPreset2_" + band, Integer.MIN_VALUE);
                if (value == Integer.MIN_VALUE) {
                    customPreset2 = null;
                    break;
                }
                this.customPreset2[band] = (short) value;
            }
            this.customPreset3 = new short[equalizerBandCount];
            for (int band = 0; band < equalizerBandCount; band++) {
                int value = prefs.getInt("eqCustomPreset3_" + band, Integer.MIN_VALUE);
                if (value == Integer.MIN_VALUE) {
                    customPreset3 = null;
                    break;
                }
                this.customPreset3[band] = (short) value;
            }
            this.customPreset4 = new short[equalizerBandCount];
            for (int band = 0; band < equalizerBandCount; band++) {
                int value = prefs.getInt("eqCustomPreset4_" + band, Integer.MIN_VALUE);
                if (value == Integer.MIN_VALUE) {
                    customPreset4 = null;
                    break;
                }
                this.customPreset4[band] = (short) value;
            }
        }

        // disableEqualizer turns support off only on the first load in the process. After
        // initialized is set, a reload leaves support as it is.
        if (disableEqualizer && !initialized) {
            equalizerSupported = false;
        }
        // Presets are built once. Later reloads keep the existing list, including any edited
        // gains.
        if (equalizerPresets == null && equalizerSupported) {
            equalizerPresets = EqualizerPresets.getEqualizerPresets(
                    this.context,
                    equalizerCenterFrequencies, equalizerMinLevel, equalizerMaxLevel, equalizerDefaultLevels,
                    customPreset1, customPreset2, customPreset3, customPreset4);
        }

        updateRootFolderFlag();

        // Rewriting only when older keys were found keeps a normal start from rewriting the whole
        // preference file.
        if (legacyMigrated) {
            savePreferences();
        }
        initialized = true;
    }

    /**
     * Writes every setting back to the default SharedPreferences with a synchronous commit. The
     * editor is cleared first, so the stored set is exactly what this method writes: a key that
     * loadPreferences reads must also be written here, or it is lost at the next save.
     */
    public void savePreferences() {
        if (this.preferencesImporting) {
            AppLog.debug("MFP.AppState", "savePreferences called: ");
            return;
        }

        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // wipe first
        prefsEditor.clear();

        prefsEditor.putInt("fontSize", this.fontSize);
        prefsEditor.putBoolean("showSeekbar", this.showSeekbar);
        prefsEditor.putBoolean("showSeekButtons", this.showSeekButtons);
        prefsEditor.putInt("backlightSetting", this.backlightSetting);
        // the favorites shuffle mode is not saved
        if (this.shuffleSetting == 4) {
            // Mode 4 is written as 0, so shuffling from the anchor folder does not survive a
            // restart.
            prefsEditor.putInt("shuffleSetting", 0);
        } else {
            prefsEditor.putInt("shuffleSetting", this.shuffleSetting);
        }
        prefsEditor.putInt("sleepTimerMode", this.sleepTimerMode);
        prefsEditor.putInt("sleepTimerSeconds", this.sleepTimerSeconds);
        prefsEditor.putBoolean("backButtonExits", this.backButtonExits);
        prefsEditor.putBoolean("resumeAfterCall", this.resumeAfterCall);
        prefsEditor.putBoolean("resumeAfterHeadsetPlug", this.resumeAfterHeadsetPlug);
        prefsEditor.putBoolean("resumeAfterBluetoothConnect", this.resumeAfterBluetoothConnect);
        prefsEditor.putString("audioFocus", this.audioFocus);
        prefsEditor.putBoolean("keepCpuRunning", this.keepCpuRunning);
        prefsEditor.putString("endOfFolderBehavior", this.endOfFolderBehavior);
        prefsEditor.putString("headphoneUnplugBehavior", this.headphoneUnplugBehavior);
        prefsEditor.putInt("folderSorting", this.folderSorting);
        prefsEditor.putBoolean("reverseFolderSorting", this.reverseFolderSorting);
        prefsEditor.putInt("fileSorting", this.fileSorting);
        prefsEditor.putBoolean("reverseFileSorting", this.reverseFileSorting);
        prefsEditor.putBoolean("hideTrackDetails", this.hideTrackDetails);
        prefsEditor.putBoolean("hideFolderDetails", this.hideFolderDetails);
        prefsEditor.putBoolean("useSystemLockscreenWidget", this.useSystemLockscreenWidget);
        prefsEditor.putBoolean("autoplayFolder", this.autoplayFolder);
        prefsEditor.putBoolean("autoplayFile", this.autoplayFile);
        prefsEditor.putBoolean("autostartLastPlayedFile", this.autostartLastPlayedFile);
        prefsEditor.putBoolean("useCustomAudioFolders", this.useCustomAudioFolders);
        prefsEditor.putBoolean("detectNewAudioRootFolders", this.detectNewAudioRootFolders);
        prefsEditor.putInt("marketDialogStatus", this.marketDialogStatus);
        prefsEditor.putInt("inviteFriendsDialogStatus", this.inviteFriendsDialogStatus);
        prefsEditor.remove("seekButtonSeconds");
        prefsEditor.remove("seekButtonPercentage");
        prefsEditor.putString("seekButton1", seekButton1);
        prefsEditor.putString("seekButton2", seekButton2);
        prefsEditor.putString("seekButton3", seekButton3);
        prefsEditor.putString("seekButton4", seekButton4);
        prefsEditor.putBoolean("eqEnabled", eqEnabled);
        prefsEditor.putInt("virtualizerValue", virtualizerValue);
        prefsEditor.putBoolean("globalAdvancedEffectsEnabled", globalAdvancedEffectsEnabled);
        prefsEditor.putBoolean("global432HzEffectEnabled", global432HzEffectEnabled);
        prefsEditor.putFloat("globalPlaybackSpeed", globalPlaybackSpeed);
        prefsEditor.putFloat("globalPreampFactor", globalPreampFactor);
        prefsEditor.putString("activePresetName", activePresetName);
        prefsEditor.putString("musicianMode2", musicianMode);
        prefsEditor.putBoolean("reverbActive", reverbActive);
        prefsEditor.putBoolean("effectsWarningShown", effectsWarningShown);
        prefsEditor.putBoolean("advancedEffectsWarningShown", advancedEffectsWarningShown);
        prefsEditor.putInt("balance", balance);
        prefsEditor.putBoolean("disableViewPagerSwipeGesture", disableViewPagerSwipeGesture);
        prefsEditor.putBoolean("showCoverInCarControls", showCoverInCarControls);

        prefsEditor.putString("viewMode2", this.viewMode == 0 ? "flat" : "explorer");
        // A null startup folder is stored as an empty string, which loadPreferences reads back as
        // no folder.
        prefsEditor.putString("folderToBeShownAfterStartup",
                this.folderToBeShownAfterStartup == null ? "" : this.folderToBeShownAfterStartup);
        prefsEditor.putInt("folderToBeShownAfterStartupScrollIndex", this.folderToBeShownAfterStartupScrollIndex);
        prefsEditor.putBoolean("groupByAudioFolders", this.groupByAudioFolders);
        prefsEditor.putBoolean("saveShuffleModeOfAudioFolders", this.saveShuffleModeOfAudioFolders);
        prefsEditor.putBoolean("emulateAndroidPlayerBroadcasts", this.emulateAndroidPlayerBroadcasts);
        prefsEditor.putBoolean("alwaysShowFilenamesInWidgets", this.alwaysShowFilenamesInWidgets);
        prefsEditor.putBoolean("autoSwitchToCarSportsModeWired", this.autoSwitchToCarSportsModeWired);
        prefsEditor.putBoolean("autoSwitchToCarSportsModeBluetooth", this.autoSwitchToCarSportsModeBluetooth);
        prefsEditor.putBoolean("autoSwitchToCarSportsModeAtStartup", this.autoSwitchToCarSportsModeAtStartup);
        prefsEditor.putBoolean("showExitAdsUser", this.showExitAdsUser);

        prefsEditor.putBoolean("isVersion51Upgrade", this.version51Upgrade);
        prefsEditor.putString("carModeTitleTextType", this.carModeTitleTextType);
        prefsEditor.putBoolean("allowVolumeGesture", this.allowVolumeGesture);
        prefsEditor.putBoolean("allowBalanceGesture", this.allowBalanceGesture);
        prefsEditor.putString("retraceTime", this.retraceTime);
        prefsEditor.putBoolean("extractCoversFromAudioFiles", extractCoversFromAudioFiles);

        prefsEditor.putBoolean("interstitialsActive", interstitialsActive);
        prefsEditor.putBoolean("onlyPaused", onlyPaused);
        prefsEditor.putBoolean("extractCoversFromAudioFiles", extractCoversFromAudioFiles);

        prefsEditor.putString("colorScheme", colorScheme);
        prefsEditor.putBoolean("preferFolderImageCarMode", preferFolderImageCarMode);
        prefsEditor.putBoolean("multipleLines", multipleLines);
        prefsEditor.putBoolean("compactList", compactList);
        prefsEditor.putBoolean("darkFileIcon", darkFileIcon);
        prefsEditor.putBoolean("startPlayerRemotely", startPlayerRemotely);
        prefsEditor.putBoolean("forwardCoverImages", forwardCoverImages);
        prefsEditor.putBoolean("rootFoldersScanned", rootFoldersScanned);

        prefsEditor.putBoolean("showSearchActionButton", showSearchActionButton);
        prefsEditor.putBoolean("showShareActionButton", showShareActionButton);
        prefsEditor.putBoolean("showFavoriteActionButton", showFavoriteActionButton);
        prefsEditor.putBoolean("showMultiselectActionButton", showMultiselectActionButton);
        prefsEditor.putBoolean("showNotificationCloseButton", showNotificationCloseButton);
        prefsEditor.putBoolean("showNotificationIconOrCover", showNotificationIconOrCover);
        prefsEditor.putBoolean("showNotificationTrack", showNotificationTrack);
        prefsEditor.putBoolean("showNotificationArtist", showNotificationArtist);
        prefsEditor.putBoolean("showNotificationAlbum", showNotificationAlbum);
        prefsEditor.putBoolean("showNotificationPreviousTrackButton", showNotificationPreviousTrackButton);
        prefsEditor.putBoolean("showNotificationNextTrackButton", showNotificationNextTrackButton);
        prefsEditor.putBoolean("showNotificationSeekButtons", showNotificationSeekButtons);
        prefsEditor.putBoolean("showNotificationFavoriteButton", showNotificationFavoriteButton);
        prefsEditor.putBoolean("showFavoritesInFolderList", showFavoritesInFolderList);
        prefsEditor.putBoolean("showPlaylistsInFolderList", showPlaylistsInFolderList);
        prefsEditor.putBoolean("showAddRootFolderButton", showAddRootFolderButton);
        prefsEditor.putBoolean("showAddPlaylistButton", showAddPlaylistButton);
        prefsEditor.putBoolean("mediatekSeekWorkaround", mediatekSeekWorkaround);
        prefsEditor.putString("folderProgress", folderProgress);
        prefsEditor.putBoolean("showDeleteMenuItem", showDeleteMenuItem);
        prefsEditor.putBoolean("gaplessPlayback", gaplessPlayback);
        prefsEditor.putBoolean("markFavoritesInListView", markFavoritesInListView);
        prefsEditor.putBoolean("saveRepeatMode", saveRepeatMode);
        // repeatMode is stored as false unless saving it is switched on.
        prefsEditor.putBoolean("repeatMode", saveRepeatMode ? repeatMode : false);
        prefsEditor.putBoolean("showLastPlayedFolderAfterStartup", showLastPlayedFolderAfterStartup);
        prefsEditor.putBoolean("hideFileExtension", hideFileExtension);
        prefsEditor.putString("listViewAdType", listViewAdType.toString());
        prefsEditor.putString("showCoverForTracks", showCoverForTracks);
        prefsEditor.putBoolean("crashreportsDisabled", crashreportsDisabled);
        prefsEditor.putBoolean("isGdprInitialized", gdprInitialized);
        prefsEditor.putInt("isEuUser", euUser);
        // Only the donate variant stores the import flag. Other builds set it to true on every
        // load.
        if (isDonateVersion) {
            prefsEditor.putBoolean("fullVersionPrefsImported", fullVersionPrefsImported);
        }
        // A pending override is written instead of the field, so the field can keep the value that
        // is in effect now.
        if (disablePlayingNowOverride != null) {
            prefsEditor.putBoolean("disablePlayingNowScreen", disablePlayingNowOverride);
        } else {
            prefsEditor.putBoolean("disablePlayingNowScreen", disablePlayingNowScreen);
        }
        if (disableEqualizerOverride != null) {
            prefsEditor.putBoolean("disableEqualizer", disableEqualizerOverride);
        } else {
            prefsEditor.putBoolean("disableEqualizer", disableEqualizer);
        }

        prefsEditor.putBoolean("seekButton1Forward", seekButton1Forward);
        prefsEditor.putBoolean("seekButton2Forward", seekButton2Forward);
        prefsEditor.putBoolean("seekButton3Forward", seekButton3Forward);
        prefsEditor.putBoolean("seekButton4Forward", seekButton4Forward);
        prefsEditor.putInt("seekButton1Value", seekButton1Value);
        prefsEditor.putInt("seekButton2Value", seekButton2Value);
        prefsEditor.putInt("seekButton3Value", seekButton3Value);
        prefsEditor.putInt("seekButton4Value", seekButton4Value);
        prefsEditor.putBoolean("seekButton1Seconds", seekButton1Seconds);
        prefsEditor.putBoolean("seekButton2Seconds", seekButton2Seconds);
        prefsEditor.putBoolean("seekButton3Seconds", seekButton3Seconds);
        prefsEditor.putBoolean("seekButton4Seconds", seekButton4Seconds);

        // legacy property
        prefsEditor.remove("autoSwitchToCarSportsMode");

        // remember last played folder for restarts
        if (this.lastPlayedEntry != null && this.lastPlayedEntry.file != null) {
            // The path of lastPlayedEntry is preferred, then the path read at startup, and
            // otherwise an empty string.
            prefsEditor.putString("lastPlayedFolder", this.lastPlayedEntry.file.getAbsolutePath());
        } else if (this.lastPlayedFolderPath != null) {
            prefsEditor.putString("lastPlayedFolder", this.lastPlayedFolderPath);
        } else {
            prefsEditor.putString("lastPlayedFolder", "");
        }

        // additional audio root folders
        int additionalAudioRootFolderCount = 0;
        // Null and empty paths are skipped without using an index, which keeps the numbering
        // dense. Roots [a, "", b] become audioRootFolder_0=a and audioRootFolder_1=b, each with
        // its shuffle mode or 0.
        for (String folder : this.audioRootFolders) {
            if (folder != null && folder.length() > 0) {
                prefsEditor.putString("audioRootFolder_" + additionalAudioRootFolderCount, folder);

                // for each root folder, add the current shuffle mode
                if (this.rootShuffleModes.containsKey(folder)) {
                    prefsEditor.putInt("audioRootFolderShuffleMode_" + additionalAudioRootFolderCount, this.rootShuffleModes.get(folder));
                } else {
                    prefsEditor.putInt("audioRootFolderShuffleMode_" + additionalAudioRootFolderCount, 0);
                }

                additionalAudioRootFolderCount++;
            }
        }

        // The favourites mode is stored as 0 or 1: any nonzero mode, for example 3, is written as
        // 1.
        if (this.rootShuffleModes.containsKey(BrowseEntry.FAVORITES_VIEW.getAbsolutePath())) {
            int favoritesShuffleMode = this.rootShuffleModes.get(BrowseEntry.FAVORITES_VIEW.getAbsolutePath());
            if (favoritesShuffleMode != 0) {
                favoritesShuffleMode = 1;
            }
            prefsEditor.putInt("favoritesShuffleMode", favoritesShuffleMode);
        }

        // removed root folders
        if (this.removedRootFolders != null) {
            int removedRootFolderCount = 0;
            for (Iterator<String> it = this.removedRootFolders.iterator(); it.hasNext(); ) {
                prefsEditor.putString("removedRootFolder_" + removedRootFolderCount, it.next());
                removedRootFolderCount++;
            }
        }

        // files/folders to be scanned in the background
        int filesToBeScannedCount = 0;
        for (File file : this.foldersToScan) {
            if (file != null && file.length() > 0) {
                prefsEditor.putString("foldersToBeScanned_" + filesToBeScannedCount, file.getAbsolutePath());
                filesToBeScannedCount++;
            }
        }

        // app version info for later upgrades
        if (appVersionCode == null || appVersionName == null) {
            // The version is looked up once per process and then cached in the static fields.
            loadPackageVersion(this.context);
        }
        if (appVersionCode != null && appVersionName != null) {
            prefsEditor.putInt("appVersionCode", appVersionCode);
            prefsEditor.putString("appVersionName", appVersionName);
        }

        // custom equalizer presets
        if (equalizerPresets != null) {
            // The first four presets of the list are written as eqCustomPreset1 to
            // eqCustomPreset4, one key per band, which is the layout loadPreferences reads back.
            for (int preset = 0; preset < 4; preset++) {
                EqualizerPreset eqp = equalizerPresets.get(preset);
                if (eqp != null) {
                    for (int band = 0; band < eqp.gains.length; band++) {
                        prefsEditor.putInt("eqCustomPreset" + (preset + 1) + "_" + band, eqp.gains[band]);
                    }
                }
            }
        }

        try {
            // A failed commit is ignored, and the fields keep their values in memory.
            prefsEditor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the static version cache from the package manager. On any failure both values stay as
     * they were, and callers then skip writing the version keys.
     */
    private static void loadPackageVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null) {
                    appVersionCode = pi.versionCode;
                    appVersionName = pi.versionName;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Exports the Shared Preferences of the default preference folder to the specified file.
     */
    public static boolean exportPreferences(final Context context, final File fileTarget) {
        // Dumps every Integer, Float, String and Boolean entry of the default SharedPreferences,
        // together with the app version, as pretty-printed JSON through Gson. Other value types,
        // such as string sets, are left out. The JSON is written to <name>_temp and renamed onto
        // the target in finally, and a MediaScannerConnection then asks the media store to index
        // the file.
        BufferedWriter bw = null;
        File tmp = new File(fileTarget.getParentFile(), fileTarget.getName() + "_temp");
        try {
            bw = new BufferedWriter(new FileWriter(tmp));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            if (appVersionCode == null || appVersionName == null) {
                loadPackageVersion(context);
            }

            Map<String, ?> prefs = preferences.getAll();
            PreferencesBackup file = new PreferencesBackup(appVersionCode, appVersionName);
            for (String key : prefs.keySet()) {
                Object value = prefs.get(key);

                if (value instanceof Integer) {
                    file.integers.put(key, (Integer) value);
                } else if (value instanceof Float) {
                    file.floats.put(key, (Float) value);
                } else if (value instanceof String) {
                    file.strings.put(key, (String) value);
                } else if (value instanceof Boolean) {
                    file.booleans.put(key, (Boolean) value);
                }
            }
            // The PreferencesBackup object keeps one map per value type, which importPreferences
            // reads back type by type.
            bw.write(new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(file));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
                // The rename runs in finally, after the writer is flushed and closed.
                tmp.renameTo(fileTarget);

                // The connection is created after the rename, so the scan sees the final file
                // name. The client disconnects when the scan of that exact path reports
                // completion.
                mediaScannerConnection = new MediaScannerConnection(context.getApplicationContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        try {
                            mediaScannerConnection.scanFile(fileTarget.getAbsolutePath(), null);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        try {
                            if (path.equals(fileTarget.getAbsolutePath())) {
                                mediaScannerConnection.disconnect();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                mediaScannerConnection.connect();
            } catch (Exception ex) {
                AppLog.errorException("MFP.AppState",
                        "Exception while exporting preferences to file: " + fileTarget.getAbsolutePath(), ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Imports the Shared Preferences of the default preference folder from the specified file.
     */
    public boolean importPreferences(final File fileSource) {
        // Reads the JSON written by exportPreferences and writes its typed maps into the default
        // SharedPreferences. preferencesImporting is set first, which stops savePreferences from
        // writing. The in-memory fields still hold the old values until loadPreferences runs
        // again.
        StringBuilder json = new StringBuilder();
        this.preferencesImporting = true;
        try {
            BufferedReader br = new BufferedReader(new FileReader(fileSource));
            String line;
            // Any line that contains a creationDate key is dropped before parsing, so that field
            // never reaches Gson.
            while ((line = br.readLine()) != null) {
                // ignore creation date
                if (!line.contains("\"creationDate\":")) {
                    json.append(line);
                    json.append('\n');
                }
            }
            br.close();
            // A malformed file makes Gson throw, and the catch below returns false and clears
            // preferencesImporting.
            PreferencesBackup file = new com.google.gson.Gson().fromJson(json.toString(), PreferencesBackup.class);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // wipe away existing root folders
            for (int i = 0; i < 500; i++) {
                // Existing numbered roots are removed up to the first missing index, so a backup
                // with fewer roots leaves no extra ones behind.
                if (!preferences.contains("audioRootFolder_" + i)) {
                    break;
                }
                prefsEditor.remove("audioRootFolder_" + i);
            }

            // Keys missing from the backup are left as they are, because the editor is not
            // cleared.
            for (String key : file.strings.keySet()) {
                prefsEditor.putString(key, file.strings.get(key));
            }
            for (String key : file.integers.keySet()) {
                prefsEditor.putInt(key, file.integers.get(key));
            }
            for (String key : file.booleans.keySet()) {
                prefsEditor.putBoolean(key, file.booleans.get(key));
            }
            for (String key : file.floats.keySet()) {
                prefsEditor.putFloat(key, file.floats.get(key));
            }

            prefsEditor.commit();
            return true;
        } catch (Exception ex) {
            AppLog.errorException("MFP.AppState", "Exception while importing preferences from file: " + fileSource.getAbsolutePath(), ex);
            this.preferencesImporting = false;

            return false;
        }
    }

    /**
     * Returns the file for a saved preference file with the specified name.
     */
    public static File getPreferencesFile(final String filename) {
        // "backup" becomes backup.json, and "backup.json" stays unchanged. The file always lies
        // directly in the external storage directory.
        String fname = !filename.endsWith(".json") ? filename + ".json" : filename;
        return new File(Environment.getExternalStorageDirectory(), fname);
    }

    /**
     * Matches by exact name. It returns null when nothing matches or when no preset list has been
     * built.
     */
    public EqualizerPreset findEqualizerPreset(String presetName) {
        if (this.equalizerPresets == null) {
            return null;
        }
        for (EqualizerPreset eq : this.equalizerPresets) {
            if (eq.name.equals(presetName)) {
                return eq;
            }
        }
        return null;
    }

    /**
     * Opens an equalizer on the session of a throwaway MediaPlayer to learn the band count, the
     * level range and the center frequencies, then releases the equalizer. Any exception marks the
     * equalizer unsupported for the whole process.
     */
    private void initEqualizer() {
        if (!equalizerSupported) {
            return;
        }

        try {
            MediaPlayer dummyPlayer = new MediaPlayer();
            // The probe only reads capabilities, so priority 0 and a new player session are
            // enough.
            EqualizerWrapper equalizer = new EqualizerWrapper(0, EffectSessionHelper.getAudioSessionId(dummyPlayer, null));

            equalizerBandCount = equalizer.getNumberOfBands();
            equalizerCenterFrequencies = new int[equalizerBandCount];
            equalizerMinLevel = equalizer.getBandLevelRange()[0];
            equalizerMaxLevel = equalizer.getBandLevelRange()[1];

            for (short band = 0; band < equalizerBandCount; band++) {
                int value = equalizer.getCenterFreq(band);
                // The platform reports milliHertz, so 60000 becomes 60 Hz.
                equalizerCenterFrequencies[band] = value / 1000;
            }

            equalizerDefaultLevels = new short[equalizerBandCount];
            // The midpoint of the range: -1500..1500 gives 0, and -1200..1800 gives 300.
            short defaultValue = (short) ((equalizerMaxLevel + equalizerMinLevel) / 2);
            for (short band = 0; band < equalizerBandCount; band++) {
                equalizerDefaultLevels[band] = defaultValue;
            }

            equalizer.release();
        } catch (Exception e) {
            equalizerSupported = false;
        }
    }

    /**
     * Writes into the active preset's gain array in place, so savePreferences later stores the new
     * gain. A bandId at or beyond the array length is ignored, as is any call while no preset is
     * active.
     */
    public void setEqualizerBandLevel(int bandId, short equalizerBandLevel) {
        if (this.activeEqualizerPreset != null && this.activeEqualizerPreset.gains != null &&
                bandId < this.activeEqualizerPreset.gains.length) {
            this.activeEqualizerPreset.gains[bandId] = equalizerBandLevel;
        }
    }

    /**
     * Splits each seekButtonN string at ';'. Only three-part values change the fields: a first
     * part of "-" means backward and anything else forward, and a last part of "p" clears the
     * seconds flag while anything else sets it. A non-numeric middle part keeps the old value.
     * Example: +;10;s gives forward, 10 and seconds.
     */
    private void parseSeekButtons() {
        // seekButton1=-;5;p
        String[] button1 = seekButton1.split(";");
        if (button1.length == 3) {
            seekButton1Forward = !button1[0].equals("-") ? true : false;
            seekButton1Seconds = !button1[2].equals("p") ? true : false;
            try {
                seekButton1Value = Integer.parseInt(button1[1]);
            } catch (NumberFormatException ex) {
            }
        }

        String[] button2 = seekButton2.split(";");
        if (button2.length == 3) {
            seekButton2Forward = !button2[0].equals("-") ? true : false;
            seekButton2Seconds = !button2[2].equals("p") ? true : false;
            try {
                seekButton2Value = Integer.parseInt(button2[1]);
            } catch (NumberFormatException ex) {
            }
        }

        String[] button3 = seekButton3.split(";");
        if (button3.length == 3) {
            seekButton3Forward = !button3[0].equals("-") ? true : false;
            seekButton3Seconds = !button3[2].equals("p") ? true : false;
            try {
                seekButton3Value = Integer.parseInt(button3[1]);
            } catch (NumberFormatException ex) {
            }
        }

        String[] button4 = seekButton4.split(";");
        if (button4.length == 3) {
            seekButton4Forward = !button4[0].equals("-") ? true : false;
            seekButton4Seconds = !button4[2].equals("p") ? true : false;
            try {
                seekButton4Value = Integer.parseInt(button4[1]);
            } catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * Resolves the entry shown above entry when navigating up. With offset 0 and an ordinary
     * entry, the view mode decides: flat view goes to the grouped root, the playlists entry or all
     * folders, and explorer view goes to the grouped root or the start folder for favourites and
     * playlists. Otherwise entry.getItem supplies a file, which is looked up in the virtual
     * entries, then in the cache, and then on disk.
     */
    public BrowseEntry getParentEntry(BrowseEntry entry, int offset) {
        // Tracks (viewMode 2) have no parent here, and nothing resolves before listEntry is set.
        if (entriesByFile == null || entry == null || entry.viewMode == 2 || this.listEntry == null) {
            return null;
        }

        // the parent of the special entries
        if (offset == 0 && this.listEntry.viewMode != 2 && !entry.locked && !entry.sortable) {
            // Flat view: when grouped, non-root entries go to their navigation parent or to the
            // grouped root; when not grouped, a visible list goes to the playlists entry and
            // everything else goes to all folders.
            if (viewMode == 0) {
                if (groupedByAudioFolders) {
                    if (!this.listEntry.forceRoot && !this.listEntry.isPlaylist) {
                        BrowseEntry parent = getEntryForNavigation(entry, false);
                        return parent == null ? rootVirtualEntry : parent;
                    }
                    return rootVirtualEntry;
                }
                if (this.listEntry.visible && instance.playlistsEntry != null) {
                    return instance.playlistsEntry;
                }
                return this.allFolderEntry;
            }
            if (entry.forceRoot || this.listEntry.isPlaylist) {
                if (groupedByAudioFolders) {
                    return rootVirtualEntry;
                }
                // Explorer view without grouping sends favourites and playlists back to the start
                // folder, or to external storage when none is set.
                File start = this.startFolder;
                return getFolderEntry(start == null ? Environment.getExternalStorageDirectory() : start);
            }
            if (groupedByAudioFolders &&
                    (this.listEntry.enabled || this.listEntry.forceRoot || this.listEntry.isPlaylist)) {
                return rootVirtualEntry;
            }
        }

        // getItem supplies the file for the requested offset; null ends the lookup.
        File parent = entry.getItem(offset, viewMode, this);
        if (parent == null) {
            return null;
        }

        BrowseEntry result;
        // Only flat grouped views check the virtual root entries first, and only for entries that
        // are not roots themselves.
        if (groupedByAudioFolders && viewMode == 0 && !entry.enabled) {
            result = this.virtualFolderEntries.get(parent);
        } else {
            result = null;
        }
        if (result == null) {
            result = entriesByFile.get(parent);
        }
        // Only real directories are loaded from disk; unknown plain files give null.
        if (result == null && parent.isDirectory()) {
            result = getFolderEntry(parent);
        }
        if (result == null) {
            return null;
        }

        // ensure that the folder is loaded
        switch (result.viewMode) {
            case 0:
            case 1:
                // Folder entries that are cached but not loaded are loaded now, so the caller gets
                // contents whenever loading succeeds. Playlists and other modes are returned as
                // found.
                if (!result.loaded) {
                    result = getFolderEntry(result.file);
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns the parent folder entry of entry's file, loading it when necessary.
     */
    public BrowseEntry getParentEntry(BrowseEntry entry) {
        if (entry != null && entry.file != null) {
            return getParentFolderEntry(entry.file);
        }
        return null;
    }

    /**
     * Returns the list the track is played from: favourites when in favourites mode and the track
     * is a favourite, the current playlist when it contains the track, and otherwise the track's
     * parent folder.
     */
    public BrowseEntry getSiblingEntry(BrowseEntry entry) {
        if (entry == null || entry.file == null) {
            return null;
        }

        if (favoritesMode && this.favoritesEntry != null && isFavoriteEntry(entry)) {
            return this.favoritesEntry;
        }

        if (this.playlistMode && this.playlistEntry != null && containsEntryFile(entry, playlistEntry)) {
            return this.playlistEntry;
        }

        return getParentFolderEntry(entry.file);
    }

    public BrowseEntry getParentFolderEntry(File file) {
        if (file == null) {
            return null;
        }
        // A filesystem root has no parent folder.
        if (file.getParentFile() == null) {
            return null;
        }
        return getOrLoadFolderEntry(file.getParentFile(), false);
    }

    public BrowseEntry getFolderEntry(File file) {
        return getOrLoadFolderEntry(file, false);
    }

    /**
     * Returns a loaded folder entry for file, taken from the cache unless forceLoad is set. A
     * missing or non-directory file is replaced: FAVORITES_VIEW and PLAYLISTS_VIEW return their
     * virtual entries, and anything else falls back to folderToBeShownAfterStartup, then
     * storagePath, then /.
     */
    public BrowseEntry getOrLoadFolderEntry(File file, boolean forceLoad) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            if (file != null && file.equals(BrowseEntry.FAVORITES_VIEW)) {
                return this.favoritesEntry;
            }
            if (file != null && file.equals(BrowseEntry.PLAYLISTS_VIEW)) {
                return this.playlistsEntry;
            }
            if (folderToBeShownAfterStartup != null && folderToBeShownAfterStartup.length() > 0) {
                file = new File(folderToBeShownAfterStartup);
                if (!file.exists() || !file.isDirectory()) {
                    file = new File(this.storagePath);
                }
            } else {
                file = new File(this.storagePath);
            }
            if (file == null || !file.exists() || !file.isDirectory()) {
                file = new File("/");
            }
        }

        BrowseEntry cached;
        if (forceLoad) {
            cached = null;
        } else {
            cached = this.entriesByFile.get(file);
        }
        // A cached entry that is not loaded yet is loaded again and replaces the cached object.
        if (cached != null && cached.loaded) {
            return cached;
        }

        // FolderScanner reads the folder. A null result is returned without touching the cache.
        BrowseEntry result = this.folderScanner.loadFolderEntry(file, forceLoad);
        if (result == null) {
            return null;
        }
        if (result.viewMode != 2) {
            result.updateSummary();
        }

        this.entriesByFile.put(file, result);

        // When the loaded folder is the current track's file or one of its ancestors,
        // setCurrentEntry reapplies the expanded and hidden marks to the fresh objects.
        if (this.currentEntry != null && isFileInsideFolder(file, this.currentEntry.file)) {
            setCurrentEntry(this.currentEntry);
        }

        return result;
    }

    /**
     * Always reloads folder entries from disk. Tracks return null, and the activity is not used.
     */
    public BrowseEntry getEntryForActivity(BrowseEntry entry, Activity activity) {
        if (entry != null && entry.viewMode != 2) {
            return getOrLoadFolderEntry(entry.file, true);
        }
        return null;
    }

    /**
     * Canonicalizes both paths and walks up from parent to the filesystem root. It returns true
     * when file equals parent or one of its ancestors: file /a with parent /a/b/c.mp3 gives true,
     * the reverse gives false. Any exception gives false.
     */
    public boolean isFileInsideFolder(File file, File parent) {
        try {
            File item = new File(file.getCanonicalPath());
            File folder;
            for (String path = parent.getCanonicalPath(); path != null; path = folder.getParent()) {
                folder = new File(path);
                if (item.equals(folder)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Makes newEntry the current track and recomputes the hidden and expanded marks on the folder
     * entries around it. The marks of the previous chain are cleared first, then the new chain is
     * marked. Chains follow parentFile for at most 50 levels and stop at /.
     */
    public void setCurrentEntry(BrowseEntry newEntry) {
        if (newEntry == null || this.entriesByFile == null) {
            return;
        }

        // reset the marks of the previous folder hierarchy
        if (this.currentEntry != null) {
            // Walks up the previous track's parents through the cache, clearing both marks on each
            // level.
            BrowseEntry lastFolder = this.currentEntry;
            for (int count = 0; count < 50; count++) {
                lastFolder.expanded = false;
                lastFolder.hidden = false;
                lastFolder = this.entriesByFile.get(lastFolder.parentFile);
                if (lastFolder != null && lastFolder.file.getAbsolutePath().equals("/")) {
                    lastFolder = null;
                }
                if (lastFolder == null) {
                    break;
                }
            }
        }

        // Every grouped root entry is unmarked before the new state is applied.
        if (this.rootVirtualEntry != null && this.rootVirtualEntry.playlists != null &&
                this.rootVirtualEntry.playlists.size() > 0) {
            for (File child : this.rootVirtualEntry.playlists) {
                BrowseEntry childEntry = this.virtualFolderEntries.get(child);
                if (childEntry != null && childEntry.file != null) {
                    childEntry.expanded = false;
                    childEntry.hidden = false;
                }
            }
        }

        this.currentEntry = newEntry;
        // For /m/Rock/a.mp3 this gives /m/Rock/.
        this.currentRootPath = newEntry.file.getParent();
        if (!this.currentRootPath.endsWith("/")) {
            this.currentRootPath += "/";
        }

        // mark the folder hierarchy of the new folder as being currently opened
        if (this.currentEntry != null) {
            BrowseEntry tmpFile = this.currentEntry;

            this.currentEntry.hidden = true;
            this.currentEntry.expanded = true;
            // The favourites and playlists entries are marked exactly when their mode is active.
            if (favoritesEntry != null) {
                favoritesEntry.hidden = favoritesMode;
                favoritesEntry.expanded = favoritesMode;
            }
            if (playlistsEntry != null) {
                playlistsEntry.hidden = playlistMode;
                playlistsEntry.expanded = playlistMode;
            }
            // Individual playlists are unmarked, and the active one is re-marked below in playlist
            // mode.
            if (this.playlistFiles != null) {
                for (File entry : playlistFiles) {
                    BrowseEntry e = findEntry(entry, false);
                    if (e != null) {
                        e.hidden = false;
                        e.expanded = false;
                    }
                }
            }
            // In folder playback the parent is hidden, and every level up to the root is expanded.
            if (!favoritesMode && !playlistMode) {
                BrowseEntry parent = this.entriesByFile.get(tmpFile.parentFile);
                if (parent != null) {
                    parent.hidden = true;
                }

                for (int count = 0; count < 50; count++) {
                    tmpFile.expanded = true;
                    // Grouped views also hide each level of the chain.
                    if (groupedByAudioFolders) {
                        tmpFile.hidden = true;
                    }
                    // Entries without parentFile fall back to the parent of their file.
                    if (tmpFile.parentFile == null) {
                        tmpFile = this.entriesByFile.get(tmpFile.file.getParentFile());
                    } else {
                        tmpFile = this.entriesByFile.get(tmpFile.parentFile);
                    }
                    // The walk ends at / or at a top-level folder.
                    if (tmpFile != null && (tmpFile.file.getAbsolutePath().equals("/") || tmpFile.file.getParentFile() == null)) {
                        tmpFile = null;
                    }
                    if (tmpFile == null) {
                        break;
                    }
                }
            } else if (playlistMode && playlistEntry != null) {
                playlistEntry.expanded = true;
                playlistEntry.hidden = true;
            }

            // virtual folders
            if (!favoritesMode && !playlistMode && this.rootVirtualEntry != null && this.rootVirtualEntry.playlists != null &&
                    this.rootVirtualEntry.playlists.size() > 0 &&
                    newEntry.file != null && newEntry.file.getParentFile() != null &&
                    newEntry.file.getParentFile().getParentFile() != null && currentAudioRoot != null) {
                // Among the grouped root entries, only the one equal to currentAudioRoot is
                // hidden. This applies only when the track lies at least two levels deep and a
                // current root is set.
                for (File child : this.rootVirtualEntry.playlists) {
                    BrowseEntry childEntry = this.virtualFolderEntries.get(child);
                    if (childEntry != null && childEntry.file != null) {
                        if (childEntry.file.equals(currentAudioRoot)) {
                            childEntry.hidden = true;
                            continue;
                        }
                        childEntry.hidden = false;
                    }
                }
            }
        }
    }

    /**
     * Returns the entry to show when leaving entry. Playlists go to the playlists entry, and
     * favourites or playlist containers go to the grouped root or to all folders. In grouped
     * views, root-level entries go to the grouped root and others resolve through
     * currentAudioRoot.
     */
    public BrowseEntry getEntryForNavigation(BrowseEntry entry, boolean generateEntry) {
        if (entry == null || entry.file == null) {
            return entry;
        }

        if (!entry.forceRoot && !entry.isPlaylist) {
            if (entry.viewMode == 3) {
                return this.playlistsEntry;
            }
        } else {
            if (viewMode == 0) {
                if (groupedByAudioFolders) {
                    return rootVirtualEntry;
                }
                return this.allFolderEntry;
            }
            if (groupedByAudioFolders) {
                return rootVirtualEntry;
            }
        }
        // A top-level entry stays where it is.
        if (entry.file.getParentFile() == null) {
            return entry;
        }

        // This default is replaced by currentAudioRoot, or by parentFile, in grouped views.
        File fileLoad = entry.file.getParentFile();

        // parent is root virtual entry
        if (groupByAudioFolders && rootVirtualEntry != null && entry.viewMode != 2 && groupedByAudioFolders &&
                (viewMode == 0 || entry.enabled)) {
            if (entry.parentFile != null && currentAudioRoot != null &&
                    (entry.enabled || entry.parentFile.equals(BrowseEntry.GROUPED_VIEW))) {
                return rootVirtualEntry;
            }
            if (currentAudioRoot != null) {
                fileLoad = currentAudioRoot;
            } else {
                fileLoad = entry.parentFile;
            }
        } else if (viewMode == 0 && entry.viewMode != 2) {
            return allFolderEntry;
        }

        BrowseEntry result = null;
        if (groupedByAudioFolders && viewMode == 0) {
            result = virtualFolderEntries.get(fileLoad);
        }
        if (result == null) {
            result = entriesByFile.get(fileLoad);
        }
        // && binds tighter than ||: the parent is loaded when there is no result and generateEntry
        // is set, or when the cached result is not loaded. The load always targets the real parent
        // folder of entry.file.
        return result == null && generateEntry || result != null && !result.loaded
                ? getFolderEntry(entry.file.getParentFile()) : result;
    }

    /**
     * Adds entry to the details queue once and restarts the worker if it has ended after its idle
     * time. contains() walks the whole queue, so duplicates are avoided at linear cost.
     */
    public void queueDetailsScan(BrowseEntry entry) {
        if (entry == null) {
            return;
        }

        // restart the scan thread if it has finished
        if (!detailsThread.isAlive()) {
            // A Thread object cannot be started twice, so a finished worker is replaced by a new
            // one with the same priority.
            detailsThread = new DetailsScanThread();
            detailsThread.setPriority(2);
            detailsThread.start();
        }

        if (!this.detailsQueue.contains(entry)) {
            this.detailsQueue.add(entry);
        }
    }

    public BrowseEntry findEntry(File file, boolean forVirtual) {
        return findEntry(file, forVirtual, false);
    }

    /**
     * Virtual root entries win when forVirtual is set and grouping applies; otherwise the cache
     * decides. With asTrack, an existing file that is not cached yet gets a new track entry (mode
     * 2), which is stored so later lookups return the same object.
     */
    public BrowseEntry findEntry(File file, boolean forVirtual, boolean asTrack) {
        if (forVirtual && groupedByAudioFolders && virtualFolderEntries != null &&
                virtualFolderEntries.containsKey(file)) {
            return virtualFolderEntries.get(file);
        }

        if (file == null) {
            return null;
        }
        if (entriesByFile.containsKey(file)) {
            return entriesByFile.get(file);
        }
        if (asTrack && file.exists() && file.isFile()) {
            BrowseEntry entry = new BrowseEntry(file, 2, file.getParentFile(), false);
            entriesByFile.put(file, entry);
            return entry;
        }
        return null;
    }

    /**
     * Caches browseEntry under file. An already cached track is kept, so the first track object
     * stays shared by every list. Folder entries get their summary refreshed, and track entries
     * get the favourite mark when their file is in favoriteFiles.
     */
    public void putEntry(File file, BrowseEntry browseEntry, boolean addToAudioFiles) {
        if (browseEntry == null || file == null) {
            return;
        }

        // The early return also skips adding the track to audioFiles again.
        if (browseEntry.viewMode == 2 && entriesByFile.containsKey(file)) {
            return;
        }
        if (browseEntry.viewMode != 2) {
            browseEntry.updateSummary();
        } else if (this.favoriteFiles.contains(file)) {
            browseEntry.favorite = true;
        }

        this.entriesByFile.put(file, browseEntry);

        if (addToAudioFiles && browseEntry.viewMode == 2) {
            try {
                this.audioFiles.add(file);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Removes the specified entry from the specified playlist.
     */
    public void removeFromPlaylist(BrowseEntry toBeRemoved, BrowseEntry parent) {
        // Only tracks are removed. A favourite is taken out of the favourites playlist, whose file
        // is saved right away; then the track leaves parent's list and the cache, so a later
        // lookup builds a fresh entry.
        if (toBeRemoved == null || parent == null || toBeRemoved.viewMode != 2 || parent.audioFiles == null) {
            return;
        }

        // in case of the favorites folder, store immediately
        if (isFavoriteEntry(toBeRemoved)) {
            removeFromFavorites(this.favoritesEntry, toBeRemoved);
            PlaylistFiles.savePlaylist(this.favoritesEntry, getPlaylistsDirectory(true));
        }

        parent.audioFiles.remove(toBeRemoved.file);
        this.entriesByFile.remove(toBeRemoved.file);
    }

    /**
     * Removes the specified entry from the specified parent folder entry.
     */
    public void removeEntryFromParent(BrowseEntry toBeRemoved, BrowseEntry parent) {
        // Only folders and playlists are removed, from both child lists of parent, and they are
        // evicted from the cache.
        if (toBeRemoved == null || parent == null || toBeRemoved.viewMode == 2) {
            return;
        }
        if (parent.playlists != null) {
            parent.playlists.remove(toBeRemoved.file);
        }
        if (parent.folders != null) {
            parent.folders.remove(toBeRemoved.file);
        }
        this.entriesByFile.remove(toBeRemoved.file);
    }

    /**
     * Records when the visible folder was opened.
     */
    public void onFolderOpened(BrowseEntry folder) {
        // Stores the opening time in selectedFolderTime; a null folder leaves it unchanged.
        if (folder != null) {
            this.selectedFolderTime = System.currentTimeMillis();
        }
    }

    /**
     * Called before an item of a list moves. Reordering the playing list makes the prepared next
     * track stale.
     */
    public void onListItemMoving(BrowseEntry list, int from) {
        // Only a reordering of the list the current track plays from clears nextTrackPrepared.
        if (list != null && list == getSiblingEntry(currentEntry)) {
            this.nextTrackPrepared = false;
        }
    }

    public boolean containsEntry(File file) {
        return this.entriesByFile.containsKey(file);
    }

    /**
     * Registers the entry cached under file also under file2, so both keys refer to the same
     * object. Nothing happens when file has no entry.
     */
    public void aliasEntry(File file, File file2) {
        if (this.entriesByFile == null || file == null || file2 == null) {
            return;
        }
        BrowseEntry e = this.entriesByFile.get(file);
        if (e == null) {
            return;
        }
        this.entriesByFile.put(file2, e);
    }

    /**
     * Returns the folder following the folder of the current track.
     */
    public BrowseEntry getNextFolderEntry() {
        // Finds the folder after the current track's folder. Favourites stay in favourites, a
        // playlist steps to the next playlist and wraps to the first, and a folder steps through
        // the root's listing and wraps from last to first. It returns null when the track's folder
        // is not in that listing.
        if (currentEntry == null) {
            return null;
        }
        if (favoritesMode) {
            return favoritesEntry;
        }
        if (playlistMode && playlistEntry != null && playlistsEntry != null) {
            int index = playlistsEntry.playlists.indexOf(playlistEntry.file);
            // With playlists [A, B, C], playing B returns C, playing C wraps to A, and a single
            // playlist returns itself. A missing next entry keeps the current playlist.
            if (playlistsEntry.playlists.size() <= 1 || index != playlistsEntry.playlists.size() - 1) {
                if (index >= 0) {
                    int size = playlistsEntry.playlists.size();
                    int nextIndex = index + 1;
                    if (size > nextIndex) {
                        BrowseEntry next = findEntry(playlistsEntry.playlists.get(nextIndex), false);
                        if (next != null) {
                            return next;
                        }
                        return playlistEntry;
                    }
                }
                return playlistEntry;
            }
            // wrap around to the first playlist
            BrowseEntry first = findEntry(playlistsEntry.playlists.get(0), false);
            if (first != null) {
                return first;
            }
        }

        File parentFile = currentEntry.file.getParentFile();
        if (parentFile == null) {
            return null;
        }
        // Without a current root, explorer view lists from / and flat view from the storage
        // directory.
        File root = currentAudioRoot;
        if (root == null) {
            if (viewMode == 1) {
                root = new File("/");
            } else {
                root = new File(storageDirectory.getAbsolutePath());
            }
        }
        List<File> list;
        // Flat view uses the folder list of the grouped root entry, or of all folders when that
        // root has no virtual entry.
        if (viewMode == 0) {
            if (groupedByAudioFolders && virtualFolderEntries.containsKey(root)) {
                list = virtualFolderEntries.get(root).playlists;
            } else {
                list = allFolderEntry.playlists;
            }
        } else {
            // Explorer view loads the listing synchronously when none is pending for this root.
            if (pendingFolderListings == null || !pendingFolderListings.containsKey(root)) {
                folderScanner.loadFolderListing(root);
            }
            if (pendingFolderListings == null) {
                return null;
            }
            list = pendingFolderListings.get(root);
        }
        if (list == null) {
            return null;
        }
        int index = list.indexOf(parentFile);
        // wait for a running folder listing
        if (index == -1 && folderLoadThread != null && folderLoadThread.loading) {
            // Waits up to 24 × 250 ms = 6 s for a background listing, reading the list again after
            // each pause.
            for (int i = 0; i < 24; i++) {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                }
                list = pendingFolderListings.get(root);
                index = list.indexOf(parentFile);
                if (index != -1) {
                    break;
                }
            }
        }
        if (index < 0) {
            return null;
        }
        // With 5 folders and the current one at index 4, nextIndex 5 wraps to 0.
        int nextIndex = index + 1;
        return getFolderEntry(list.get(nextIndex >= list.size() ? 0 : nextIndex));
    }

    /**
     * Starts a background listing of parent (default /) in explorer view only. The empty list is
     * stored first, so a second call for the same folder returns at once while the thread fills
     * that list.
     */
    public void startFolderLoad(File parent) {
        if (this.viewMode == 0) {
            return;
        }

        if (parent == null) {
            parent = new File("/");
        }

        if (this.pendingFolderListings.containsKey(parent)) {
            return;
        }

        ArrayList<File> listing = new ArrayList<>();
        this.pendingFolderListings.put(parent, listing);

        this.folderLoadThread = new FolderLoadThread(parent);
        this.folderLoadThread.setPriority(Thread.MIN_PRIORITY);
        this.folderLoadThread.start();
    }

    /**
     * Returns the next folder entry according to the current shuffle mode.
     */
    public BrowseEntry getNextShuffleEntry() {
        // Picks the next entry under the current shuffle mode. Mode 0 returns null. Mode 1, and
        // mode 3 while playing favourites or a playlist, step to the next track of the sibling
        // list. Modes 2, 3 and 4 take the next file from a shuffled list, and any other mode keeps
        // the current entry.
        int mode = getShuffleMode();
        if (mode == 0) {
            return null;
        }
        // The branch skips to the sibling-track step at the bottom for mode 1 and for mode 3 in
        // favourites or playlist mode.
        if (getShuffleMode() != 1 && (!favoritesMode || mode != 3) && (!playlistMode || mode != 3)) {
            if (mode != 2 && mode != 3 && mode != 4) {
                return currentEntry;
            }
            List<File> list;
            if (mode == 2) {
                // Mode 2 shuffles the whole track pool through the / key.
                list = getShuffledFolderList(new File("/"), false);
            } else if (mode == 3) {
                // Modes 3 and 4 require a listing of their folder in folderListings, otherwise
                // they return null.
                if (currentAudioRoot == null || folderListings == null || !folderListings.containsKey(currentAudioRoot)) {
                    return null;
                }
                list = getShuffledFolderList(currentAudioRoot, false);
            } else if (mode == 4) {
                if (anchorEntry == null || folderListings == null || anchorEntry.file == null ||
                        !folderListings.containsKey(anchorEntry.file)) {
                    return null;
                }
                list = getShuffledFolderList(anchorEntry.file, false);
            } else {
                list = null;
            }
            if (list != null && list.size() >= 1) {
                // After the last item the list is reshuffled and restarts at index 0.
                if (shuffleIndex >= list.size()) {
                    // After the last item the list is reshuffled. Example: a list of 3 with
                    // shuffleIndex 3 is reshuffled, the index is reset to 0, item 0 is picked and
                    // shuffleIndex becomes 1.
                    try {
                        list = getShuffledFolderList(mode == 2 ? new File("/") : mode == 3 ? currentAudioRoot : anchorEntry.file, true);
                    } catch (Exception e) {
                    }
                    shuffleIndex = 0;
                }
                if (list == null) {
                    return currentEntry;
                }
                // shuffleIndex advances even when the pick below falls back to the current entry.
                File file = list.get(shuffleIndex++);
                if (file == null) {
                    return currentEntry;
                }
                // The pick is recorded as recent, so the next reshuffle pushes it out of the fresh
                // order.
                addRecentFolder(file);
                BrowseEntry known = entriesByFile.get(file);
                // An uncached file makes its parent folder load, which caches it. If the file is
                // still not cached, the current entry is kept.
                if ((known == null && getFolderEntry(file.getParentFile()) != null ? entriesByFile.get(file) : known) == null) {
                    return currentEntry;
                }
                BrowseEntry next = entriesByFile.get(file);
                if (next == null) {
                    return currentEntry;
                }
                return next;
            }
            return null;
        }
        // Asks the list the track plays from for the file after currentEntry and returns its
        // cached entry.
        if (currentEntry != null && currentEntry.parentFile != null) {
            BrowseEntry folder = getSiblingEntry(currentEntry);
            if (folder == null) {
                return null;
            }
            File file = folder.nextTrack(currentEntry, this);
            return entriesByFile.get(file);
        }
        return null;
    }

    /**
     * Rebuilds the grouped root's child lists from audioRootFolders, or with addOnly extends them,
     * and returns the root files that were added. detectRoots runs the disk detection: with
     * addOnly the found paths are merged into the roots, otherwise they replace them.
     */
    public List<File> loadRootFolders(boolean detectRoots, boolean addOnly) {
        List<File> added = new ArrayList<>();
        if (rootVirtualEntry == null) {
            return added;
        }
        ArrayList<String> found = new ArrayList<>();
        if (detectRoots) {
            found = folderScanner.findAudioRootFolders();
        }
        if (audioRootFolders == null) {
            audioRootFolders = new ArrayList<>();
        }
        if (found == null) {
            found = new ArrayList<>();
        }
        if (!addOnly) {
            // Clearing and refilling run under the lock that DetailsScanThread holds while copying
            // entry.folders. folderScanner puts the favourites and playlists items back first.
            synchronized (this) {
                rootVirtualEntry.playlists.clear();
                rootVirtualEntry.folders.clear();
                folderScanner.addFavorites(rootVirtualEntry);
                folderScanner.addPlaylists(rootVirtualEntry);
            }
        }
        // With no detected and no configured roots, the device storage roots are collected as
        // candidates.
        if (found.size() == 0 && audioRootFolders.size() == 0 && !addOnly) {
            for (File file : getStorageRoots(context)) {
                found.add(file.getAbsolutePath());
            }
        }
        // Only a detection run changes audioRootFolders.
        if (detectRoots) {
            if (addOnly) {
                for (String path : found) {
                    if (!audioRootFolders.contains(path)) {
                        audioRootFolders.add(path);
                    }
                }
            } else {
                audioRootFolders = new ArrayList<>();
                audioRootFolders.addAll(found);
            }
        }
        for (String path : audioRootFolders) {
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // With addOnly, roots already present are skipped. Missing or non-directory paths are
            // skipped in both cases but stay in audioRootFolders.
            if (file.exists() && file.isDirectory() && (!addOnly || !rootVirtualEntry.playlists.contains(file))) {
                BrowseEntry rootEntry = new BrowseEntry(file, 0, null, false);
                rootEntry.enabled = true;
                entriesByFile.put(file, rootEntry);
                rootVirtualEntry.playlists.add(file);
                synchronized (this) {
                    rootVirtualEntry.folders.add(file);
                }
                added.add(file);
            }
        }
        return added;
    }

    /**
     * Remembers the playback position of the current track in its folder or playlist entry.
     */
    public BrowseEntry rememberPlaybackPosition(Integer position) {
        // A null position, or no current track, returns null. In folder mode so does a current
        // track whose parent folder entry is not cached.
        if (position != null && currentEntry != null && currentEntry.file != null) {
            BrowseEntry target;
            // Whichever list receives the resume point also gets its favourite flag set.
            if (favoritesMode && this.favoritesEntry != null) {
                this.favoritesEntry.resumeFile = currentEntry.file;
                this.favoritesEntry.favorite = true;
                this.favoritesEntry.resumePosition = position;
                target = this.favoritesEntry;
            } else if (playlistMode && playlistEntry != null) {
                playlistEntry.resumeFile = currentEntry.file;
                playlistEntry.favorite = true;
                playlistEntry.resumePosition = position;
                target = playlistEntry;
            } else {
                target = entriesByFile.get(currentEntry.parentFile);
                if (target != null) {
                    target.resumeFile = currentEntry.file;
                    target.favorite = true;
                    target.resumePosition = position;
                }
            }
            return target;
        }
        return null;
    }

    /**
     * loadPreferences calls this after reading the three inputs. Code that changes one of them
     * needs to call it again for navigation to follow.
     */
    public void updateRootFolderFlag() {
        groupedByAudioFolders = useCustomAudioFolders && groupByAudioFolders && audioRootFolders.size() > 0;
    }

    /**
     * Determines the audio root folder that contains the specified entry.
     */
    public void updateCurrentAudioRoot(BrowseEntry entry) {
        // Finds the configured root that prefixes the entry's path; the longest match wins. With
        // roots /s/a and /s/a/Music, /s/a/Music/x.mp3 gets /s/a/Music. In favourites mode the
        // favourites root is taken and the method returns early.
        currentAudioRoot = null;
        if (audioRootFolders != null && audioRootFolders.size() != 0 && entry != null && entry.file != null) {
            if (favoritesMode) {
                currentAudioRoot = favoritesEntry.file;
                rootFolder = currentAudioRoot;
                return;
            }
            // In playlist mode the playlists root is the starting value, and a matching configured
            // root below replaces it.
            if (playlistMode) {
                currentAudioRoot = playlistsEntry.file;
            }
            String absolutePath = entry.file.getAbsolutePath();
            int longest = 0;
            for (String root : audioRootFolders) {
                if (absolutePath.startsWith(root) && root.length() > longest) {
                    longest = root.length();
                    currentAudioRoot = new File(root);
                }
            }
        }
        // rootFolder falls back to / when no root applies.
        rootFolder = currentAudioRoot != null ? currentAudioRoot : new File("/");
    }

    /**
     * Takes root as the current audio root when none is set yet and it is a configured root.
     */
    public void updateRootFolder(File root) {
        // Never replaces a root that is already set, and ignores paths that are not configured
        // roots.
        if (currentAudioRoot == null && root != null && audioRootFolders != null &&
                audioRootFolders.contains(root.getAbsolutePath())) {
            currentAudioRoot = root;
        }
    }

    /**
     * Makes the folder that playback moved to the visible list.
     */
    public void selectFolder(BrowseEntry folder) {
        // Null leaves the visible list unchanged.
        if (folder != null) {
            this.listEntry = folder;
        }
    }

    /**
     * The speed/pitch player is needed for advanced effects and for the 432 Hz mode.
     */
    public boolean useAltPlayer() {
        return isAdvancedEffectsEnabled() || is432HzEnabled();
    }

    /**
     * The 432 Hz mode lowers the pitch, so pitch correction is off while it is on.
     */
    public boolean isPitchCorrectionEnabled() {
        return !is432HzEnabled();
    }

    /**
     * 432 / 440 ≈ 0.9818, the factor that lowers the pitch in 432 Hz mode.
     */
    public float getPlaybackPitch() {
        return is432HzEnabled() ? 432f / 440f : 1.0f;
    }

    /**
     * Empties both the folder listings and the track pool that shuffle mode 2 draws from.
     */
    public void clearFolderListings() {
        folderListings.clear();
        audioFiles.clear();
    }

    /**
     * Replaces any earlier listing of folder. Null arguments are ignored.
     */
    public void putFolderListing(File folder, List<File> listing) {
        if (folder != null && listing != null) {
            if (folderListings == null) {
                folderListings = new HashMap<>();
            }
            folderListings.put(folder, listing);
        }
    }

    /**
     * Each call starts a thread; PreloadThread itself returns when another preload is marked
     * running.
     */
    public void startPreload() {
        Thread thread = new PreloadThread();
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Stores a shuffle mode. Leaving mode 4 resets the global mode to 0 first. In the favourites
     * root the mode is kept per favourites, and with per-root saving it goes to the current root,
     * or to the global setting when no root is current. Mode 4 and every other case go to the
     * global setting, and the result is always persisted.
     */
    public void setShuffleMode(int shuffleSetting) {
        if (this.shuffleSetting == 4 && shuffleSetting != 4) {
            this.shuffleSetting = 0;
        }
        // Mode 4 always lands in the global setting, so it is never stored per root.
        if (currentAudioRoot != null && currentAudioRoot.equals(BrowseEntry.FAVORITES_VIEW) && shuffleSetting != 4) {
            rootShuffleModes.put(currentAudioRoot.getAbsolutePath(), shuffleSetting);
        } else if (saveShuffleModeOfAudioFolders && useCustomAudioFolders && shuffleSetting != 4) {
            if (currentAudioRoot == null) {
                this.shuffleSetting = shuffleSetting;
            } else {
                rootShuffleModes.put(currentAudioRoot.getAbsolutePath(), shuffleSetting);
            }
        } else {
            this.shuffleSetting = shuffleSetting;
        }
        savePreferences();
    }

    /**
     * Resolution order: a global mode 4 wins, then a favourites override for a forceRoot list,
     * then the per-root mode, then the global mode. An unknown root gets mode 0 stored and
     * returned.
     */
    public int getShuffleMode() {
        if (shuffleSetting == 4) {
            return shuffleSetting;
        }
        // Only lists with forceRoot, the favourites, use the favourites key.
        if (listEntry != null && listEntry.forceRoot &&
                rootShuffleModes.containsKey(BrowseEntry.FAVORITES_VIEW.getAbsolutePath())) {
            return rootShuffleModes.get(BrowseEntry.FAVORITES_VIEW.getAbsolutePath());
        }
        if (saveShuffleModeOfAudioFolders && useCustomAudioFolders) {
            if (currentAudioRoot == null) {
                return shuffleSetting;
            }
            if (rootShuffleModes.containsKey(currentAudioRoot.getAbsolutePath())) {
                return rootShuffleModes.get(currentAudioRoot.getAbsolutePath());
            }
            rootShuffleModes.put(currentAudioRoot.getAbsolutePath(), 0);
            return 0;
        }
        // Mode 3 without any configured root is reset to 0 in memory; the next savePreferences
        // stores that.
        if (shuffleSetting == 3 && (!useCustomAudioFolders ||
                audioRootFolders == null || audioRootFolders.size() == 0)) {
            shuffleSetting = 0;
        }
        return shuffleSetting;
    }

    /**
     * Stores the playback position of the last playing track.
     */
    public void saveLastPlayedTrackPosition(PlayerService service) {
        // Updates only the position, and only when last_played_track_file already names the
        // current track. saveLastPlayedFolder writes that file name first and then calls this.
        if (service == null || this.currentEntry == null || this.currentEntry.file == null) {
            return;
        }
        Integer position = service.getCurrentPosition();
        if (position == null) {
            return;
        }

        SharedPreferences prefs = this.context.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
        // A separate preference file keeps the last track's details apart from the settings that
        // savePreferences clears.
        if (prefs.contains("last_played_track_file") &&
                prefs.getString("last_played_track_file", "").equals(this.currentEntry.file.getAbsolutePath())) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_played_track_position", position);
            editor.apply();
        }
    }

    /**
     * Stores the details of the current track and where it plays from, then remembers folder as
     * the last played folder of the current root. An invalid folder returns before either write
     * happens.
     */
    public void saveLastPlayedFolder(File folder, PlayerService service) {
        if (this.currentEntry != null) {
            SharedPreferences prefs = this.context.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
            boolean updateTrackDetails = true;
            // When the current entry has no track info yet and the stored file is the same track,
            // the stored details are kept instead of being overwritten with empty values.
            if (!this.currentEntry.hasTrackInfo && prefs.contains("last_played_track_file") &&
                    prefs.getString("last_played_track_file", "").equals(this.currentEntry.file.getAbsolutePath())) {
                updateTrackDetails = false;
            }

            // This early return also skips the per-root map below.
            if (folder == null || this.lastPlayedFolderByRoot == null || !folder.isDirectory()) {
                return;
            }

            if (updateTrackDetails) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_played_track_title", this.currentEntry.title);
                editor.putString("last_played_track_album", this.currentEntry.album);
                editor.putString("last_played_track_artist", this.currentEntry.artist);
                editor.putInt("last_played_track_duration", this.currentEntry.durationMs);
                editor.putBoolean("last_played_track_is_from_favorites", this.favoritesMode);
                // A playlist source clears the favourites flag and records the playlist; otherwise
                // the playlist key is removed.
                if (this.playlistMode && this.playlistEntry != null && this.playlistEntry.file != null) {
                    editor.putBoolean("last_played_track_is_from_playlist", this.playlistMode);
                    editor.putString("last_played_playlist", this.playlistEntry.file.toString());
                    editor.putBoolean("last_played_track_is_from_favorites", false);
                } else {
                    editor.putBoolean("last_played_track_is_from_playlist", false);
                    editor.remove("last_played_playlist");
                }

                if (this.currentEntry.file != null) {
                    editor.putString("last_played_track_file", this.currentEntry.file.getAbsolutePath());
                }
                editor.apply();

                saveLastPlayedTrackPosition(service);
            }
        }

        // Without a current root there is no key for the per-root map.
        if (this.currentAudioRoot == null) {
            return;
        }
        if (this.lastPlayedFolderByRoot.containsKey(this.currentAudioRoot) &&
                this.lastPlayedFolderByRoot.get(this.currentAudioRoot).equals(folder)) {
            return;
        }
        this.lastPlayedFolderByRoot.put(this.currentAudioRoot, folder);

        // The whole map is written each time. Keys no longer in the map stay in the file, because
        // the editor is not cleared.
        SharedPreferences.Editor prefsEdit = this.context.getSharedPreferences("last_played_folder_by_root_folder", Context.MODE_PRIVATE).edit();
        for (File key : this.lastPlayedFolderByRoot.keySet()) {
            File value = this.lastPlayedFolderByRoot.get(key);
            if (key != null && value != null) {
                prefsEdit.putString(key.getAbsolutePath(), value.toString());
            }
        }
        prefsEdit.commit();
    }

    /**
     * Saves the specified cover uri.
     */
    public void saveCoverUri(String coverUri) {
        // Skips writing when the uri equals the last one written by this instance. Failures are
        // ignored.
        if (coverUri == null || coverUri.equals(this.lastCoverUri)) {
            return;
        }
        try {
            this.lastCoverUri = coverUri;
            SharedPreferences.Editor editor = this.context.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE).edit();
            editor.putString("last_played_track_cover_uri", coverUri);
            editor.apply();
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps only pairs whose root and folder both still exist as directories. Each folder not yet
     * cached gets an unloaded folder entry that is queued for details.
     */
    public void loadLastPlayedFolders() {
        this.lastPlayedFolderByRoot = new HashMap<>();

        Map<String, ?> all = this.context.getSharedPreferences("last_played_folder_by_root_folder", Context.MODE_PRIVATE).getAll();
        for (String key : all.keySet()) {
            File keyFile = new File(key);
            if (!keyFile.exists() || !keyFile.isDirectory()) {
                continue;
            }
            // Every value in this preference file is expected to be a String path.
            File value = new File((String) all.get(key));
            if (!value.exists() || !value.isDirectory()) {
                continue;
            }

            // put the entry in lookup table and create the entity, if not existing
            this.lastPlayedFolderByRoot.put(keyFile, value);
            if (!this.entriesByFile.containsKey(value)) {
                BrowseEntry mapEntry = new BrowseEntry(value, 1, value.getParentFile(), false);
                this.putEntry(value, mapEntry, false);
                queueDetailsScan(mapEntry);
            }
        }
    }

    /**
     * Loads the settings of the audio root folders.
     */
    public void loadRootFolderSettings() {
        // Each root's values are read from keys prefixed with its path, for example
        // /s/Music_playback_speed. The defaults are off, off, 1.0 and 1.0.
        this.rootFolderSettings = new HashMap<>();

        SharedPreferences prefs = this.context.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE);
        for (String rootFolder : this.audioRootFolders) {
            RootFolderSettings settings = new RootFolderSettings();
            settings.advancedEffectsEnabled = prefs.getBoolean(String.format("%s_advanced_effects_enabled", rootFolder), false);
            settings.hz432Enabled = prefs.getBoolean(String.format("%s_432_hz_mode_enabled", rootFolder), false);
            settings.playbackSpeed = prefs.getFloat(String.format("%s_playback_speed", rootFolder), 1.0f);
            settings.preampFactor = prefs.getFloat(String.format("%s_preamp_factor", rootFolder), 1.0f);
            this.rootFolderSettings.put(rootFolder, settings);
        }
    }

    /**
     * Returns only cached entries, so a remembered folder that is not in entriesByFile yields
     * null.
     */
    public BrowseEntry getLastPlayedFolderEntry(BrowseEntry parent) {
        if (this.lastPlayedFolderByRoot != null && parent.file != null) {
            File entryFile = this.lastPlayedFolderByRoot.get(parent.file);
            if (entryFile != null && entryFile.exists() && entryFile.isDirectory()) {
                return this.entriesByFile.get(entryFile);
            }
            return null;
        }
        return null;
    }

    /**
     * Drops requests that come within 2000 ms of the last accepted one, then scans on a new
     * RootScanThread.
     */
    public void startScan(boolean scanRoots, boolean showFinished, boolean showPartialFinished) {
        if (System.currentTimeMillis() - this.lastScanRequestTime < 2000L) {
            return;
        }
        this.lastScanRequestTime = System.currentTimeMillis();

        this.scanThread = new RootScanThread(scanRoots, showFinished, showPartialFinished);
        this.scanThread.start();
    }

    /**
     * A RefreshThread runs only in flat view (viewMode 0) when forceReload is set or the last
     * refresh is not marked finished. Otherwise the refresh is marked finished and, for shuffle
     * modes 2 and 3, a preload scan starts instead.
     */
    public void startFolderRefresh(boolean forceReload, boolean showFinished) {
        // don't start a new refresh thread until the previous refresh has finished
        if (!forceReload && this.refreshFinished || viewMode != 0) {
            if (getShuffleMode() == 3 || getShuffleMode() == 2) {
                startPreload();
            }
            this.refreshFinished = true;
        } else {
            this.refreshFinished = false;
            this.refreshThread = new RefreshThread(forceReload, showFinished);
            this.refreshThread.setPriority(Thread.MIN_PRIORITY);
            this.refreshThread.start();
        }
    }

    /**
     * Additions and removals share the lock that the send methods hold while looping, so the set
     * never changes during a send.
     */
    public void addHandler(Handler handler) {
        if (handler == null || this.handlers == null) {
            return;
        }
        synchronized (this) {
            this.handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        if (handler == null || this.handlers == null) {
            return;
        }
        synchronized (this) {
            this.handlers.remove(handler);
        }
    }

    /**
     * Posts the event's ordinal as an empty message to every handler. Each Handler receives it on
     * its own Looper thread.
     */
    public void sendEvent(AppEvent appEvent) {
        if (this.handlers == null) {
            return;
        }
        synchronized (this) {
            for (Handler handler : this.handlers) {
                handler.sendEmptyMessage(appEvent.ordinal());
            }
        }
    }

    /**
     * A fresh Message is obtained for each handler, because one Message can be queued only once.
     */
    public void sendEventWithEntry(AppEvent appEvent, BrowseEntry entry) {
        if (this.handlers == null) {
            return;
        }
        synchronized (this) {
            for (Handler handler : this.handlers) {
                Message msg = Message.obtain();
                msg.what = appEvent.ordinal();
                msg.obj = entry;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Removes pending messages of this event from every handler, including delayed ones.
     */
    public void cancelEvent(AppEvent appEvent) {
        if (this.handlers == null) {
            return;
        }
        synchronized (this) {
            for (Handler handler : this.handlers) {
                handler.removeMessages(appEvent.ordinal());
            }
        }
    }

    /**
     * Each handler receives the event after delayMillis on its own queue.
     */
    public void sendEventDelayed(AppEvent appEvent, int delayMillis) {
        if (this.handlers == null) {
            return;
        }
        synchronized (this) {
            for (Handler handler : this.handlers) {
                handler.sendEmptyMessageDelayed(appEvent.ordinal(), delayMillis);
            }
        }
    }

    /**
     * The argument travels in arg1 next to the event ordinal in what.
     */
    public void sendEventWithArg(AppEvent appEvent, int arg) {
        if (this.handlers == null) {
            return;
        }
        synchronized (this) {
            for (Handler handler : this.handlers) {
                Message msg = Message.obtain();
                msg.what = appEvent.ordinal();
                msg.arg1 = arg;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Same effect as cancelEvent.
     */
    public void cancelPendingEvent(AppEvent appEvent) {
        synchronized (this) {
            for (Handler handler : this.handlers) {
                handler.removeMessages(appEvent.ordinal());
            }
        }
    }

    /**
     * Returns the live cache rather than a copy, so changes by the caller affect every lookup.
     */
    public Map<File, BrowseEntry> getEntriesMap() {
        return this.entriesByFile;
    }

    /**
     * Puts search first and then the older entries, dropping case-insensitive duplicates, and
     * keeps the first 10 under recent_search_0 to recent_search_9. Example: stored [b, a] plus a
     * search for "A" gives [A, b]. Blank text and search_suggest_query are ignored.
     */
    public void addRecentSearch(String search) {
        if (search == null || search.trim().length() == 0 || search.equals("search_suggest_query")) {
            return;
        }
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("recent_searches", Context.MODE_PRIVATE);
            List<String> sorted = new ArrayList<>();
            sorted.add(search);

            int i = 0;
            String text;
            // Reads consecutive keys until the first missing index.
            while (prefs.contains("recent_search_" + i)) {
                text = prefs.getString("recent_search_" + i, null);
                i++;
                if (text != null && !text.equalsIgnoreCase(search)) {
                    sorted.add(text);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (i = 0; i < sorted.size() && i <= 9; i++) {
                editor.putString("recent_search_" + i, sorted.get(i));
            }
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns current music volume divided by its maximum: with a maximum of 15 and a current
     * level of 6, 0.4. Null when no AudioManager is available.
     */
    public Float getVolumeFraction() {
        if (this.audioManager == null) {
            return null;
        }

        float max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    /**
     * Scales the maximum and truncates: 0.5 × 15 = 7.5 sets level 7. FLAG_SHOW_UI makes the system
     * show its volume panel.
     */
    public void setVolumeFraction(float fraction) {
        if (this.audioManager == null) {
            return;
        }

        int volume = (int) (this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * fraction);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Returns true, if car mode is active.
     */
    public boolean isCarModeActive() {
        // The startup switch forces car mode regardless of audio outputs. The wired and Bluetooth
        // switches apply only while the matching output is on.
        if (autoSwitchToCarSportsModeAtStartup) {
            return true;
        }
        if (this.audioManager == null) {
            return false;
        }
        if (this.autoSwitchToCarSportsModeWired && this.audioManager.isWiredHeadsetOn()) {
            return true;
        }
        return this.autoSwitchToCarSportsModeBluetooth && this.audioManager.isBluetoothA2dpOn();
    }

    /**
     * Provides access on the scanner of the local folder structure.
     */
    public FolderScanner getFolderScanner() {
        // Builds a scanner lazily if none exists and a context is available.
        if (this.folderScanner == null && this.context != null) {
            this.folderScanner = new FolderScanner(this.context, this);
        }
        return this.folderScanner;
    }

    /**
     * Re-sorts on a background thread. The visible list goes first, followed by
     * UPDATE_LIST_ENTITY_ADAPTER so the UI can redraw it early; then the explorer listings are
     * dropped, and the all-folders list, each virtual root and each cached directory entry are
     * sorted. Any exception stops the remaining sorting without notice.
     */
    public void refreshEntryAdapters() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<File> it = AppState.this.entriesByFile.keySet().iterator();
                    if (AppState.this.listEntry != null) {
                        AppState.this.listEntry.sortAll(instance);
                    }

                    AppState.this.sendEvent(AppEvent.UPDATE_LIST_ENTITY_ADAPTER);
                    if (AppState.this.pendingFolderListings != null) {
                        AppState.this.pendingFolderListings.clear();
                    }

                    if (AppState.this.allFolderEntry != null && AppState.this.listEntry != AppState.this.allFolderEntry) {
                        AppState.this.allFolderEntry.sortAll(instance);
                    }

                    // virtual folders
                    if (AppState.this.virtualFolderEntries != null) {
                        for (Iterator<File> virtualIt = AppState.this.virtualFolderEntries.keySet().iterator(); virtualIt.hasNext(); ) {
                            BrowseEntry virtualEntry = AppState.this.virtualFolderEntries.get(virtualIt.next());
                            if (virtualEntry != null) {
                                virtualEntry.sortAll(instance);
                            }
                        }
                    }

                    while (it.hasNext()) {
                        File file = it.next();
                        if (file != null && file.isDirectory()) {
                            BrowseEntry entry = AppState.this.entriesByFile.get(file);
                            if (entry == null) {
                                continue;
                            }
                            entry.sortAll(instance);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Initializes the .MusicFolderPlayer folder in the music folder.
     */
    public void initMediaFolder() {
        // Uses the dot-prefixed folder in the public Music directory, creating it if needed.
        // mediaFolder stays null when the folder cannot be created or is not writable.
        this.mediaFolderInit = true;

        File musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (musicFolder == null) {
            return;
        }
        File folder = new File(musicFolder, ".MusicFolderPlayer");
        if (folder.exists()) {
            this.mediaFolder = folder;
            return;
        }

        // Creation counts only when the result is a writable directory.
        if (folder.mkdirs() && folder.isDirectory() && folder.canWrite()) {
            this.mediaFolder = folder;
        }
    }

    public File getMediaFolder() {
        // Unlike initMediaFolder, this never creates the folder; it returns null when the folder
        // does not exist.
        if (this.mediaFolder != null) {
            return this.mediaFolder;
        }

        File musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (musicFolder == null) {
            return null;
        }
        File folder = new File(musicFolder, ".MusicFolderPlayer");
        if (folder.exists()) {
            this.mediaFolder = folder;
            return folder;
        }
        return null;
    }

    /**
     * Returns the directory, where playlists should be stored, or its parent.
     */
    public File getPlaylistsDirectory(boolean parentFolder) {
        // Picks and caches the playlists folder: first one beside the app-specific external data
        // area, if writable; then one under external storage; then a playlists folder inside the
        // app's own files dir. parentFolder returns the folder above, where the favourites file
        // and playlists.properties are kept.
        try {
            if (this.playlistsFolder != null) {
                if (parentFolder) {
                    return this.playlistsFolder.getParentFile();
                }
                return this.playlistsFolder;
            }
            File dataFolder = this.context.getExternalFilesDir(null);
            File folder;
            // The data path is cut before the segment that starts with the app package, so
            // .../Android/data/<package>/files becomes .../Android/data, and the playlists folder
            // is created below it.
            if (dataFolder != null && dataFolder.getAbsolutePath().contains("/de.calbeto.musicfolderplayer")) {
                String path = dataFolder.getAbsolutePath();
                int pos = path.indexOf("/de.calbeto.musicfolderplayer");
                File candidate = new File(path.substring(0, pos), "MusicFolderPlayer/playlists");
                candidate.mkdirs();
                if (candidate.canWrite()) {
                    this.playlistsFolder = candidate;
                    if (parentFolder) {
                        return candidate.getParentFile();
                    }
                    return candidate;
                }
                folder = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer/playlists");
            } else {
                folder = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer/playlists");
            }
            folder.mkdirs();
            // The app's own files dir is the last resort; its writability is not checked.
            if (!folder.canWrite()) {
                folder = new File(dataFolder, "playlists");
                folder.mkdirs();
            }
            this.playlistsFolder = folder;
            if (parentFolder) {
                return this.playlistsFolder.getParentFile();
            }
            return folder;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns true, if advanced effects are enabled for the current root folder.
     */
    public boolean isAdvancedEffectsEnabled() {
        // Below Jelly Bean this is always false. With custom roots and a current root, that root's
        // settings decide, created with defaults on first use; otherwise the global flag decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        // The same four-part test selects per-root settings in every getter and setter of this
        // group.
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
                this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);
            }
            return settings.advancedEffectsEnabled;
        }
        return this.globalAdvancedEffectsEnabled;
    }

    /**
     * Returns true, if the 432 Hz mode is enabled for the current root folder.
     */
    public boolean is432HzEnabled() {
        // Same resolution as isAdvancedEffectsEnabled: the root's settings when custom roots
        // apply, the global flag otherwise, and false below Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
                this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);
            }
            return settings.hz432Enabled;
        }
        return this.global432HzEffectEnabled;
    }

    /**
     * Unlike the setter, this has no platform version check, so the stored speed is returned on
     * any version.
     */
    public float getPlaybackSpeed() {
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
                this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);
            }
            return settings.playbackSpeed;
        }
        return this.globalPlaybackSpeed;
    }

    /**
     * Same resolution as getPlaybackSpeed: the per-root preamp factor when custom roots apply, the
     * global one otherwise.
     */
    public float getPreampFactor() {
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
                this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);
            }
            return settings.preampFactor;
        }
        return this.globalPreampFactor;
    }

    /**
     * Below Jelly Bean nothing is stored. Per-root values go to root_folder_settings under keys
     * prefixed with the root path, while the global value goes through savePreferences.
     */
    public void setPlaybackSpeed(float playbackSpeed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
            }
            settings.playbackSpeed = playbackSpeed;
            this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);

            // All four values of the root are written together, so the stored record for that root
            // stays complete when only one of them changes.
            SharedPreferences.Editor editor = this.context.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean(String.format("%s_advanced_effects_enabled", this.currentAudioRoot.getAbsolutePath()), settings.advancedEffectsEnabled);
            editor.putBoolean(String.format("%s_432_hz_mode_enabled", this.currentAudioRoot.getAbsolutePath()), settings.hz432Enabled);
            editor.putFloat(String.format("%s_playback_speed", this.currentAudioRoot.getAbsolutePath()), settings.playbackSpeed);
            editor.putFloat(String.format("%s_preamp_factor", this.currentAudioRoot.getAbsolutePath()), settings.preampFactor);
            editor.commit();
            return;
        }
        this.globalPlaybackSpeed = playbackSpeed;
        this.savePreferences();
    }

    /**
     * Same storage rules as setPlaybackSpeed, for the preamp factor.
     */
    public void setPreampFactor(float preampFactor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
            }
            settings.preampFactor = preampFactor;
            this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);

            SharedPreferences.Editor editor = this.context.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean(String.format("%s_advanced_effects_enabled", this.currentAudioRoot.getAbsolutePath()), settings.advancedEffectsEnabled);
            editor.putBoolean(String.format("%s_432_hz_mode_enabled", this.currentAudioRoot.getAbsolutePath()), settings.hz432Enabled);
            editor.putFloat(String.format("%s_playback_speed", this.currentAudioRoot.getAbsolutePath()), settings.playbackSpeed);
            editor.putFloat(String.format("%s_preamp_factor", this.currentAudioRoot.getAbsolutePath()), settings.preampFactor);
            editor.commit();
            return;
        }
        this.globalPreampFactor = preampFactor;
        this.savePreferences();
    }

    /**
     * Same storage rules as setPlaybackSpeed, for the advanced effects flag.
     */
    public void setAdvancedEffectsEnabled(boolean advancedEffectsActive) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
            }
            settings.advancedEffectsEnabled = advancedEffectsActive;
            this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);

            SharedPreferences.Editor editor = this.context.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean(String.format("%s_advanced_effects_enabled", this.currentAudioRoot.getAbsolutePath()), settings.advancedEffectsEnabled);
            editor.putBoolean(String.format("%s_432_hz_mode_enabled", this.currentAudioRoot.getAbsolutePath()), settings.hz432Enabled);
            editor.putFloat(String.format("%s_playback_speed", this.currentAudioRoot.getAbsolutePath()), settings.playbackSpeed);
            editor.putFloat(String.format("%s_preamp_factor", this.currentAudioRoot.getAbsolutePath()), settings.preampFactor);
            editor.commit();
            return;
        }
        this.globalAdvancedEffectsEnabled = advancedEffectsActive;
        this.savePreferences();
    }

    /**
     * Same storage rules as setPlaybackSpeed, for the 432 Hz flag.
     */
    public void set432HzEnabled(boolean hz432Enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (this.useCustomAudioFolders && this.currentAudioRoot != null && this.audioRootFolders != null &&
                this.audioRootFolders.size() != 0) {
            RootFolderSettings settings = this.rootFolderSettings.get(this.currentAudioRoot.getAbsolutePath());
            if (settings == null) {
                settings = new RootFolderSettings();
            }
            settings.hz432Enabled = hz432Enabled;
            this.rootFolderSettings.put(this.currentAudioRoot.getAbsolutePath(), settings);

            SharedPreferences.Editor editor = this.context.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean(String.format("%s_advanced_effects_enabled", this.currentAudioRoot.getAbsolutePath()), settings.advancedEffectsEnabled);
            editor.putBoolean(String.format("%s_432_hz_mode_enabled", this.currentAudioRoot.getAbsolutePath()), settings.hz432Enabled);
            editor.putFloat(String.format("%s_playback_speed", this.currentAudioRoot.getAbsolutePath()), settings.playbackSpeed);
            editor.putFloat(String.format("%s_preamp_factor", this.currentAudioRoot.getAbsolutePath()), settings.preampFactor);
            editor.commit();
            return;
        }
        this.global432HzEffectEnabled = hz432Enabled;
        this.savePreferences();
    }

    /**
     * A package counts as installed when its version code is above 0; any lookup failure gives 0.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageVersionCode(context, packageName) > 0;
    }

    /**
     * NameNotFoundException and any other failure both give 0.
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            if (pi == null) {
                return 0;
            }
            return pi.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    public void resetPlaybackState() {
        this.playbackStateCounter = 0;
    }

    /**
     * An Error while decoding, such as running out of memory, drops the bytes so later calls do
     * not try again, and returns null.
     */
    public Bitmap getArtworkBitmap() {
        if (this.artworkBytes != null) {
            try {
                return BitmapFactory.decodeByteArray(this.artworkBytes, 0, this.artworkBytes.length);
            } catch (Error ex) {
                // may happen on low memory devices
                this.artworkBytes = null;
                return null;
            }
        }
        return null;
    }

    /**
     * True, if the specified entry is a favorite.
     */
    public boolean isFavoriteEntry(BrowseEntry entry) {
        // Membership in favoriteFiles, which loadPlaylistFile and addToPlaylist keep up to date.
        if (entry != null && entry.file != null && this.favoriteFiles != null) {
            return this.favoriteFiles.contains(entry.file);
        }
        return false;
    }

    public boolean containsEntryFile(BrowseEntry child, BrowseEntry parent) {
        if (child != null && parent != null && parent.audioFiles != null && child.file != null) {
            return parent.audioFiles.contains(child.file);
        }
        return false;
    }

    /**
     * Chooses favoritesPlaylistName and prepares its file in the folder above the playlists
     * folder. With both app variants installed, the shared main file is used if it exists;
     * otherwise each variant keeps its own suffixed file. With one variant, a single suffixed file
     * is renamed to the main name.
     */
    private void initFavoritesFile() {
        File playlistDir = getPlaylistsDirectory(true);
        if (playlistDir == null) {
            favoritesPlaylistName = "mfp_favorites";
        }

        // determine name of favorites file
        boolean hasFree = isPackageInstalled(this.context, "de.calbeto.musicfolderplayer");
        boolean hasFull = isPackageInstalled(this.context, "de.calbeto.musicfolderplayer.donatg");
        File favoritesMain = new File(playlistDir, "mfp_favorites.m3u");
        File favoritesFree = new File(playlistDir, "mfp_favorites_free.m3u");
        File favoritesFull = new File(playlistDir, "mfp_favorites_full.m3u");
        boolean hasMain = favoritesMain.exists();
        boolean hasFileFree = favoritesFree.exists();
        boolean hasFileFull = favoritesFull.exists();
        boolean buildFromPrefs = false;
        // Both variants installed: the donate variant uses the full-suffixed name and the other
        // variant the free-suffixed name, unless the shared main file already exists.
        if (hasFree && hasFull) {
            if (hasMain) {
                favoritesPlaylistName = "mfp_favorites";
            } else if (isDonateVersion) {
                favoritesPlaylistName = "mfp_favorites_full";
                buildFromPrefs = !hasFileFull;
            } else {
                favoritesPlaylistName = "mfp_favorites_free";
                buildFromPrefs = !hasFileFree;
            }
        } else if (!favoritesMain.exists()) {
            // Exactly one suffixed file is renamed to the main name. When both or neither exist,
            // the files are left as they are.
            if (hasFileFree && !hasFileFull) {
                favoritesFree.renameTo(favoritesMain);
            } else if (hasFileFull && !hasFileFree) {
                favoritesFull.renameTo(favoritesMain);
            }
            buildFromPrefs = !favoritesMain.exists();
            favoritesPlaylistName = "mfp_favorites";
        } else {
            favoritesPlaylistName = "mfp_favorites";
        }
        // When the chosen file does not exist yet, favourites kept in the older favorites_list
        // preferences are written into it.
        if (buildFromPrefs) {
            BrowseEntry tmpEntry = buildFavoritesEntry();
            if (tmpEntry != null) {
                PlaylistFiles.savePlaylist(tmpEntry, playlistDir);
            }
        }
    }

    /**
     * Builds the favorites entry out of the favorites stored in the shared preferences.
     */
    private BrowseEntry buildFavoritesEntry() {
        // Reads favorites_size and the paths stored under keys "0" to "n-1", skipping missing or
        // non-existing files. Each kept track is cached, marked as favourite and has its folder
        // queued for scanning. It returns null when no count is stored.
        List<File> favorites = new ArrayList<>();

        SharedPreferences prefs = this.context.getSharedPreferences("favorites_list", Context.MODE_PRIVATE);
        int favCount = prefs.getInt("favorites_size", 0);
        if (favCount == 0) {
            return null;
        }
        for (int i = 0; i < favCount; i++) {
            // Keys are the plain decimal indices.
            String fileName = prefs.getString("" + i, null);
            if (fileName != null) {
                File entryFile = new File(fileName);
                if (entryFile.exists()) {
                    BrowseEntry entry = findEntry(entryFile, false);
                    if (entry == null) {
                        entry = new BrowseEntry(entryFile, 2, entryFile.getParentFile(), false);
                        this.entriesByFile.put(entryFile, entry);
                    }
                    entry.favorite = true;
                    favorites.add(entryFile);

                    File parentFile = entryFile.getParentFile();
                    if (parentFile != null) {
                        this.foldersToScan.add(parentFile);
                    }
                }
            }
        }

        BrowseEntry favoritesEntry = new BrowseEntry(BrowseEntry.FAVORITES_VIEW, 0, BrowseEntry.FLAT_VIEW, true);
        favoritesEntry.forceRoot = true;
        favoritesEntry.collapsed = true;
        favoritesEntry.audioFiles = favorites != null ? favorites : new ArrayList<File>();
        favoritesEntry.playlists = new ArrayList<>();
        favoritesEntry.folders = new ArrayList<>();
        favoritesEntry.name = this.context.getString(R.string.favorites);
        favoritesEntry.relativePath = this.context.getString(R.string.favorites_details);
        favoritesEntry.tag = favoritesPlaylistName;

        return favoritesEntry;
    }

    /**
     * Loads the favorites playlist into the virtual favorites playlist entry.
     */
    public void loadFavoritesPlaylist() {
        initFavoritesFile();

        ArrayList<File> loadedFavorites = new ArrayList<>();
        File playlistDir = getPlaylistsDirectory(true);
        try {
            File file = new File(playlistDir, favoritesPlaylistName + ".m3u");
            if (!file.exists()) {
                return;
            }

            loadPlaylistFile(file, true);
        } finally {
            // When no file was loaded, an empty favourites entry is built with the same fields as
            // one read from the file.
            if (this.favoritesEntry == null) {
                this.favoritesEntry = new BrowseEntry(BrowseEntry.FAVORITES_VIEW, 0, BrowseEntry.FLAT_VIEW, true);
                this.favoritesEntry.forceRoot = true;
                this.favoritesEntry.collapsed = true;
                this.favoritesEntry.audioFiles = loadedFavorites;
                this.favoritesEntry.playlists = new ArrayList<>();
                this.favoritesEntry.folders = new ArrayList<>();
                this.favoritesEntry.name = this.context.getString(R.string.favorites);
                this.favoritesEntry.relativePath = this.context.getString(R.string.favorites_details);
                this.favoritesEntry.tag = favoritesPlaylistName;
            }
            // instance is already assigned here, because createOrGetInstance sets it before
            // calling this method.
            instance.putEntry(BrowseEntry.FAVORITES_VIEW, instance.favoritesEntry, false);
            instance.putEntry(new File("playlist://" + favoritesPlaylistName), instance.favoritesEntry, false);
        }
    }

    /**
     * Rebuilds playlistFiles from the .m3u files in the playlists folder and then orders them by
     * playlists.properties. Example: stored order [B, A] with files [A, B, C] gives [B, A, C]. Any
     * exception keeps whatever was loaded so far.
     */
    public void loadPlaylistFiles() {
        this.playlistFiles = new ArrayList<>();
        try {
            File playlistDir = getPlaylistsDirectory(false);
            if (playlistDir == null || !playlistDir.exists() || !playlistDir.isDirectory() || !playlistDir.canRead()) {
                return;
            }

            File[] playlistFileNames = playlistDir.listFiles();
            if (playlistFileNames == null) {
                return;
            }

            for (File pf : playlistFileNames) {
                loadPlaylistFile(pf, false);
            }

            // sort the playlists by the stored order
            List<File> preordered = PlaylistFiles.readPlaylistPaths(new File(getPlaylistsDirectory(false).getParentFile(), "playlists.properties"));
            // Without a stored order, the folder listing order stays.
            if (preordered == null || preordered.isEmpty()) {
                return;
            }
            // Stored paths that no longer exist are skipped, and new playlists go after the
            // ordered ones.
            ArrayList<File> ordered = new ArrayList<>();
            for (File file : preordered) {
                if (!this.playlistFiles.contains(file)) {
                    continue;
                }
                ordered.add(file);
                this.playlistFiles.remove(file);
            }
            ordered.addAll(this.playlistFiles);
            this.playlistFiles = ordered;
        } catch (Exception ex) {
        }
    }

    /**
     * Loads one .m3u file, with the extension checked case-insensitively. The favourites file
     * becomes favoritesEntry under its virtual keys; any other file is appended to playlistFiles.
     * Every loaded playlist is queued for details.
     */
    private void loadPlaylistFile(File pf, boolean favoritesFile) {
        if (pf != null && !pf.isDirectory() && pf.canRead() && pf.getAbsolutePath().toLowerCase().endsWith(".m3u")) {
            if (foldersToScan == null) {
                foldersToScan = new HashSet<>();
            }

            BrowseEntry playlist = PlaylistFiles.loadPlaylist(pf);
            if (playlist == null || playlist.audioFiles == null) {
                return;
            }
            // Tracks not yet cached get track entries, and their folders are queued for the
            // background scan.
            for (File track : playlist.audioFiles) {
                if (findEntry(track, false) == null) {
                    BrowseEntry trackEntry = new BrowseEntry(track, 2, track.getParentFile(), false);
                    this.foldersToScan.add(trackEntry.parentFile);
                    if (favoritesFile) {
                        trackEntry.favorite = true;
                    }
                    this.entriesByFile.put(track, trackEntry);
                }
            }
            // Every track of the favourites file goes into favoriteFiles, cached or not.
            if (favoritesFile && playlist.audioFiles != null) {
                this.favoriteFiles.addAll(playlist.audioFiles);
            }
            playlist.updateSummary();
            // A resume file that is no longer in the list clears the resume point and its mark.
            if (playlist.resumeFile != null && playlist.audioFiles != null &&
                    !playlist.audioFiles.contains(playlist.resumeFile)) {
                playlist.resumeFile = null;
                playlist.resumePosition = 0;
                playlist.favorite = false;
            }
            // The favourites playlist is rekeyed to FAVORITES_VIEW and hangs below the grouped
            // root.
            if (favoritesFile) {
                this.favoritesEntry = playlist;
                this.favoritesEntry.file = BrowseEntry.FAVORITES_VIEW;
                this.favoritesEntry.visible = false;
                this.favoritesEntry.forceRoot = true;
                this.favoritesEntry.name = this.context.getString(R.string.favorites);
                this.favoritesEntry.relativePath = this.context.getString(R.string.favorites_details);
                this.favoritesEntry.parentFile = BrowseEntry.GROUPED_VIEW;
                this.entriesByFile.put(this.favoritesEntry.file, playlist);
            } else {
                this.playlistFiles.add(playlist.file);
                this.entriesByFile.put(playlist.file, playlist);
            }

            this.folderScanner.readPlaylistResumePoint(playlist);
            queueDetailsScan(playlist);
        }
    }

    public boolean createPlaylist(String playlistName) {
        File fileEntry = new File("playlist://" + playlistName);
        // Existing playlists count as success, so creating the same name twice is harmless.
        if (this.entriesByFile.containsKey(fileEntry)) {
            return true;
        }

        File playlistDir = getPlaylistsDirectory(false);
        if (playlistDir == null || !playlistDir.exists() || !playlistDir.isDirectory() ||
                !playlistDir.canWrite()) {
            return false;
        }

        File fileName = new File(playlistDir, playlistName + ".m3u");
        if (!fileName.exists()) {
            try {
                if (!fileName.createNewFile()) {
                    return false;
                }
            } catch (IOException ex) {
                return false;
            }
        }

        // Mode 3 with PLAYLISTS_VIEW as parent marks a user playlist.
        BrowseEntry playlist = new BrowseEntry(fileEntry, 3, BrowseEntry.PLAYLISTS_VIEW, true);
        playlist.collapsed = true;
        playlist.visible = true;
        playlist.tag = playlistName;
        playlist.audioFiles = new ArrayList<>();
        playlist.updateSummary();

        // New playlists are listed first.
        this.playlistFiles.add(0, playlist.file);
        this.entriesByFile.put(playlist.file, playlist);

        File playlistProperties = new File(instance.getPlaylistsDirectory(false).getParentFile(), "playlists.properties");
        PlaylistFiles.writePlaylistFile(this.playlistFiles, playlistProperties);
        return true;
    }

    /**
     * Adds tracks to the cached playlist named playlistName, skipping files already in it, then
     * saves the file and refreshes its summary. Multiselect is ended first. It returns false when
     * the playlist is unknown or there is nothing to add.
     */
    public boolean addToPlaylist(String playlistName, List<BrowseEntry> entries, boolean addFolderContent) {
        BrowseEntry playlist = this.entriesByFile.get(new File("playlist://" + playlistName));

        if (instance.multiselectActive) {
            sendEvent(AppEvent.DISABLE_MULTISELECT);
        }

        if (playlist != null && playlist.audioFiles != null && entries != null &&
                entries.size() != 0 && entries.get(0) != null) {

            // With addFolderContent, only the audioFiles of entries.get(0) are added, and the call
            // returns false when it has none.
            if (addFolderContent) {
                if (entries.get(0).audioFiles == null) {
                    return false;
                }
                if (entries.get(0).audioFiles.size() <= 0) {
                    return false;
                }
                for (File newEntry : entries.get(0).audioFiles) {
                    if (!playlist.audioFiles.contains(newEntry)) {
                        playlist.audioFiles.add(newEntry);

                        // A forceRoot playlist is the favourites list: added files also enter
                        // favoriteFiles and get the favourite mark.
                        if (playlist.forceRoot) {
                            this.favoriteFiles.add(newEntry);
                            BrowseEntry favEntry = findEntry(newEntry, false);
                            if (favEntry != null) {
                                favEntry.favorite = true;
                            }
                        }
                    }
                }
            } else {
                for (BrowseEntry newEntry : entries) {
                    if (newEntry != null && !playlist.audioFiles.contains(newEntry.file)) {
                        playlist.audioFiles.add(newEntry.file);

                        if (playlist.forceRoot) {
                            this.favoriteFiles.add(newEntry.file);
                            newEntry.favorite = true;
                        }
                    }
                }
            }
            // Favourites are saved in the folder above the playlists folder, and other playlists
            // in the playlists folder itself.
            PlaylistFiles.savePlaylist(playlist, getPlaylistsDirectory(playlist.forceRoot));
            playlist.updateSummary();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the specified entry to the built in favorites playlist.
     */
    public void addToFavorites(BrowseEntry entry) {
        // Goes through addToPlaylist with the favourites name, then marks the entry and tells the
        // notification, the favourites buttons and the visible list to refresh.
        List<BrowseEntry> entries = new ArrayList<>();
        entries.add(entry);

        addToPlaylist(favoritesPlaylistName, entries, false);
        entry.addedToFavorites = true;
        sendEvent(AppEvent.UPDATE_NOTIFICATION);
        sendEvent(AppEvent.UPDATE_FAVORITES_BUTTONS);
        sendEvent(AppEvent.REFRESH_VISIBLE_LIST_ITEMS);
    }

    /**
     * Removes the specified entry from the specified playlist.
     */
    public boolean removeFromFavorites(BrowseEntry playlist, BrowseEntry entry) {
        // Removes entry's file from playlist and saves it, returning the save result. For a
        // forceRoot playlist the file also leaves favoriteFiles and favoritesEntry's own list, the
        // mark is cleared and the UI is told.
        if (playlist == null || playlist.file == null || entry == null || entry.file == null) {
            return false;
        }

        playlist.audioFiles.remove(entry.file);

        // favoritesEntry may be a different object from playlist, so its list is updated as well.
        if (playlist.forceRoot) {
            this.favoriteFiles.remove(entry.file);
            entry.favorite = false;
            if (this.favoritesEntry != null && this.favoritesEntry.audioFiles != null) {
                this.favoritesEntry.audioFiles.remove(entry.file);
            }

            sendEvent(AppEvent.UPDATE_NOTIFICATION);
            sendEvent(AppEvent.UPDATE_FAVORITES_BUTTONS);
            sendEvent(AppEvent.REFRESH_VISIBLE_LIST_ITEMS);
        }

        return PlaylistFiles.savePlaylist(playlist, getPlaylistsDirectory(playlist.forceRoot));
    }

    /**
     * Deletes the file, drops the key from playlistFiles and evicts the entry, then reports
     * success.
     */
    public void deletePlaylist(BrowseEntry entry) {
        PlaylistFiles.deletePlaylist(entry, getPlaylistsDirectory(false));
        this.playlistFiles.remove(entry.file);
        this.entriesByFile.remove(entry.file);

        sendEvent(AppEvent.PLAYLIST_DELETION_SUCCESSFUL);
    }

    /**
     * Deletes a folder on a background thread and reports the outcome through events. Folders with
     * non-media files need confirmation first. A playing track inside the folder is stopped. A
     * plain recursive delete is tried before the storage access framework.
     */
    public void deleteFolderAsync(final BrowseEntry deletedEntry, final boolean confirmed, final PlayerService playerService) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recorded before validation, so the UI can tell which entry the following events
                // concern.
                lastDeletedEntry = deletedEntry;
                final BrowseEntry entry = deletedEntry;
                final FolderScanner scanner = getFolderScanner();
                if (deletedEntry == null || entry == null || entry.file == null || scanner == null) {
                    return;
                }

                try {
                    // Without confirmation, a folder holding non-media files only asks for
                    // confirmation; nothing is deleted until the call is repeated with confirmed
                    // set.
                    if (!confirmed && scanner.hasNonMediaFile(entry.file, 0)) {
                        sendEvent(AppEvent.CONFIRM_FOLDER_DELETION_WITH_NON_AUDIO_FILES);
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                // Playback is stopped only when the current track's path starts with the deleted
                // folder's path.
                if (playingFolderCount != 0 && currentEntry != null && currentEntry.file != null &&
                        playerService != null &&
                        currentEntry.file.getAbsolutePath().startsWith(deletedEntry.file.getAbsolutePath())) {
                    playerService.stopPlayback();

                    // the player needs some time to really stop playback
                    try {
                        // The pause gives the player time to release the file before deletion
                        // starts.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendEvent(AppEvent.HIDE_BUTTON_PANELS);
                }

                try {
                    // Success rescans the deleted path so the media store drops its entries.
                    deleteRecursively(entry.file);
                    sendEvent(AppEvent.FOLDER_DELETION_SUCCESSFUL);
                    try {
                        MediaScannerConnection.scanFile(context, new String[]{entry.file.getAbsolutePath()}, null, null);
                    } catch (Exception ex) {
                    }
                    return;
                } catch (FileDeletionException ex) {
                    // the folder may be deletable through the storage access framework
                } catch (Exception ex) {
                    sendEvent(AppEvent.FOLDER_DELETION_FAILED);
                    return;
                }

                // On Lollipop and later, a FileDeletionException falls through to here, where a
                // granted document tree may allow the deletion.
                if (entry != null && entry.file != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DocumentFile docFile = findDocumentFile(entry.file);
                    if (docFile == null) {
                        try {
                            docFile = findDocumentFileFallback(entry.file);
                        } catch (Exception ex) {
                            sendEvent(AppEvent.FOLDER_DELETION_FAILED);
                            return;
                        }
                    }
                    // A document that cannot be deleted, or a missing one, is reported as a
                    // permission failure.
                    if (docFile != null) {
                        try {
                            if (!docFile.delete()) {
                                sendEvent(AppEvent.FOLDER_DELETION_FAILED_BECAUSE_OF_PERMISSIONS);
                                return;
                            }
                            sendEvent(AppEvent.FOLDER_DELETION_SUCCESSFUL);
                        } catch (Exception ex) {
                            AppLog.errorException("MFP.AppState",
                                    "Exception while deleting file/folder " + docFile.getUri().toString(), ex);
                            sendEvent(AppEvent.FOLDER_DELETION_FAILED);
                            return;
                        }
                        try {
                            MediaScannerConnection.scanFile(context, new String[]{entry.file.getAbsolutePath()}, null, null);
                        } catch (Exception ex) {
                        }
                    } else {
                        sendEvent(AppEvent.FOLDER_DELETION_FAILED_BECAUSE_OF_PERMISSIONS);
                    }
                } else {
                    sendEvent(AppEvent.FOLDER_DELETION_FAILED);
                }
            }
        }).start();
    }

    /**
     * Deletes depth-first, children before their folder. The first failure throws
     * FileDeletionException, and everything deleted before it stays deleted.
     */
    private void deleteRecursively(File path) throws Exception {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }

        if (!path.delete()) {
            throw new FileDeletionException("Failed to delete file: " + path);
        }
    }

    /**
     * Builds the document uri of path directly from each granted tree uri plus the encoded path
     * relative to its storage root, and returns the first one that exists and is writable. It
     * returns null when no storage root or tree applies.
     */
    public DocumentFile findDocumentFile(File path) {
        String rootPath = getStorageRootFor(path);
        if (rootPath == null) {
            return null;
        }
        Set<String> rootUris = this.getTreeRootUris();
        if (rootUris == null || rootUris.size() == 0) {
            return null;
        }

        // Each granted tree is tried in turn; malformed ones are skipped.
        for (String uri : rootUris) {
            String mountLevel;
            try {
                // URLEncoder encodes differently than the document provider, fix it afterwards
                mountLevel = URLEncoder.encode(path.getCanonicalPath().substring(rootPath.length()), "utf-8")
                        .replaceAll("\\+", "%20").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                        .replaceAll("\\%7E", "~");
            } catch (Exception ex) {
                continue;
            }

            Uri rootUri = Uri.parse(uri);
            if (rootUri == null) {
                continue;
            }
            // fromTreeUri turns the tree uri into the uri of its root document, whose id follows
            // /document/.
            String rootUriStr = DocumentFile.fromTreeUri(this.context, rootUri).getUri().toString();
            int pos1 = rootUriStr.indexOf("/document/");
            if (pos1 <= 0) {
                continue;
            }
            // The document id is "<volume>%3A<sub path>", %3A being an encoded colon, and only the
            // sub path is kept. Example: id XXXX-XXXX%3AMusic leaves Music.
            String rootUriPart1 = rootUriStr.substring(pos1 + "/document/".length());
            if (rootUriPart1.length() == 0) {
                continue;
            }
            pos1 = rootUriPart1.indexOf("%3A");
            if (pos1 <= 0) {
                continue;
            }
            rootUriPart1 = rootUriPart1.substring(pos1 + 3);

            // The tree's sub path must occur in the encoded relative path. Example: Music/A
            // encodes to Music%2FA, Music is found at 0, and %2FA is appended to the root document
            // uri.
            int rootPart1Index = mountLevel.indexOf(rootUriPart1);
            if (rootPart1Index < 0) {
                continue;
            }

            Uri docUri = Uri.parse(rootUriStr + mountLevel.substring(rootPart1Index + rootUriPart1.length()));
            DocumentFile docFile = DocumentFile.fromSingleUri(this.context, docUri);
            // Only a document that exists and can be written counts as found.
            if (docFile.exists() && docFile.canWrite()) {
                return docFile;
            }
        }
        return null;
    }

    /**
     * Looks up the document file by walking down the granted document trees.
     */
    public DocumentFile findDocumentFileFallback(File path) {
        // Walks down each granted tree one path segment at a time with findFile, which lists the
        // documents on each level and so costs more than findDocumentFile. The result is accepted
        // only when its uri ends with the encoded relative path.
        String rootPath;
        Iterator<String> iterator;
        try {
            rootPath = getStorageRootFor(path);
            if (rootPath == null) {
                return null;
            }
            Set<String> rootUris = this.getTreeRootUris();
            if (rootUris == null || rootUris.size() == 0) {
                return null;
            }
            iterator = rootUris.iterator();
        } catch (Exception ex) {
            AppLog.errorException("MFP.AppState", "Exception while determining DocumentFile to be deleted.", ex);
            return null;
        }

        try {
            while (iterator.hasNext()) {
                String rootUri = iterator.next();

                String itemPath;
                // The relative path drops the storage root, for example /storage/XXXX-XXXX/Music/A
                // becomes Music/A.
                try {
                    itemPath = path.getCanonicalPath().substring(rootPath.length());
                } catch (Exception ex) {
                    return null;
                }
                Uri rootTreeUri = Uri.parse(rootUri);
                if (rootTreeUri == null) {
                    return null;
                }
                DocumentFile closestFile = DocumentFile.fromTreeUri(this.context, rootTreeUri);
                if (closestFile == null) {
                    continue;
                }
                boolean fileFound = false;
                // Segments are separated by "/".
                String[] parts = itemPath.split("\\/");
                // A segment that is not found is skipped and the walk stays on the current level;
                // fileFound is set only when the last segment was found.
                for (int i = 0; i < parts.length; i++) {
                    DocumentFile foundFile = closestFile.findFile(parts[i]);
                    if (foundFile != null) {
                        closestFile = foundFile;
                        if (i == parts.length - 1) {
                            fileFound = true;
                        }
                    }
                }
                if (closestFile != null && fileFound) {
                    try {
                        // The uri check rejects matches reached after skipped segments, using the
                        // same encoding tweaks as findDocumentFile.
                        String mountLevelEnc = URLEncoder.encode(itemPath, "utf-8").replaceAll("\\+", "%20")
                                .replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
                        if (closestFile.getUri() != null && closestFile.getUri().toString().endsWith(mountLevelEnc)) {
                            return closestFile;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        } catch (Exception ex) {
            AppLog.errorException("MFP.AppState", "Exception while determining DocumentFile to be deleted.", ex);
            return null;
        }
    }

    /**
     * Returns the storage root that prefixes path's canonical form, always ending in /, or null.
     */
    public String getStorageRootFor(File path) {
        try {
            for (String storageRoot : getExternalStorageSet(this.context)) {
                if (path.getCanonicalPath().startsWith(storageRoot)) {
                    if (storageRoot.endsWith("/")) {
                        return storageRoot;
                    }
                    return storageRoot + "/";
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Collects storage roots: the default external storage plus, from KitKat on, the app-dir
     * roots, known mount points and volume-id folders, or on older platforms the legacy set.
     * Duplicates that show the same content are filtered out.
     */
    public static Set<File> getStorageRoots(Context context) {
        Set<File> roots = new HashSet<>();
        File mediaStorage = Environment.getExternalStorageDirectory();
        if (mediaStorage != null) {
            roots.add(mediaStorage);
        }

        // KitKat and later add the volume-id folders in /storage/ a second time as File objects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Set<String> kkStorageSet = getExternalStorageSet(context);
            if (kkStorageSet != null) {
                for (String kk : kkStorageSet) {
                    roots.add(new File(kk));
                }
            }
            for (File file : listStorageVolumes()) {
                roots.add(file);
            }
        } else {
            Set<File> legacyStorageSet = getLegacyStorageSet(context);
            if (legacyStorageSet != null) {
                roots.addAll(legacyStorageSet);
            }
        }

        // filter duplicates
        return filterStorageRoots((HashSet<File>) roots);
    }

    /**
     * Removes storage roots that show the same content under a different path.
     */
    private static Set<File> filterStorageRoots(HashSet<File> roots) {
        // Clones roots for comparison and fingerprints each readable root, recording every other
        // root with the same fingerprint as a duplicate. Unreadable roots are dropped.
        @SuppressWarnings("unchecked")
        Set<File> testRoots = (HashSet<File>) roots.clone();
        Map<File, File> map = new HashMap<>();
        for (Iterator<File> it = roots.iterator(); it.hasNext(); ) {
            File fileTestHash = it.next();
            // Roots that are not readable directories are removed from the result.
            if (fileTestHash == null || !fileTestHash.isDirectory() || !fileTestHash.canRead()) {
                it.remove();
                continue;
            }
            // A root already recorded as a duplicate is not compared again, so each pair is
            // recorded in one direction only.
            if (map.containsKey(fileTestHash)) {
                continue;
            }

            String fingerprint = folderFingerprint(fileTestHash);
            if (fingerprint == null) {
                continue;
            }
            // Equal fingerprints with different paths record the compared root as a duplicate of
            // the tested one.
            for (Iterator<File> it2 = testRoots.iterator(); it2.hasNext(); ) {
                File fileCompareHash = it2.next();
                if (fileCompareHash == null || !fileCompareHash.isDirectory() || !fileCompareHash.canRead()) {
                    it2.remove();
                }
                if (fileTestHash.equals(fileCompareHash) || !fingerprint.equals(folderFingerprint(fileCompareHash))) {
                    continue;
                }
                map.put(fileCompareHash, fileTestHash);
            }
        }
        // prefer the default storage and /storage over other mount points
        File sdCard = Environment.getExternalStorageDirectory();
        // For each pair, a member equal to the default external storage is kept; otherwise a key
        // root under /storage/ is kept; otherwise the key root is removed.
        for (File file1 : map.keySet()) {
            File file2 = map.get(file1);
            if (file1.getAbsolutePath().equals(sdCard.getAbsolutePath())) {
                roots.remove(file2);
            } else if (file2.getAbsolutePath().equals(sdCard.getAbsolutePath())) {
                roots.remove(file1);
            } else if (file1.getAbsolutePath().startsWith("/storage/")) {
                roots.remove(file2);
            } else {
                roots.remove(file1);
            }
        }
        // More than one root is returned sorted by path in a TreeSet.
        if (roots.size() > 1) {
            return new TreeSet<>(roots);
        }
        return roots;
    }

    /**
     * MD5 of the name, size and modification time of the first 11 entries in sorted order, so two
     * mount points of the same volume give the same value. Empty or unlistable folders return null
     * and are never matched.
     */
    private static String folderFingerprint(File file) {
        if (file == null || !file.isDirectory()) {
            return null;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // Sorting makes the fingerprint independent of listing order.
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (File itm : files) {
            if (itm == null) {
                continue;
            }
            sb.append(itm.getName());
            sb.append(itm.length());
            sb.append(itm.lastModified());
            count++;
            // count reaches 11 before the check stops the loop, so 11 entries go into the hash.
            if (count > 10) {
                break;
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        return md5Hex(sb.toString());
    }

    /**
     * Returns the MD5 of message as 32 lowercase hex digits, or null when MD5 is not available.
     * The bytes come from the platform default charset.
     */
    public static final String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            final StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < digest.length; ++i) {
                // Masking with 0xFF gives the unsigned value, and short results are padded: byte
                // 0x0A gives "a" and then "0a".
                String hex = Integer.toHexString(digest[i] & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                stringBuilder.append(hex);
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Below KitKat the set is empty.
     */
    public static Set<String> getExternalStorageSet(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getKitKatStorageSet(context);
        }
        return new HashSet<>();
    }

    /**
     * Pre-KitKat discovery: SECONDARY_STORAGE if it is a readable directory, the known mount
     * points that exist, and the volume-id folders.
     */
    public static Set<File> getLegacyStorageSet(Context context) {
        Set<File> roots = new HashSet<>();
        try {
            String envSecondary = System.getenv("SECONDARY_STORAGE");
            if (envSecondary != null) {
                File rootFile = new File(envSecondary);
                if (rootFile.isDirectory() && rootFile.canRead()) {
                    roots.add(rootFile);
                }
            }
        } catch (Exception e) {
        }

        // check common mount points
        for (String mntPath : externalStorageCandidates) {
            File rootFile = new File(mntPath);
            if (rootFile.exists() && rootFile.isDirectory()) {
                roots.add(rootFile);
            }
        }

        // Volume-id folders are added to the same set.
        for (File file : listStorageVolumes()) {
            roots.add(file);
        }
        return roots;
    }

    /**
     * Lists the volumes in /storage/ named like a volume id (XXXX-XXXX).
     */
    private static List<File> listStorageVolumes() {
        // The name must have exactly 9 characters with '-' at index 4.
        List<File> roots = new ArrayList<>();
        File rootFile = new File("/storage/");
        if (rootFile.exists() && rootFile.isDirectory() && rootFile.canRead()) {
            File[] rootFiles = rootFile.listFiles();
            if (rootFiles != null) {
                for (File toFile : rootFiles) {
                    if (toFile.isDirectory() && toFile.getName().length() == 9 && toFile.getName().charAt(4) == '-') {
                        roots.add(toFile);
                    }
                }
            }
        }
        return roots;
    }

    /**
     * Retrieves the set of external storage root paths.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Set<String> getKitKatStorageSet(Context context) {
        // Collects storage roots as canonical paths ending in /: roots of the secondary
        // app-specific dirs cut before /Android/data, SECONDARY_STORAGE, the known mount points
        // that exist, volume-id folders in /storage/ and the removable volumes. The primary app
        // dir is excluded.
        Set<String> roots = new HashSet<>();
        File[] fileDirs = context.getExternalFilesDirs("external");
        for (File file : fileDirs) {
            // The primary external files dir is skipped, so only secondary volumes are taken from
            // this list.
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    AppLog.warn("MFP.AppState", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    // /storage/XXXX-XXXX/Android/data/<package>/files/external is cut to
                    // /storage/XXXX-XXXX, then canonicalized and given a trailing /.
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                    }

                    if (!path.endsWith("/")) {
                        path += "/";
                    }
                    roots.add(path);
                }
            }
        }
        // The environment value is used as it is, without an existence check.
        String envSecondary = System.getenv("SECONDARY_STORAGE");
        if (envSecondary != null) {
            roots.add(!envSecondary.endsWith("/") ? envSecondary + "/" : envSecondary);
        }

        // check common mount points
        for (String mntPath : externalStorageCandidates) {
            File rootFile = new File(mntPath);
            if (rootFile.exists() && rootFile.isDirectory()) {
                if (!mntPath.endsWith("/")) {
                    mntPath = mntPath + "/";
                }
                roots.add(mntPath);
            }
        }

        // Volume-id folders, added with a trailing slash like every other entry of this set.
        File rootFile = new File("/storage/");
        if (rootFile.exists() && rootFile.isDirectory() && rootFile.canRead()) {
            File[] rootFiles = rootFile.listFiles();
            if (rootFiles != null) {
                for (File toFile : rootFiles) {
                    if (toFile.isDirectory() && toFile.getName().length() == 9 && toFile.getName().charAt(4) == '-') {
                        roots.add(toFile.getAbsolutePath() + "/");
                    }
                }
            }
        }

        // removable volumes
        List<String> rmVols = getRemovableVolumePaths(context);
        if (rmVols != null) {
            for (String rmv : rmVols) {
                if (!rmv.endsWith("/")) {
                    rmv += "/";
                }
                roots.add(rmv);
            }
        }
        return roots;
    }

    /**
     * Reads the storage volumes through reflection on StorageManager.getVolumeList and keeps the
     * paths of removable volumes that exist as directories. Any reflection failure ends the scan
     * and returns what was found so far.
     */
    public static List<String> getRemovableVolumePaths(Context context) {
        List<String> roots = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                StorageManager mgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> volClass = Class.forName("android.os.storage.StorageVolume");
                // getVolumeList, getPath and isRemovable are looked up by name through reflection.
                Method methodList = mgr.getClass().getMethod("getVolumeList");
                Method methodGetPath = volClass.getMethod("getPath");
                Method methodIsRemovable = volClass.getMethod("isRemovable");
                Object volObj = methodList.invoke(mgr);
                int len = Array.getLength(volObj);
                for (int i = 0; i < len; i++) {
                    Object volume = Array.get(volObj, i);
                    Boolean isRemovable = (Boolean) methodIsRemovable.invoke(volume);
                    if (isRemovable != null && isRemovable) {
                        String pathStr = (String) methodGetPath.invoke(volume);
                        File file = new File(pathStr);
                        if (file.exists() && file.isDirectory()) {
                            roots.add(pathStr);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return roots;
    }

    /**
     * Removes from every folder listing each file whose absolute path starts with the folder's
     * path. Any exception stops the loop.
     */
    public void removeFolderFromListings(BrowseEntry folder) {
        if (folder != null && this.folderListings != null) {
            try {
                for (Map.Entry<File, List<File>> e : this.folderListings.entrySet()) {
                    System.out.println(e.getKey() + "/" + e.getValue());
                    Iterator<File> it2 = e.getValue().iterator();
                    while (it2.hasNext()) {
                        if (it2.next().getAbsolutePath().startsWith(folder.file.getAbsolutePath())) {
                            it2.remove();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Collects granted tree uris: the older single key tree_root_uri, plus numbered keys from 1 up
     * to the first gap, at most 999.
     */
    public Set<String> getTreeRootUris() {
        SharedPreferences prefs = this.context.getSharedPreferences("tree_root_uri_preferences", Context.MODE_PRIVATE);
        Set<String> roots = new HashSet<>();
        if (prefs.contains("tree_root_uri")) {
            roots.add(prefs.getString("tree_root_uri", ""));
        }
        // Numbering starts at 1 and stops at the first missing index, matching how addTreeRootUri
        // writes it.
        for (int i = 1; i < 1000; i++) {
            String uriStr = prefs.getString("tree_root_uri_" + i, null);
            if (uriStr == null) {
                break;
            }
            roots.add(uriStr);
        }
        return roots;
    }

    /**
     * Rewrites every known uri under consecutive numbers from 1, including the new one, and
     * removes the older single key, so later reads see one scheme. The set drops a uri that is
     * already known.
     */
    public void addTreeRootUri(String uri) {
        SharedPreferences prefs = this.context.getSharedPreferences("tree_root_uri_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> roots = getTreeRootUris();
        roots.add(uri);
        // Set iteration order decides the numbering, which can change between calls.
        int i = 1;
        for (String root : roots) {
            if (root != null) {
                editor.putString("tree_root_uri_" + i, root);
                i++;
            }
        }
        if (prefs.contains("tree_root_uri")) {
            editor.remove("tree_root_uri");
        }

        editor.apply();
    }

    /**
     * Reads a foreign playlist file into importedPlaylist and creates a playlist from it, named
     * after the file. An empty track list only reports that the import finished, and an existing
     * name asks the UI for a decision instead.
     */
    public void importPlaylistFile(File pf) {
        if (pf == null || !pf.canRead() || !pf.isFile()) {
            return;
        }
        this.importFile = pf;
        this.importedPlaylist = PlaylistFiles.readPlaylistEntries(pf);

        // Both the track list and the second value must be present to continue.
        if (this.importedPlaylist == null || this.importedPlaylist.first == null ||
                this.importedPlaylist.second == null) {
            return;
        }
        if (this.importedPlaylist.first.size() == 0) {
            sendEvent(AppEvent.PLAYLIST_IMPORT_FINISHED);
            return;
        }

        // "road.m3u" and "road.m3u8" both give "road"; other extensions stay in the name.
        String playlistName = pf.getName();
        if (playlistName.endsWith(".m3u")) {
            playlistName = playlistName.substring(0, playlistName.length() - 4);
        } else if (playlistName.endsWith(".m3u8")) {
            playlistName = playlistName.substring(0, playlistName.length() - 5);
        }

        // fallback for playlist name
        if (playlistName.length() == 0) {
            playlistName = "playlist";
        }

        // playlist already exists
        if (instance.playlistFiles.contains(new File("playlist://" + playlistName))) {
            // The name is kept so that saveImportedPlaylist can rename later.
            this.importedPlaylistName = playlistName;
            sendEvent(AppEvent.PLAYLIST_IMPORT_NAME_ALREADY_EXISTS);
            return;
        }

        createImportedPlaylist(playlistName);
    }

    /**
     * Creates a playlist from the tracks read by importPlaylistFile: uncached tracks get entries,
     * the playlist goes to the front, and both its file and playlists.properties are written.
     * Details are queued, and the visible playlist list is refreshed when it is shown.
     */
    public void createImportedPlaylist(String playlistName) {
        if (this.importedPlaylist == null) {
            return;
        }

        File fileEntry = new File("playlist://" + playlistName);
        final BrowseEntry playlist = new BrowseEntry(fileEntry, 3, BrowseEntry.PLAYLISTS_VIEW, true);
        playlist.collapsed = true;
        playlist.visible = true;
        playlist.tag = playlistName;
        // The imported list is used directly, not copied.
        playlist.audioFiles = this.importedPlaylist.first;
        if (playlist.audioFiles == null) {
            return;
        }
        for (File track : playlist.audioFiles) {
            if (findEntry(track, false) == null) {
                BrowseEntry trackEntry = new BrowseEntry(track, 2, track.getParentFile(), false);
                this.entriesByFile.put(track, trackEntry);
            }
        }
        playlist.updateSummary();

        this.playlistFiles.add(0, playlist.file);
        this.entriesByFile.put(playlist.file, playlist);

        PlaylistFiles.savePlaylist(playlist, this.getPlaylistsDirectory(false));
        File playlistProperties = new File(instance.getPlaylistsDirectory(false).getParentFile(), "playlists.properties");
        PlaylistFiles.writePlaylistFile(this.playlistFiles, playlistProperties);
        this.queueDetailsScan(playlist);

        sendEvent(AppEvent.PLAYLIST_IMPORT_FINISHED);
        if (instance.listEntry != null && instance.listEntry.isPlaylist) {
            sendEvent(AppEvent.REFRESH_LIST_VIEW_ADAPTER);
        }
    }

    /**
     * Renames the playlist to importedPlaylistName through PlaylistFiles and caches it under its
     * new key when the rename succeeds.
     */
    public void saveImportedPlaylist(BrowseEntry playlist) {
        if (PlaylistFiles.renamePlaylist(playlist, this.playlistFiles,
                this.importedPlaylistName,
                instance.getPlaylistsDirectory(false))) {
            this.entriesByFile.put(playlist.file, playlist);
        }
    }

    /**
     * True for the two musician modes that include endOfTrack.
     */
    public boolean isEndOfTrackMode() {
        return musicianMode.equals("endOfTrack") ||
                musicianMode.equals("selectionAndEndOfTrack");
    }

    public boolean isSelectionOfTrackMode() {
        return musicianMode.equals("selectionOfTrack") ||
                musicianMode.equals("selectionAndEndOfTrack");
    }

    /**
     * Starts with an empty list and fills it only when the store prepares successfully; failures
     * leave it empty.
     */
    private void initRecentFolders() {
        this.recentFolders = new LinkedList<>();
        try {
            if (!this.recentFolderStore.prepare()) {
                return;
            }
            this.recentFolderStore.load(this.recentFolders);
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps the opened folder as the one shown after the next startup.
     */
    public void rememberFolder(BrowseEntry folder) {
        if (folder != null && folder.file != null) {
            folderToBeShownAfterStartup = folder.file.getAbsolutePath();
        }
    }

    /**
     * Moves file to the front, removing an earlier copy, and records the play time in the store.
     * Above 500 entries the oldest is dropped from memory. Failures are ignored.
     */
    public void addRecentFolder(File file) {
        if (file == null) {
            return;
        }
        try {
            this.recentFolders.remove(file);
            this.recentFolders.addFirst(file);
            this.recentFolderStore.saveFolderPlayed(file, System.currentTimeMillis());
            // The cap applies only to the in-memory list.
            if (this.recentFolders.size() > 500) {
                this.recentFolderStore.prepare();
                this.recentFolders.removeLast();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the cached shuffled list for folder unless reshuffle is set or another folder is
     * asked for. / shuffles a copy of the track pool, and other folders shuffle a copy of their
     * listing, so the sources keep their order.
     */
    public List<File> getShuffledFolderList(File folder, boolean reshuffle) {
        if (folder == null) {
            return null;
        }
        // A cache hit returns the same list object and order, so shuffleIndex stays valid between
        // calls.
        if (!reshuffle && this.lastFolderListKey != null && folder.equals(this.lastFolderListKey)) {
            return this.lastFolderList;
        }
        if (folder.equals(new File("/"))) {
            // For "/" a copy of audioFiles is shuffled, so the track pool keeps all its tracks.
            this.lastFolderList = new ArrayList<>(this.audioFiles);
            this.lastFolderListKey = new File("/");
        } else if (this.folderListings.get(folder) != null) {
            this.lastFolderList = new ArrayList<>(this.folderListings.get(folder));
            this.lastFolderListKey = folder;
        }
        shuffleFolders(this.lastFolderList);
        return this.lastFolderList;
    }

    /**
     * A single item is kept as is. Lists of 2 or 3 are only shuffled; lists of 4 or more also lose
     * recently played folders.
     */
    private void shuffleFolders(List<File> list) {
        if (list != null) {
            try {
                if (list.size() == 1) {
                    return;
                }
                try {
                    Collections.shuffle(list);
                } catch (Exception ex) {
                }
                if (list.size() < 4) {
                    return;
                }
                removeRecentFolders(list);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Removes recently played folders from the list, at most half of its entries.
     */
    public void removeRecentFolders(List<File> list) {
        // Removes recently played folders from list, newest first, up to half its size. Example: a
        // list of 10 can lose at most 5, even if 8 of its folders are recent.
        if (list == null) {
            return;
        }
        // Integer division: 5 entries allow 2 removals.
        int maxRemovals = list.size() / 2;
        Set<File> contained = new HashSet<>(list);
        int removed = 0;
        for (File file : this.recentFolders) {
            if (removed >= maxRemovals) {
                break;
            }
            if (contained.contains(file) && list.remove(file)) {
                removed++;
            }
        }
    }

    public void notifyMultiselectChanged() {
        sendEvent(AppEvent.MULTISELECTION_CHANGED);
    }

    /**
     * Asks the free version to export its preferences and imports the exported file.
     */
    public void exportPreferencesAsync() {
        // Marks the import as done and saves before anything else, so the offer is not repeated
        // after a failure. Then every receiver of the export action is asked to write its
        // preferences to a time-stamped JSON file, and that file is imported once it appears.
        this.fullVersionPrefsImported = true;
        this.savePreferences();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The milliseconds in the name keep repeated exports from reusing a file.
                String fileName = "MusicFolderPlayer_free_"
                        + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date()) + ".json";
                File dataFolder = context.getExternalFilesDir(null);
                File folder;
                // The same folder choice as getPlaylistsDirectory: beside the app-specific data
                // area when the path holds the package segment, otherwise under external storage.
                if (dataFolder != null && dataFolder.getAbsolutePath().contains("/de.calbeto.musicfolderplayer")) {
                    String path = dataFolder.getAbsolutePath();
                    int pos = path.indexOf("/de.calbeto.musicfolderplayer");
                    folder = new File(path.substring(0, pos), "MusicFolderPlayer");
                    folder.mkdirs();
                } else {
                    folder = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer");
                }

                File prefsFile;
                if (folder != null && folder.exists() && folder.isDirectory()) {
                    prefsFile = new File(folder, fileName);
                } else {
                    prefsFile = new File(Environment.getExternalStorageDirectory(), fileName);
                }

                // The target path travels in the filename extra.
                Intent intent = new Intent("de.calbeto.musicfolderplayer.EXPORT_PREFERENCES");
                intent.putExtra("filename", prefsFile.getAbsolutePath());
                broadcastToReceivers(context, intent);

                // wait for the exported file
                int count = 0;
                // Waits up to 50 × 250 ms = 12.5 s for the file to appear, then 1 s more once it
                // exists.
                while (count < 50) {
                    try {
                        Thread.sleep(250L);
                        if (!prefsFile.exists()) {
                            count++;
                            continue;
                        }
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                    break;
                }
                if (!prefsFile.exists()) {
                    sendEvent(AppEvent.FREE_VERSION_PREFERENCES_IMPORT_FAILED);
                }

                // Success or failure of the import is reported through events.
                if (AppState.this.importPreferences(prefsFile)) {
                    sendEvent(AppEvent.FREE_VERSION_PREFERENCES_IMPORT_SUCCESS);
                } else {
                    sendEvent(AppEvent.FREE_VERSION_PREFERENCES_IMPORT_FAILED);
                }
            }
        }).start();
    }

    /**
     * Sends the intent explicitly to every receiver that handles it.
     */
    private static void broadcastToReceivers(Context context, Intent intent) {
        // Resolves each receiver of the intent and sends it a copy addressed to that component
        // explicitly. Any failure ends the loop.
        try {
            for (ResolveInfo resolveInfo : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // Each receiver gets its own copy, so setting the component does not change the
                // intent for the next one.
                Intent msgIntent = new Intent(intent);
                msgIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                context.sendBroadcast(msgIntent);
            }
        } catch (Exception ex) {
        }
    }

    private void prepareExtensions() {
    }

    private void prepareIntegrations() {
    }

    private void prepareServices() {
    }

    public static String getAppFolderName(boolean freeVersion) {
        return freeVersion ? "MusicFolderPlayer-free" : "MusicFolderPlayer-full";
    }

    public void onPreferenceChanged(String key, String value) {
    }

    public void onPlaybackEvent(String event, String path, long time) {
    }

    public void onEventName(String source) {
    }

    /**
     * Runs scanFolders off the calling thread and marks the refresh finished when it returns.
     */
    public class RefreshThread extends Thread {
        private boolean reloadRoots = false;
        private boolean notifyDone = false;

        public RefreshThread(boolean reloadRoots, boolean notifyDone) {
            this.reloadRoots = reloadRoots;
            this.notifyDone = notifyDone;
        }

        @Override
        public void run() {
            // Looper.prepare lets code on this thread create Handlers. scanInProgress is cleared
            // first so that scanFolders publishes its result.
            Looper.prepare();
            scanInProgress = false;
            scanFolders(reloadRoots, notifyDone);
            refreshFinished = true;
        }
    }

    /**
     * Scans the audio root folders.
     */
    private class RootScanThread extends Thread {
        /**
         * Passed to loadRootFolders as addOnly, so a refresh only adds newly detected roots, while
         * a plain scan replaces them.
         */
        private boolean refreshRoots = false;
        private boolean showFinished = false;
        private boolean showPartialFinished = false;

        public RootScanThread(boolean refreshRoots, boolean showFinished, boolean showPartialFinished) {
            this.refreshRoots = refreshRoots;
            this.showFinished = showFinished;
            this.showPartialFinished = showPartialFinished;
        }

        @Override
        public void run() {
            // Looper.prepare lets code on this thread create Handlers. scanInProgress is cleared
            // before detection.
            Looper.prepare();
            scanInProgress = false;

            // Detection always runs here; refreshRoots only chooses between merging and replacing
            // the roots.
            List<File> added = loadRootFolders(true, refreshRoots);
            rootFoldersScanned = true;
            savePreferences();
            // A full refresh pauses 500 ms before reporting.
            if (refreshRoots && !showPartialFinished) {
                try {
                    sleep(500L);
                } catch (InterruptedException e) {
                }
            }

            if (showFinished) {
                sendEvent(AppEvent.ROOT_FOLDER_SCAN_FINISHED);
            }
            if (showPartialFinished && added != null && added.size() > 0) {
                sendEvent(AppEvent.ROOT_BACKGROUND_FOLDER_SCAN_FINISHED);
            }
        }
    }

    /**
     * Scans shuffle sources in the background: the anchor folder when one is set, otherwise every
     * root.
     */
    private class PreloadThread extends Thread {
        @Override
        public void run() {
            // The check and the set are not atomic, so this only keeps apart preloads that start
            // at different times.
            if (preloadRunning) {
                return;
            }
            preloadRunning = true;

            // Nothing is scanned once the instance has been marked stopped.
            if (running) {
                if (instance.anchorEntry != null) {
                    folderScanner.scanShuffleFolder(anchorEntry.file);
                } else {
                    folderScanner.scanAllRoots();
                }
            }

            preloadRunning = false;
        }
    }

    /**
     * Fills the listing for one folder and exposes its progress through loading.
     */
    private class FolderLoadThread extends Thread {
        /**
         * Polled by getNextFolderEntry to decide whether waiting for the listing is worth it.
         */
        public boolean loading;
        private File folder;

        public FolderLoadThread(File folder) {
            this.folder = folder;
        }

        @Override
        public void run() {
            // The flag stays false when the app is already stopped, so waiters do not wait for
            // this thread.
            if (running) {
                this.loading = true;
                folderScanner.loadFolderListing(this.folder);
                this.loading = false;
            }
        }
    }

    /**
     * Loads the details of queued folders and of the folders of queued favorites and playlists.
     */
    private class DetailsScanThread extends Thread {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // Looper.prepare lets code on this thread create Handlers.
            Looper.prepare();
            long lastActivity = System.currentTimeMillis();
            // Runs while the app is running and there is queued work, or the last processed entry
            // was less than 20 s ago. After that the thread ends, and queueDetailsScan starts a
            // new one.
            while (running && (detailsQueue.size() != 0 || System.currentTimeMillis() - lastActivity < 20000L)) {
                BrowseEntry entry = detailsQueue.poll();
                // Only folder-like entries with entry.folders set are processed. Anything else,
                // including an empty poll, costs a 1 s sleep.
                if (entry != null && entry.file != null && (entry.file.isDirectory() || entry.sortable ||
                        entry.forceRoot || entry.isPlaylist || entry.visible) && entry.folders != null) {
                    lastActivity = System.currentTimeMillis();
                    // An unloaded entry is loaded first. If it is the visible list, the adapter is
                    // told to refresh.
                    if (!entry.loaded) {
                        BrowseEntry loadedEntry = getFolderEntry(entry.file);
                        if (loadedEntry == null) {
                            continue;
                        }
                        if (instance != null && instance.listEntry != null && entry == instance.listEntry) {
                            sendEvent(AppEvent.UPDATE_LIST_ENTITY_ADAPTER);
                        }
                        entry = loadedEntry;
                    }
                    ArrayList<File> folderList;
                    // entry.folders is copied before iterating, so the loop doesn't see later
                    // changes to it.
                    synchronized (AppState.this) {
                        folderList = (ArrayList<File>) entry.folders.clone();
                    }
                    // For favorites, the folders come from the parents of existing tracks instead
                    // of entry.folders.
                    if (entry.forceRoot && entry.audioFiles != null) {
                        // Parents of tracks that no longer exist are not included.
                        folderList = new ArrayList<>();
                        for (File track : entry.audioFiles) {
                            if (track != null && track.exists()) {
                                File parentFile = track.getParentFile();
                                if (!folderList.contains(parentFile)) {
                                    folderList.add(parentFile);
                                }
                            }
                        }
                    }
                    // For the playlists root, the folders come from the tracks of every playlist
                    // listed in entry.folders.
                    if (entry.isPlaylist) {
                        ArrayList<File> trackFolders = new ArrayList<>();
                        for (File playlist : folderList) {
                            BrowseEntry playlistEntry = findEntry(playlist, false);
                            if (playlistEntry != null && playlistEntry.audioFiles != null) {
                                for (File track : playlistEntry.audioFiles) {
                                    File parentFile = track.getParentFile();
                                    if (!trackFolders.contains(parentFile)) {
                                        trackFolders.add(parentFile);
                                    }
                                }
                            }
                        }
                        folderList = trackFolders;
                    }
                    // A cached but unloaded folder is loaded and announced. A loaded one is
                    // announced again only if it loaded less than 5 s ago. Folders not in the
                    // cache are loaded without an event.
                    for (File folder : folderList) {
                        if (entriesByFile.containsKey(folder)) {
                            BrowseEntry folderEntry = entriesByFile.get(folder);
                            if (folderEntry != null && !folderEntry.loaded) {
                                if (getFolderEntry(folderEntry.file) != null) {
                                    sendEventWithEntry(AppEvent.DETAILS_SCAN_FINISHED, folderEntry);
                                }
                            } else if (folderEntry != null && System.currentTimeMillis() - folderEntry.loadTime < 5000L) {
                                sendEventWithEntry(AppEvent.DETAILS_SCAN_FINISHED, folderEntry);
                            }
                        } else {
                            getFolderEntry(folder);
                        }
                        // && binds tighter than ||: only favourites and playlist containers go on
                        // to fill track details from the media store, and only while an instance
                        // exists.
                        if (!entry.forceRoot && !entry.isPlaylist || instance == null) {
                            continue;
                        }
                        BrowseEntry detailsEntry = getFolderEntry(folder);
                        if (instance != null && detailsEntry != null) {
                            instance.loadTrackDetails(detailsEntry, false);
                        }
                    }
                    continue;
                }
                // Entries that do not qualify, and empty polls, cost a one-second pause before the
                // next poll.
                try {
                    sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Stored by name in the listViewAdType preference. UNSET is the default when nothing is
     * stored.
     */
    public enum AdType {
        UNSET,
        BANNER,
        NATIVE
    }
}
