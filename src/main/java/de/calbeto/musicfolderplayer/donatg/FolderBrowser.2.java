package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class FolderBrowser
        extends AppCompatActivity
        implements ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2,
        Slider.a_2, Slider.b,
        ItemClickListener {

    /**
     * The set is static and is shared by all instances of the activity.
     */
    public static final Set openFolders = new HashSet<>();

    private boolean scrollSmooth;

    private int lastVisiblePosition;

    private int lastVisibleOffset;

    private boolean firstStart;

    private boolean pendingRefresh;

    private MyViewFlipper viewFlipper;

    private Slider seekSlider;
    private OutlineTextView titleText;
    private TextView bitrateTitleText;
    private TextView countText;
    private TextView fileTitleText;
    private LinearLayout backlightPanel;
    private int currentPage = 0;
    public int pageLimit = 18;
    private TextView favoritesView;
    private TextView folderView;
    private TextView playlistsView;
    private TextView countView;
    private TextView statusText;
    private ImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;

    private PlayerService playerService;

    /**
     * Handles manipulation of the internal state.
     */
    private AppState browserState;

    private LinearLayoutManager layoutManager;

    private MenuItem shareItem;

    private ContextMenuRecyclerView recyclerView;

    private MenuRefresher appIndexer;

    private ViewMode viewMode = ViewMode.LIST_VIEW;

    private FolderNavigator dragSortHelper;

    private MenuItem addItem;

    private MenuItem equalizerMenuItem;
    private MenuItem favoriteRemoveItem;
    private MenuItem menuItemSleep;
    private MenuItem searchMenuItem;
    private MenuItem deleteItem;
    private MenuItem shuffleMenuItem;
    private MenuItem menuDeselectAll;
    private MenuItem repeatMenuItem;
    private MenuItem menuItemSecond;

    /**
     * Runs a task that works with the player service on the thread pool.
     */
    static class ServiceTaskExecutor {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
            // executeOnExecutor with the thread pool lets these tasks run side by side rather than
            // one after another. The NewApi warning is suppressed because the call needs API level
            // 11.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{service});
        }
    }

    /**
     * Runs a task without parameters on the thread pool.
     */
    static class TaskExecutor {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> task) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Enumeration to switch between available views.
     */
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
     * Forwards messages to the activity as long as it is alive.
     */
    private static class BrowserHandler
            extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity in memory after it is
         * gone.
         */
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            browserRef = new WeakReference<FolderBrowser>(browser);
        }

        @Override
        public void handleMessage(Message message) {
            FolderBrowser browser = browserRef.get();
            // Messages are dropped once the activity has been collected or marked destroyed, so
            // anything still queued after shutdown does nothing.
            if (browser != null && !browser.destroyed) {
                browser.processMessage(message);
            }
        }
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
    public void startActivity(Intent paramIntent) {
        try {
            // Intents aimed at the component named ".HtcLinkifyDispatcherActivity" have their
            // component cleared, so the system resolves them again by action and data.
            if ((paramIntent.getComponent() != null) && (".HtcLinkifyDispatcherActivity".equals(paramIntent.getComponent().getShortClassName())))
                paramIntent.setComponent(null);

            super.startActivity(paramIntent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            // If no activity handles the intent directly, the user is offered a chooser instead.
            Intent localIntent = Intent.createChooser(paramIntent, null);
            super.startActivity(localIntent);
        }
    }

    private void playPendingTrack() {

        if (browserState != null && browserState.pendingTrack != null) {

            resolveTrack(browserState.pendingTrack, browserState.pendingIndex);

            // The pending track is cleared after use, so a later call does not open it a second
            // time.
            browserState.pendingTrack = null;

        }
    }

    private void resolveTrack(BrowseEntry entry, boolean restoreScroll) {
        // Only directories and virtual entries are opened here. Plain files and null entries are
        // ignored.
        if (entry != null && (entry.file.isDirectory() || entry.isVirtual)) {
            if (browserState.multiSelectEnabled) {
                // Selection mode is ended first, so a selection never carries over into another
                // folder.
                stopSelectionMode();
            }
            // Virtual entries have no real folder and are not remembered.
            if (!entry.isVirtual) {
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
            browserState.lastFolderPath = entry.file.getAbsolutePath();
            setCurrentTrackOnUi(entry);
            // The checks run in order and the first match wins. A storage root gets its folder
            // name even if it would also match a later check.
            if (browserState.listEntry == browserState.rootEntry) {
                setTitle(R.string.app_name);
            } else if (browserState.listEntry == browserState.foldersEntry) {
                setTitle(R.string.app_name);
            } else if (browserState.listEntry == browserState.favoritesEntry) {
                setTitle(R.string.favorites);
            } else if (browserState.listEntry.isStorageRoot) {
                setTitle(browserState.listEntry.file.getName());
            } else if (browserState.listEntry == browserState.playlistsEntry) {
                setTitle(R.string.playlists);
            } else if (browserState.listEntry.visible && browserState.listEntry.title != null) {
                setTitle(browserState.listEntry.title);
            } else if (!entry.isStorageRoot && browserState.musicRoot != null
                    && browserState.listEntry.file.getAbsolutePath().startsWith(browserState.musicRoot.getAbsolutePath())) {
                // Show the path relative to the music root folder.
                String rootPath = browserState.musicRoot.getAbsolutePath();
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
                browserState.dragSortEnabled = false;
                if (dragSortHelper != null) {
                    dragSortHelper.setDragSortEnabled(false);
                }
            }
            if (!entry.scanned) {
                Thread thread = new FolderScanThread(entry, browserState);
                // Priority 1 is Thread.MIN_PRIORITY, so scanning yields to the UI thread. Entries
                // already scanned start no thread.
                thread.setPriority(1);
                thread.start();
            }
            // The restored position comes from listEntry, not from the entry passed in.
            if (restoreScroll) {
                restoreScrollPosition(Integer.valueOf(browserState.listEntry.scrollPosition),
                        Integer.valueOf(browserState.listEntry.scrollOffset), true, true);
            }
            browserState.onFolderOpened(browserState.listEntry);
            // This picks the matching navigation item. Hidden non-root entries map to a section
            // item, and everything else selects the entry itself.
            if (!entry.isStorageRoot && !entry.visible) {
                if (entry.isRootList) {
                    selectRootFolderItem();
                } else if (entry.forceRoot) {
                    selectFoldersItem();
                } else if (entry.isPlaylist) {
                    selectPlaylistsItem();
                } else if (browserState.treeMode && entry.sortable) {
                    selectRootFolderItem();
                } else {
                    selectRootFolderItem();
                }
            } else {
                selectTrackItem(entry);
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

        MenuItem menuItem = null;
        MenuItem menuItem2 = null;
        MenuItem menuItem3 = null;
        MenuItem menuItem4 = null;

        MenuItem menuUi;

        menuUi = menu.findItem(R.id.submenu_user_interface);

        if (menuUi != null && menuUi.getSubMenu() != null) {
            try {
                // The user interface submenu items are found by position 1 and 2, so reordering
                // that submenu changes which items are checked and hidden.
                menuItem = menuUi.getSubMenu().getItem(1);
                // If the second item fails, the first one found is kept. If the first lookup
                // fails, neither is used.
                try {
                    menuItem.setChecked(browserState.showSeekbar);
                    menuItem2 = menuUi.getSubMenu().getItem(2);
                    menuItem2.setChecked(browserState.showSeekButtons);
                } catch (Exception e) {
                    // keep the items found so far
                }
            } catch (Exception e) {
                menuItem = null;
            }
        }


        // These menu items are shown only while the sleep timer is set to a nonzero number of
        // minutes.
        boolean canShuffle = false;
        if (browserState.sleepTimerMinutes != 0) {
            canShuffle = true;
        }



        // In the equalizer and car views the two submenu items are always hidden.
        if (viewMode == ViewMode.LIST_VIEW || viewMode == ViewMode.PLAYING_NOW_VIEW) {
            if (menuItem != null) {
                menuItem.setVisible(canShuffle);
            }
            if (menuItem2 != null) {
                menuItem2.setVisible(canShuffle);
            }
        } else {
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
            if (menuItem2 != null) {
                menuItem2.setVisible(false);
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

        addItem = menu.findItem(R.id.action_search);
        if (addItem != null) {
            addItem.setVisible(browserState.showSearchActionButton);
        }

        menuItem3 = menu.findItem(R.id.action_sleeptimer);
        menuItem4 = menu.findItem(R.id.action_shuffle);

        if (menuItem3 != null) {
            menuItem3.setVisible(canShuffle);
        }

        if (menuItem4 != null) {
            menuItem4.setVisible(canShuffle);
        }

        // These fields are looked up again on every prepare, before updateMenuVisibility is
        // called.
        equalizerMenuItem = menu.findItem(R.id.action_favorite);
        favoriteRemoveItem = menu.findItem(R.id.action_favorite_remove);
        menuItemSleep = menu.findItem(R.id.action_multiselect_enable);
        searchMenuItem = menu.findItem(R.id.action_multiselect_disable);
        deleteItem = menu.findItem(R.id.action_delete);
        shuffleMenuItem = menu.findItem(R.id.action_add_to_playlist);
        menuDeselectAll = menu.findItem(R.id.action_remove_from_playlist);
        repeatMenuItem = menu.findItem(R.id.action_select_all);
        menuItemSecond = menu.findItem(R.id.action_select_none);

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
                selectAllItems();
                return true;
            case R.id.action_select_none:
                clearSelection();
                return true;
            case R.id.action_share:
                // In multi-select mode the selection is shared. Otherwise the current entry is
                // shared, and nothing happens without one.
                if (browserState.multiSelectEnabled) {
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
                stopSelectionMode();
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
                    playTrack(browserState.currentEntry);
                }
                return true;
            case R.id.action_favorite_remove:
                if (browserState.currentEntry != null) {
                    moveItem(browserState.favoritesEntry, browserState.currentEntry);
                }
                return true;


            case R.id.action_show_seek_buttons:
                toggleBacklightPanel();
                return true;

            case R.id.action_backlight:

                showBacklightDialog();
                return true;
            case R.id.action_show_slider:
                toggleSortPanel();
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
                onTrackHidden();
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

}
