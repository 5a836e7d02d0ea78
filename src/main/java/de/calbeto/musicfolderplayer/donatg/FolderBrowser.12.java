package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rey.material.widget.Button;
import com.rey.material.widget.Slider;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity behind the pager with the list, playing-now, equalizer and car-controls pages. Playback
 * calls go to PlayerService, and each one does nothing while playerService is null.
 */
public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
        com.mikepenz.materialdrawer.c_2.a_2, com.rey.material.widget.Slider.a_2, com.rey.material.widget.Slider.b, ItemClickListener {

    /**
     * Static, so every instance of this activity shares this one set for the life of the process.
     */
    public static final Set openFolders = new HashSet<>();

    private static enum ViewMode {
        PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW
    }
    private ViewMode viewMode = ViewMode.LIST_VIEW;

    private static enum FabState {
        INVISIBLE,
        ADD_ROOT_FOLDER,
        ADD_PLAYLIST,
        FINISH_DRAG_SORT,
    }

    /**
     * Holds the activity only weakly, so a queued or delayed message cannot keep a finished
     * activity alive. A message is dropped once the activity has been collected or its destroyed
     * flag is set.
     */
    private static class BrowserHandler extends Handler {
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            super();
            browserRef = new WeakReference<FolderBrowser>(browser);
        }

        @Override
        public void handleMessage(Message m) {
            FolderBrowser browser = browserRef.get();
            // setPaused also writes destroyed, so messages that arrive while paused are dropped as
            // well.
            if (browser != null && !browser.destroyed) {
                browser.processMessage(m);
            }
        }
    }

    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            // The cast passes null as the whole params array rather than an array holding one
            // null. The thread pool lets these tasks run in parallel instead of one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, service);
        }
    }

    private TableLayout trackDetailsTable;
    private TextView composerText;
    private TextView composerTitleText;
    private TextView writerText;
    private TextView writerTitleText;
    private TextView genreText;
    private TextView genreTitleText;
    private TextView trackNumberText;
    private TextView trackNumberTitleText;
    private TextView createdText;
    private TextView createdTitleText;
    private TextView bitrateText;
    private TextView bitrateTitleText;
    private TextView fileText;
    private TextView fileTitleText;
    private TextView lyricsTitleText;
    private TextView noLyricsText;
    private TextView lyricsText;
    private ImageView coverImage;
    private ImageView albumArt;
    private TextView titleView;
    private TextView artistText;
    private LinearLayout playingNowLayout;
    private TextView albumView;
    private LinearLayout imageAndTrackLayout;
    private LinearLayout bassLayout;
    private LinearLayout bottomBar;
    private LinearLayout backlightPanel;
    private LinearLayout sleepTimerPanel;
    private AppState browserState;
    private boolean destroyed;
    private boolean bound;
    private PlayerService playerService;
    private FolderModel folderModel;
    private LinearLayoutManager layoutManager;
    private FastScroller fastScroller;
    private ImageLoader imageLoader;
    private int backlightSetting;
    private TableLayout eqPresetTable;
    private List<Slider> sliders;
    private List<TextView> bandLabels;
    private List<ToggleButton> presetButtons;
    private TextView activePresetLabel;
    private FolderListAdapter listAdapter;
    private final BrowserHandler handler = new BrowserHandler(this);
    private MenuItem favoriteRemoveItem;
    private MenuItem addItem;
    private ContextMenuRecyclerView recyclerView;
    private LinearLayout equalizerBandsLayout;
    private Button nextButton;
    private Button prevButton;
    public int pageLimit = 18;
    private Button shuffleButton2;
    private ImageView albumArtView;
    private boolean layoutPending;
    private boolean folderLoaded;
    private boolean initialized = false;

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

            if (preset.key.equals(browserState.activePresetName)) {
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
            slider.setEnabled(browserState.activeEqualizerPreset.enabled);
            slider.setOnPositionChangeListener(new com.rey.material.widget.Slider.a_2() {

                @Override
                public void a(Slider view, boolean fromUser, float oldValue, float newValue, int oldPos, int newPos) {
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

            slider.setOnThumbPressedListener(new com.rey.material.widget.Slider.b() {

                @Override
                public void a_() {
                }

                // applySettings runs from this callback, not from every position change above.
                @Override
                public void b_() {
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
            showTrackView(browserState.listEntry);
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

    private void clearAdapterSelection() {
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
            listAdapter = new FolderListAdapter(this, browserState, imageLoader, backlightSetting, this);
            attachRecyclerView(false);
        } else {
            if (recyclerView != null) {
                attachRecyclerView(true);

                // Stays true until the first global layout callback below.
                layoutPending = true;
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

                        layoutPending = false;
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
    private void scrollToTrack(BrowseEntry entry) {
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
            playerService.releaseMediaPlayers();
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
            return playerService.getPosition();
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
            playerService.savePlaybackProgress();
        }
    }

    public void applyVolume(float volume) {
        if (playerService != null) {
            playerService.applyVolume(volume);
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
            playerService.playPrevious(restartTrack);
        }
    }

    private void playNext(boolean restartTrack, boolean crossfadeStarted) {
        if (playerService != null) {
            playerService.playNext(restartTrack, crossfadeStarted);
        }
    }

    /**
     * Writes the same flag into destroyed, which is what BrowserHandler checks. The service
     * receives the same value as its shutting-down flag.
     */
    private void setPaused(boolean paused) {
        destroyed = paused;

        if (playerService != null) {
            playerService.setShuttingDown(paused);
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
            playerService.setEqualizerBands(equalizerBands);
        }
    }

    private void savePlayerState() {
        if (playerService != null) {
            playerService.pushUndoState();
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
            browserState.favoritesPlaying = true;
            browserState.playingPlaylist = false;
        } else if (browserState.listEntry != null && browserState.listEntry.visible && browserState.containsEntryFile(currentEntry, browserState.listEntry)) {
            browserState.playingPlaylist = true;
            browserState.favoritesPlaying = false;
            browserState.playingListEntry = browserState.listEntry;
        } else {
            browserState.playingPlaylist = false;
            browserState.favoritesPlaying = false;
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
        if (browserState == null || bassLayout == null || bottomBar == null || backlightPanel == null || sleepTimerPanel == null) {
            return;
        }

        if (viewMode == ViewMode.LIST_VIEW) {
            if (browserState.dragSortActive) {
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
            bassLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            backlightPanel.setVisibility(View.GONE);
            sleepTimerPanel.setVisibility(View.GONE);
            return;
        }

        if (playingNowLayout != null) {
            playingNowLayout.setVisibility(View.VISIBLE);
        }

        // This method shows the sleep panel but hides it only when no track is loaded.
        if (browserState.showSleepPanel) {
            sleepTimerPanel.setVisibility(View.VISIBLE);
        }

        updateViewSwitchButtons();

        switch (viewMode) {
            case LIST_VIEW:
            case PLAYING_NOW_VIEW:
                // controlsMode 0 hides all control panels on the list and playing-now pages.
                if (browserState.controlsMode == 0) {
                    bassLayout.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                    backlightPanel.setVisibility(View.GONE);
                } else {
                    bassLayout.setVisibility(View.VISIBLE);

                    if (browserState.showSeekbar) {
                        bottomBar.setVisibility(View.VISIBLE);
                    } else {
                        bottomBar.setVisibility(View.GONE);
                    }
                    if (browserState.showSeekButtons) {
                        backlightPanel.setVisibility(View.VISIBLE);
                    } else {
                        backlightPanel.setVisibility(View.GONE);
                    }
                }
                break;

            case EQUALIZER_VIEW:
                bottomBar.setVisibility(View.GONE);
                backlightPanel.setVisibility(View.GONE);

                if (browserState.controlsMode == 0) {
                    bassLayout.setVisibility(View.GONE);
                } else {
                    bassLayout.setVisibility(View.VISIBLE);
                }

                setFabState(FabState.INVISIBLE);
                break;

            case CAR_SPORTS_VIEW:
                bassLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                backlightPanel.setVisibility(View.GONE);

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
}
