package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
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
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity
  implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    c_2.a_2, Slider.a_2, Slider.b, ItemClickListener
{
  /**
   * This set is static, so it is shared by every FolderBrowser instance and outlives any single
   * activity.
   */
  public static final Set openFolders = new HashSet<>();
  private MenuItem menuDeselectAll;
  private MenuItem searchMenuItem;
  private boolean deferScroll;
  private int pendingScrollPosition;
  private int pendingScrollOffset;
  private boolean pendingScrollJump;
  private boolean pendingScrollForce;
  private ImageButton playPauseButton;
  private ImageButton shuffleButton;
  private Button prevButton;
  private Button playButton;
  private ImageView albumArtView;
  private ImageView albumArt;
  private LinearLayout playingNowLayout;
  private LinearLayout bassLayout;
  private CustomViewPager viewPager;
  private TextView countView;
  private TextView folderView;
  private TextView titleText2;
  private TextView albumText2;
  private TextView artistView;
  private TextView albumView;
  private TextView emptyView;
  private ImageButton carModePlayButton;
  private ImageButton carModeShuffleButton;
  private int playIconRes;
  private int pauseIconRes;
  private int shuffleOffIconRes;
  private int shuffleOnIconRes;
  private BrowserState browserState;
  private boolean carViewFromList;
  private int[] shuffleDialogModes;
  private d_2 imageLoader;
  private c_2 drawer;
  private LinearLayoutManager layoutManager;
  private boolean scrollSuppressed;
  private FolderListAdapter listAdapter;
  private FolderModel folderModel;
  private PlayerService playerService;
  private PlaybackUiUpdater playbackUiUpdater;
  private boolean bound;
  private MenuItem addItem;
  private MenuItem menuItemSleep;
  private MenuItem shuffleMenuItem;
  private final BrowserHandler handler = new BrowserHandler(this);
  public int pageLimit = 18;
  private ViewMode viewMode = ViewMode.LIST_VIEW;
  private int displayWidth = -1;
  private Float floatStart = null;

  static class PlayerServiceTaskExecutor
  {
    @SuppressLint("NewApi")
    static void execute(AsyncTask<PlayerService, Integer, Void> task, PlayerService service)
    {
      // Runs on the thread pool so this task does not wait behind other AsyncTasks on the default
      // serial executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[] { service });
    }
  }

  static class VoidTaskExecutor
  {
    @SuppressLint("NewApi")
    static void execute(AsyncTask<Void, Void, Void> task)
    {
      // Same parallel executor as PlayerServiceTaskExecutor, for tasks without parameters.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
  }

  private static class BrowserHandler extends Handler
  {
    private final WeakReference<FolderBrowser> activityRef;

    public BrowserHandler(FolderBrowser browser)
    {
      activityRef = new WeakReference<>(browser);
    }

    @Override
    public void handleMessage(Message message)
    {
      // Holding the activity weakly keeps queued messages from keeping a finished activity in
      // memory. Messages that arrive after destroy are dropped.
      FolderBrowser browser = activityRef.get();
      if (browser != null && !browser.destroyed)
      {
        browser.onHandlerMessage(message);
        return;
      }
    }
  }

  private enum ViewMode
  {
    PLAYING_NOW_VIEW,
    LIST_VIEW,
    EQUALIZER_VIEW,
    CAR_SPORTS_VIEW
  }

  private enum FabMode
  {
    INVISIBLE,
    ADD_ROOT_FOLDER,
    ADD_PLAYLIST,
    FINISH_DRAG_SORT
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
          browserState.pendingOpenFile = file;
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
          if (browserState != null && browserState.playingEntry != null && browserState.playingEntry.file != null
              && browserState.playingEntry.file.equals(file))
          {
            browserState.pendingOpenFile = null;
            browserState.pendingOpenHandled = true;
          }
          else
          {
            browserState.pendingOpenFile = file;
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
          browserState.pendingOpenFile = null;
        }
        return;
      }
      return;
    }
  }

  private void openPendingFile()
  {
    if (browserState.pendingOpenFile != null && browserState.pendingOpenFile.exists())
    {
      // The request is marked handled before the lookups, so an early return below still counts as
      // handled and is not retried.
      browserState.pendingOpenHandled = true;
      browserState.externalOpen = true;
      if (browserState.pendingOpenFile.isFile())
      {
        File parentFile = browserState.pendingOpenFile.getParentFile();
        if (parentFile == null)
          return;

        // Type 2 is the entry type that onItemClick plays as a track.
        BrowseEntry fileEntry = new BrowseEntry(browserState.pendingOpenFile, 2, parentFile, false);
        BrowseEntry folderEntry = browserState.getParentEntry(fileEntry, true);
        if (folderEntry == null)
          return;

        browserState.setCurrentFolder(folderEntry);
        BrowseEntry trackEntry = browserState.getEntry(browserState.pendingOpenFile, false);
        if (trackEntry == null)
          return;

        browserState.setCurrentTrack(trackEntry);
        showFolder(folderEntry, true);
        playEntry(trackEntry, 0, false, true);
        scrollToPlayingEntry(true);
        updateShuffleButtons();
        updateControls();
        // The pending file is cleared only after the track has been started. The directory branch
        // leaves it set.
        browserState.pendingOpenFile = null;
      }
      else if (browserState.pendingOpenFile.isDirectory())
      {
        BrowseEntry folderEntry = browserState.getFolderEntry(browserState.pendingOpenFile);
        if (folderEntry == null)
          return;

        browserState.setCurrentFolder(folderEntry);
        showFolder(folderEntry, false);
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
    if (keyCode == 44)
    {
      forward = true;
      keyCode = 85;
    }
    else if (keyCode == 34)
    {
      forward = true;
      keyCode = 90;
    }
    else if (keyCode == 46)
    {
      forward = true;
      keyCode = 89;
    }
    else if (keyCode == 42)
    {
      forward = true;
      keyCode = 87;
    }
    else if (keyCode == 30)
    {
      forward = true;
      keyCode = 88;
    }
    else if (keyCode == 82)
    {
      // Key 82 is consumed only when the toolbar exists. Otherwise false is returned without
      // calling super.
      Toolbar toolbar = (Toolbar) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.toolbar);
      if (toolbar != null)
      {
        toolbar.d();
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
    if (keyCode == 4 && event.getRepeatCount() == 0)
    {
      if (this.browserState == null)
        return false;

      // Back is consumed in this order: close the drawer, leave selection mode, leave a non-list
      // view, then navigate folders.
      if (drawer != null && drawer.b())
      {
        drawer.a();
      }
      else
      {
        if (this.browserState.selectionMode)
        {
          exitSelectionMode();
          return true;
        }
        if (viewMode == ViewMode.PLAYING_NOW_VIEW)
        {
          viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
          viewMode = ViewMode.LIST_VIEW;
          updateViewSwitchButtons();
          refreshList(this.browserState.listEntry);
        }
        else if (viewMode == ViewMode.CAR_SPORTS_VIEW)
        {
          // Car view returns to the view it was opened from. Without equalizer support that is
          // always the list.
          if (BrowserState.equalizerSupported)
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
        else if (this.browserState.browseMode == 1)
        {
          // This is the top of the tree for browse mode 1: the root directory (unless it is itself
          // a listed audio root with the root list shown), the storage directory, the only audio
          // root while the root list is hidden, or a root list.
          if (this.browserState.listEntry == null || this.browserState.listEntry.file == null
              || this.browserState.listEntry.file.equals(this.browserState.rootDirectory)
                && (!this.browserState.audioRootFolders.contains(this.browserState.rootDirectory.getAbsolutePath()) || !this.browserState.showAudioRootList)
              || this.browserState.listEntry.file.equals(this.browserState.storageDirectory)
              || !this.browserState.showAudioRootList && this.browserState.audioRootFolders != null
                && this.browserState.audioRootFolders.size() == 1
                && this.browserState.listEntry.file.getAbsolutePath().equals(this.browserState.audioRootFolders.get(0))
              || this.browserState.listEntry.rootList)
          {
            // Outside play state 2, the state that shows the pause icon, back exits the app. In
            // state 2 the user is only sent home, so the service keeps running.
            if (this.browserState.exitOnBack || this.browserState.playState != 2)
            {
              exitApp();
              return true;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
          }
          this.browserState.navigationCount++;
          // The list position is saved only after more than one navigation step.
          if (this.browserState.navigationCount > 1)
            saveListPosition();
          showFolder(this.browserState.getParentEntry(this.browserState.listEntry, true), true);
        }
        else if (this.browserState.browseMode == 0)
        {
          // In browse mode 0, back goes up only from entries of type 0 or 3 or from virtual
          // entries. Every other entry is treated as the top.
          if (this.browserState.listEntry != null && (this.browserState.listEntry.type == 0 || this.browserState.listEntry.type == 3 || this.browserState.listEntry.virtual))
          {
            BrowseEntry parentEntry = this.browserState.getParentEntry(this.browserState.listEntry, true);
            saveListPosition();
            showFolder(parentEntry, true);
          }
          else
          {
            if (this.browserState.exitOnBack || this.browserState.playState != 2)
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
    if (keyCode == 44)
    {
      forward = true;
      keyCode = 85;
    }
    else if (keyCode == 34)
    {
      forward = true;
      keyCode = 90;
    }
    else if (keyCode == 46)
    {
      forward = true;
      keyCode = 89;
    }
    else if (keyCode == 42)
    {
      forward = true;
      keyCode = 87;
    }
    else if (keyCode == 30)
    {
      forward = true;
      keyCode = 88;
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
    browserState.restartPending = false;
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
        playerService.detachActivity();
        unbindService(serviceConnection);
      }
      catch (Exception e)
      {
      }
    }
    if (playerService != null)
    {
      playerService.setShuttingDown(true);
      playerService.shutdown();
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
    switch (browserState.playState)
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
        shuffleButton.setImageResource(shuffleOffIconRes);
        if (carModeShuffleButton != null)
          carModeShuffleButton.setImageResource(shuffleOffIconRes);
        break;
      case 1:
        shuffleButton.setImageResource(shuffleOnIconRes);
        if (carModeShuffleButton != null)
          carModeShuffleButton.setImageResource(shuffleOnIconRes);
        break;
      case 2:
        // Modes 2 and 3 rebuild an empty shuffle list in browse mode 1 before showing the
        // shuffle-on icon.
        if (browserState.browseMode == 1 && (browserState.allFoldersShuffleList == null || browserState.allFoldersShuffleList.size() == 0))
          browserState.rebuildShuffleList();
        shuffleButton.setImageResource(shuffleOnIconRes);
        if (carModeShuffleButton != null)
          carModeShuffleButton.setImageResource(shuffleOnIconRes);
        break;
      case 3:
        if (browserState.browseMode == 1 && (browserState.audioRootShuffleList == null || browserState.audioRootShuffleList.size() == 0))
          browserState.rebuildShuffleList();
        shuffleButton.setImageResource(shuffleOnIconRes);
        if (carModeShuffleButton != null)
          carModeShuffleButton.setImageResource(shuffleOnIconRes);
        break;
      case 4:
        // Mode 4 without a base folder returns early and leaves the icons as they were.
        if (browserState.shuffleBaseFolder != null && browserState.shuffleBaseFolder.file != null)
        {
          shuffleButton.setImageResource(shuffleOnIconRes);
          if (carModeShuffleButton != null)
            carModeShuffleButton.setImageResource(shuffleOnIconRes);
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

    if (position > browserState.listEntry.getItemCount(browserState.browseMode))
      return;

    BrowseEntry entry = getEntryAt(browserState.listEntry, position);
    if (entry == null)
      return;

    if (entry.audioRoot && browserState.listEntry.rootList && (browserState.currentAudioRoot == null || !browserState.currentAudioRoot.equals(entry.file)))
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
        handler.sendEmptyMessage(MessageType.ROOT_FOLDER_CHANGED.ordinal());
    }
    switch (entry.type)
    {
      case 0:
      case 1:
      case 3:
        // Positions are saved for real folders, and for row 0 in browse mode 1 once the user has
        // navigated more than once. The filesystem root "/" is excluded.
        if (entry.browsable && !entry.playlist && !entry.virtual && !entry.searchResult)
        {
          saveListPosition();
        }
        else if (browserState.browseMode == 1 && position == 0 && entry.file != null && !entry.file.getAbsolutePath().equals("/") && browserState.navigationCount > 1)
        {
          saveListPosition();
        }
        // Virtual entries do not count as navigation steps.
        if (!entry.virtual)
          browserState.navigationCount++;

        showFolder(entry, false);
        resumeOrScroll(false, true);
        break;
      case 2:
      {
        prepareForPlayback();
        boolean isPlayingEntry = browserState.playState != 0 && browserState.playingEntry != null && entry.equals(browserState.playingEntry);
        // Tapping the folder's last played track resumes it at its saved position instead of
        // starting it from the beginning.
        if (browserState.resumeOnTrackClick && !isPlayingEntry && browserState.listEntry != null && browserState.listEntry.hasLastPlayed
            && browserState.listEntry.lastPlayedFile != null && browserState.listEntry.lastPlayedFile.equals(entry.file))
        {
          resumeOrScroll(true, false);
          break;
        }
        playEntry(entry, 0, browserState.shouldStartPlayback(), true);
        break;
      }
      default:
        break;
    }
  }

  private void resumeOrScroll(boolean forceResume, boolean scroll)
  {
    // With "do_not_save", nothing is resumed or scrolled unless the caller forces a resume.
    if (browserState.positionSaveMode.equals("do_not_save") && !forceResume)
      return;

    if (!forceResume && browserState.browseMode == 1 && !browserState.autoResume)
    {
      if (scroll)
        queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
      return;
    }
    // In browse mode 1, folders that have subfolders never auto-resume. Only their scroll position
    // is restored.
    if (browserState.browseMode == 1 && !forceResume && browserState.listEntry.subFolders.size() > 0)
    {
      if (scroll)
        queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
      return;
    }
    saveState();
    // Shuffle history survives only in mode 2. Every other mode starts with an empty history.
    if (browserState.getShuffleMode() != 2)
    {
      browserState.shuffleHistory.clear();
      browserState.shuffleHistoryFolders.clear();
    }
    boolean autoResume = browserState.autoResume;
    boolean resume = forceResume ? true : autoResume;
    if (browserState.listEntry.hasLastPlayed && resume)
    {
      // The last played track of this folder is already playing
      if (browserState.playingEntry != null && browserState.playingEntry.file != null && browserState.listEntry != null
          && browserState.listEntry.lastPlayedFile != null && browserState.playingEntry.file.equals(browserState.listEntry.lastPlayedFile))
      {
        if (scroll)
          queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
        return;
      }
      prepareForPlayback();
      BrowseEntry lastPlayedEntry = browserState.getEntry(browserState.listEntry.lastPlayedFile, false);
      if (lastPlayedEntry == null)
      {
        if (scroll)
          queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
        return;
      }
      playEntry(lastPlayedEntry, browserState.listEntry.lastPlayedPosition, false, true);
      updatePlayingNowView();
      scrollToPlayingEntry(true);
    }
    else if (scroll)
    {
      queueScroll(Integer.valueOf(browserState.listEntry.scrollPosition), Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
    }
  }

  private void scrollToPlayingEntry(boolean jump)
  {
    scrollToEntry(jump, browserState.playingEntry);
  }

  private void scrollToEntry(boolean jump, BrowseEntry entry)
  {
    if (entry == null)
      entry = browserState.playingEntry;

    if (entry != null && entry.parentDir != null)
    {
      BrowseEntry folder;
      if (browserState.playingFromPlaylist && browserState.currentPlaylist != null)
      {
        folder = browserState.currentPlaylist;
      }
      else if (browserState.playingFromQueue && browserState.currentQueue != null)
      {
        folder = browserState.currentQueue;
      }
      else
      {
        folder = browserState.getEntry(entry.parentDir, false);
        // When browsing a non-browsable list for a different folder, there is nothing to scroll
        // to, so this returns.
        if (browserState.listEntry != null && browserState.listEntry.file != null && !browserState.listEntry.browsable
            && !browserState.listEntry.file.equals(entry.parentDir))
          return;
      }
      if (folder != null && folder.files != null)
      {
        int index = folder.files.indexOf(entry.file);
        if (index < 0)
          return;

        // Subfolders are listed above the files
        if (browserState.browseMode == 1)
        {
          int size = folder.subFolders.size();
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
    this.shuffleDialogModes = new int[4];
    list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_off));
    int[] modes = this.shuffleDialogModes;
    int i = 0;
    modes[0] = 0;
    list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_current_folder));
    this.shuffleDialogModes[1] = 1;
    int shuffleMode = browserState.getShuffleMode();
    // checkedItem starts as the raw mode and is remapped below only where a row index differs from
    // its mode.
    int checkedItem = browserState.getShuffleMode();
    boolean restrictToAudioRoots = browserState.restrictShuffleToAudioRoots;
    int nextIndex = 2;
    if (!restrictToAudioRoots || !browserState.audioRootFoldersEnabled)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_all_folders));
      if (shuffleMode == 2)
        checkedItem = 2;
      this.shuffleDialogModes[2] = 2;
      nextIndex = 3;
    }
    if (browserState.audioRootFoldersEnabled && browserState.audioRootFolders != null && browserState.audioRootFolders.size() > 0
        && browserState.currentAudioRoot != null && !browserState.playingFromPlaylist && !browserState.playingFromQueue)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_audio_root_folder) + " ("
          + browserState.currentAudioRoot.getName() + ")");
      if (shuffleMode == 3)
        checkedItem = nextIndex;
      this.shuffleDialogModes[nextIndex] = 3;
      nextIndex++;
    }
    if (browserState.shuffleModeSetting == 4 && browserState.shuffleBaseFolder != null)
    {
      list.add(getString(de.calbeto.musicfolderplayer.donatg.R.string.shuffle_dialog_folder_with_subfolders)
          + ": " + browserState.shuffleBaseFolder.file.getName());
      checkedItem = nextIndex;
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
    if (shuffleDialogModes != null && shuffleDialogModes.length == 4)
    {
      setShuffleMode(shuffleDialogModes[which]);
      return;
    }
    setShuffleMode(0);
  }
}
