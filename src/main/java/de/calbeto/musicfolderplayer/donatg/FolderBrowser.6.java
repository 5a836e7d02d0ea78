package de.calbeto.musicfolderplayer.donatg;

import support.ads.core.AdManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, ItemClickListener
{
	private static final String SAVED_STATE_SCROLL_POS = "scrollPosition";
	private static final String SAVED_STATE_SCROLL_POS_OFFSET = "scrollPositionOffset";

	private boolean folderLoaded;
	/**
	 * Static, so the flag is shared by every instance of this activity and survives recreation of
	 * any one instance.
	 */
	private static boolean created = false;
	
	/**
	 * Static, so the set is shared across activity instances.
	 */
	public static final Set openFolders = new HashSet();

	private boolean dragSortEnabled;
	private FileChooserDialog dragSortAdapter;
	private TextView titleText2;
	private TextView favoritesView;
	private TextView durationView;
	private android.widget.ImageButton folderListButton;
	private android.widget.ImageButton equalizerButton;
	private android.widget.ImageButton addButton;
	private ImageView coverImage;
	private LinearLayout backlightPanel;
	private TextView countView;

	private enum ViewMode
	{
		PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW
	}
	private enum FabState
	{
		INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT
	}
	private ViewMode viewMode = ViewMode.LIST_VIEW;

	private CustomViewPager viewPager;
	private BrowserPagerAdapter pagerAdapter;
	
	private LinearLayout bassLayout;
	private LinearLayout sleepTimerPanel;
	private LinearLayout bottomBar;
	
	private ImageButton playButton;
	private ImageButton nextButton;
	private Button prevButton;
	private Button seekButton2;
	private Button nextButton2;
	private Button shuffleButton2;

	private int arrowDownDrawable;
	private int arrowUpDrawable;
	
	private ImageButton shuffleButton;
	private MenuItem shuffleMenuItem;
	private MenuItem menuItemSleep;
	private MenuItem searchMenuItem;
	private MenuItem sortMenuItem;
	private MenuItem settingsMenuItem;
	private boolean isPaused = false;

	private int nextIconRes;
	private AppState browserState;
	private int folderSortMode;

	private boolean destroyed;

	private Slider seekSlider;
	private Slider seekSlider2;
	private OutlineTextView titleText;
	private TextView currentTimeView;
	private TextView currentTimeView2;
	private ContextMenuRecyclerView recyclerView;
	private TextView artistText;
	private TextView artistView;
	private ImageView albumArtView;
	private TextView albumView;
	private TextView bitrateText;
	private TextView bitrateTitleText;
	private TextView genreText;
	private TextView yearText;
	private TextView pathText;
	private TableLayout trackInfoTable;
	private long startTime;
	private LinearLayoutManager layoutManager;
	private FloatingActionButton actionFab;
	private AdManager adManager;
	private TextView balanceOverlay;
	private c_2 drawer;
	private WindowManager windowManager;
	private boolean bound;
	private ProgressTask adapter;
	private FolderListAdapter listAdapter;
	private PlayerService playerService;
	private int displayWidth = -1;
	private int displayHeight = -1;
	
	static class ServiceTaskRunner
	{
		@SuppressLint("NewApi")
		static void executeOnPool(AsyncTask<PlayerService, Integer, Void> task, PlayerService service)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{service});
		}
	}

	private final BrowserHandler handler = new BrowserHandler(this);


	private long lastTouchTime;
	
	private void reloadLibrary(boolean refreshMetadata)
	{
		// Playback is reset and the navigation history cleared before the progress dialog and the
		// new scan start, so no stale entry stays selected during the scan.
		this.browserState.loadRootFolders(false, false);
		this.playerSkipNext();
		this.playerPlay();
		this.playerPause();
		this.updateRepeatButton();
		
		if (playerService != null)
		{			
			this.playerService.stopForegroundNotification();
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
		if (bassLayout != null)
		{
			bassLayout.setVisibility(View.GONE);
		}
		if (bottomBar != null)
		{
			bottomBar.setVisibility(View.GONE);
		}
		if (sleepTimerPanel != null)
		{
			sleepTimerPanel.setVisibility(View.GONE);
		}
		if (backlightPanel != null)
		{
			backlightPanel.setVisibility(View.GONE);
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
				this.browserState.pendingRefresh = true;
				this.browserState.startScan(true, true, true);
			}
			else
			{
				this.browserState.pendingRefresh = true;
				this.browserState.startScan(true, true, true);
				this.openFolder(this.browserState.getEntryForActivity(this.browserState.listEntry, this), false);
				if (this.browserState.currentEntry != null)
				{
					// re-resolve the current entry against the freshly scanned folder data
					BrowseEntry currentEntry = this.browserState.getEntryOrNull(this.browserState.currentEntry.file, false);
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
		this.bassLayout = (LinearLayout)this.findViewById(R.id.button_panel);
		this.bottomBar = (LinearLayout)this.findViewById(R.id.seekbar_panel);
	
		this.sleepTimerPanel = (LinearLayout)this.findViewById(R.id.sleeptimer_panel);
		this.durationView = (TextView)this.findViewById(R.id.sleep_time_left);
		this.backlightPanel = (LinearLayout)this.findViewById(R.id.seekbuttons_panel);

		this.pagerAdapter = new BrowserPagerAdapter();
		this.viewPager = (CustomViewPager)this.findViewById(R.id.viewpager);
		this.viewPager.setAdapter(this.pagerAdapter);
		// The current page is chosen after the adapter is set and before the listener is attached,
		// so this initial selection does not reach onPageSelected.
		this.viewPager.setCurrentItem(this.getPagerIndex(this.viewMode));
		this.viewPager.setOnPageChangeListener(this);
		this.viewPager.setSwipeGestureEnabled(!this.browserState.disableViewPagerSwipe);
		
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

		this.addButton = (android.widget.ImageButton)this.findViewById(R.id.car_mode_button);
		this.addButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				FolderBrowser.this.viewMode = ViewMode.CAR_SPORTS_VIEW;
				FolderBrowser.this.viewPager.setCurrentItem(FolderBrowser.this.getPagerIndex(ViewMode.CAR_SPORTS_VIEW), true);
			}
		});
				
		if (AppState.equalizerSupported)
		{
			this.addButton.setOnLongClickListener(new View.OnLongClickListener(){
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
		
		this.nextButton = (ImageButton)this.findViewById(R.id.play_button);
		this.nextButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				playerPrevious();				
			}
		});
		
		this.nextButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				showPlaybackOptionsMenu(nextButton);
				return true;
			}});
		
		this.updateRepeatButton();
		
		this.shuffleButton = (ImageButton)this.findViewById(R.id.next_button);
		this.shuffleButton.setImageResource(nextIconRes);
		this.shuffleButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				// Consumes the long press so the click action is not triggered as well.
				isPaused = true;
				return true;
			}});  
		
		this.shuffleButton.setOnTouchListener(touchListener);
		
		this.shuffleButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isPlayerPlaying())
				{
					playerPlay();
				}
				savePlayerState();
				setPlayerCrossfade(false, true);			
			}
		});
		
		this.updateShuffleButton();

		this.playButton = (ImageButton)this.findViewById(R.id.prev_button);
		if (this.browserState.customPrevIcon)
		{
			this.playButton.setImageResource(this.folderSortMode);
		}
		this.playButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if (isPlayerPlaying())
				{
					playerPlay();
				}
				setPlayerRepeat(false);
			}
		});
		this.playButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});		
		this.playButton.setOnTouchListener(touchListener);
		
		this.prevButton = (Button)this.findViewById(R.id.seek_button_1);
		// Buttons 1 and 2 show the up arrow on the right only when they seek forward. Buttons 3
		// and 4 instead show the down arrow on the left only when they seek backward.
		if (this.browserState.seekButton1Forward)
		{
			this.prevButton.setCompoundDrawablesWithIntrinsicBounds ( 0 , 0, this.arrowUpDrawable , 0 );
		}
		// Single-digit values get larger text. For example, "5s" is shown at 16 and "30%" at 12.
		// The suffix is "s" for seconds and "%" for a share of the track.
		this.prevButton.setTextSize(this.browserState.seekButton1Value < 10 ? 16 : 12);
		this.prevButton.setText(this.browserState.seekButton1Value + (this.browserState.seekButton1Seconds ? "s" : "%"));	
		this.prevButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(0);
			}
		});
		this.prevButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.prevButton.setOnTouchListener(touchListener);
		
		this.seekButton2 = (Button)this.findViewById(R.id.seek_button_2);
		if (this.browserState.seekButton2Forward)
		{
			this.seekButton2.setCompoundDrawablesWithIntrinsicBounds ( 0 , 0, this.arrowUpDrawable , 0 );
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
		this.seekButton2.setOnTouchListener(touchListener);

		this.nextButton2 = (Button)this.findViewById(R.id.seek_button_3);
		if (!this.browserState.seekButton3Forward)
		{
			this.nextButton2.setCompoundDrawablesWithIntrinsicBounds (this.arrowDownDrawable, 0, 0, 0);
		}
		this.nextButton2.setTextSize(this.browserState.seekButton3Value < 10 ? 16 : 12);
		this.nextButton2.setText(this.browserState.seekButton3Value + (this.browserState.seekButton3Seconds ? "s" : "%"));
		this.nextButton2.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(2);
			}
		});
		this.nextButton2.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.nextButton2.setOnTouchListener(touchListener);
		
		this.shuffleButton2 = (Button)this.findViewById(R.id.seek_button_4);
		if (!this.browserState.seekButton4Forward)
		{
			this.shuffleButton2.setCompoundDrawablesWithIntrinsicBounds (this.arrowDownDrawable, 0, 0, 0);
		}
		this.shuffleButton2.setTextSize(this.browserState.seekButton4Value < 10 ? 16 : 12);
		this.shuffleButton2.setText(this.browserState.seekButton4Value + (this.browserState.seekButton4Seconds ? "s" : "%"));								    
		this.shuffleButton2.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				seekByButton(3);
			}
		});
		this.shuffleButton2.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v)
			{
				isPaused = true;
				return true;
			}});
		this.shuffleButton2.setOnTouchListener(touchListener);

		this.seekSlider2 = (Slider)this.findViewById(R.id.music_seekbar);
        this.seekSlider2.setOnPositionChangeListener(this);
        this.seekSlider2.setOnThumbPressedListener(this);
        
        this.currentTimeView = (TextView)this.findViewById(R.id.current_time);
        this.currentTimeView2 = (TextView)this.findViewById(R.id.total_time);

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
		if (this.browserState.seekButtonsMode == 0)
		{
			this.backlightPanel.setVisibility(View.GONE);
		}
		else
		{
			if (this.browserState.showSeekButtons && this.viewMode == ViewMode.LIST_VIEW)
			{
				this.backlightPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				this.backlightPanel.setVisibility(View.GONE);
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
		
		if (this.browserState.seekButtonsMode != 0 && this.seekSlider2 != null)
		{
			this.setPlaybackPosition(this.getPlayerPosition(), false);
		}
	}
	
	private void updateViewSwitchButtons()
	{
		// Nothing is done until all three buttons are bound.
		if (this.folderListButton == null || this.equalizerButton == null || this.addButton == null)
		{
			return;
		}
		
		if (this.viewMode == ViewMode.LIST_VIEW)
		{
			this.folderListButton.setVisibility(View.GONE);
			if (AppState.equalizerSupported)
			{
				this.equalizerButton.setVisibility(View.VISIBLE);
				this.addButton.setVisibility(View.GONE);
			}
			else
			{
				this.equalizerButton.setVisibility(View.GONE);
				this.addButton.setVisibility(View.VISIBLE);
			}
		}
		else if (this.viewMode == ViewMode.EQUALIZER_VIEW)
		{
			if (this.browserState.disableViewPagerSwipe)
			{
				this.addButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.addButton.setVisibility(View.GONE);
			}
			this.equalizerButton.setVisibility(View.GONE);
			this.folderListButton.setVisibility(View.VISIBLE);
		}
		else if (this.viewMode == ViewMode.CAR_SPORTS_VIEW)
		{
			this.addButton.setVisibility(View.GONE);
			if (AppState.equalizerSupported)
			{
				this.equalizerButton.setVisibility(View.GONE);
				this.addButton.setVisibility(View.GONE);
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
			this.addButton.setVisibility(View.GONE);
			this.equalizerButton.setVisibility(View.GONE);
			this.addButton.setVisibility(View.GONE);
		}
	}
	
	private void seekByButton(int index)
	{
		if (this.browserState.seekButtonsMode == 0)
		{
			return;
		}
		
		this.savePlayerState();
		
		// The player state is already saved even when no position is available and the seek is
		// abandoned.
		Integer pos = this.getPlayerPosition();
		if (pos == null)
		{
			return;
		}
		
		int duration = this.getPlayerDuration();
		int seconds = pos.intValue() / 1000;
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
			// A failure in playQueueItem is ignored so the displayed position is still updated
			// below.
			try
			{
				this.playQueueItem(newPos, false);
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
		if (this.folderLoaded)
		{
			return;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (this.folderLoaded)
		{
			return;
		}
		
		created = true;
		this.lastTouchTime = System.currentTimeMillis(); 
		this.browserState.resumed = true;
		
		if (this.playerService != null)
		{
			this.playerService.acquireWakeLock(this.browserState.backlightSetting, false);
			this.browserState.sendEvent(AppEvent.START_PROGRESS_TASK);
		}

		this.browserState.resumedOnce = false;
		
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
		
		if (this.browserState.seekButtonsMode != 0 && this.seekSlider2 != null)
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
			this.drawer.a(outState);
		}
	}
	
	@Override
	protected void onPause()
	{
		// The static flag is cleared before the superclass runs and before the folderLoaded early
		// return, so it is reset in every case.
		created = false;
		super.onPause();
		
		if (this.folderLoaded)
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
		
		this.browserState.resumed = false;
		
		if (this.adapter != null)
		{
			this.adapter.cancel(true);
			this.adapter = null;
		}
		
		// the activity is closing and playback is not meant to continue
		if (this.isFinishing() && !this.browserState.keepPlayingOnExit)
		{
			if (!AppState.skipStopOnExit)
			{
				this.playerSkipNext();
			}
			this.seekPlayback(0.0F);
			this.playerPause();
			this.playerStop();
			this.updateRepeatButton();
			if (this.browserState.folderTask != null)
			{
				this.browserState.folderTask.cancel(true);
				this.browserState.folderTask = null;
			}			
			if (this.playerService != null)
			{
				this.playerService.stopForegroundNotification();
			}
		}
			
		this.browserState.onPlaybackEvent("usage", "Screen_On", System.currentTimeMillis() - this.lastTouchTime);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.folderLoaded)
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
		// While folderLoaded is set, the lifecycle methods skip all their work. super.onDestroy
		// must still be called here.
		if (this.folderLoaded)
		{
			super.onDestroy();
			return;
		}
		
		// The dialog is dismissed before super.onDestroy, while the activity window still exists.
		if (this.dragSortAdapter != null)
		{
			this.dragSortAdapter.dismiss();
		}
		
		super.onDestroy();
			
		this.browserState.removeHandler(this.handler);
		FolderBrowser.this.browserState.gdprShown = false;
		
		this.releaseViewTree((View)this.findViewById(R.id.main_layout_with_eq));
		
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
				
		if (this.browserState == null || this.folderLoaded)
		{
			return;
		}
		
		this.browserState.newIntentPending = false;
		
		if (intent != null && intent.getData() != null)
		{
			this.openFromIntent(intent, true);
		}
	}
}
