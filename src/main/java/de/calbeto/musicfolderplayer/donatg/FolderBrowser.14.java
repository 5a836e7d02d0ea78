package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, ItemClickListener {

    /**
     * This set is static, so it is shared by all instances and outlives any one activity.
     */
    public static final Set openedFolders = new HashSet<>();
    private MenuItem selectionAddMenuItem;
    private MenuItem selectionRemoveMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem deselectAllMenuItem;
    private Button confirmTrimButton;
    private ImageView coverImageView;
    private FloatingActionButton actionFab;
    private android.widget.ImageButton addRemoveFavoritesButton;
    private android.widget.ImageButton sideImageButton;
    private BrowserPagerAdapter pagerAdapter;
    private CheckBox optionCheckBox;
    private LinearLayout containerLayout;
    private TextView visibleMsgTeView;
    private TextView favoriteCountView;
    private TextView featuredCoverText;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton playbackSpeedButton;
    private Button suspendButton;
    private Button nextButton2;
    private AppState browserState;
    private List<Slider> sliders;
    private c_2 drawer;
    private FolderNavigator dragSortHelper;
    private FolderModel adapter;
    private FolderListAdapter listAdapter;
    private String currentPath;
    private boolean bound;
    private MenuItem addFavoriteMenuItem;
    private MenuItem removeFavoriteMenuItem;
    private MenuItem addToPlaylistMenuItem;
    private MenuItem listOptionMenuItem;
    private MenuItem startSelectionMenuItem;
    private MenuItem endSelectionMenuItem;
    private MenuItem selectionActionMenuItem;
    public int textSize = 18;

    static class ServiceTaskRunner {
        @SuppressLint("NewApi")
        static void executeOnPool(AsyncTask<PlayerService, Integer, Void> asyncTask, PlayerService playerService) {
            // THREAD_POOL_EXECUTOR runs tasks in parallel rather than on the default serial
            // executor, where one long task would hold up the rest. The lint suppression covers
            // the API-level check on executeOnExecutor.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{playerService});
        }
    }

    static class VoidTaskRunner {
        @SuppressLint("NewApi")
        static void execute(AsyncTask<Void, Void, Void> asyncTask) {
            // This is the same pooled execution for tasks without parameters. The cast gives the
            // varargs parameter a null array.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private static class BrowserHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding a finished activity in memory.
         * Messages arriving after the activity is collected or marked destroyed are dropped.
         */
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser folderBrowser) {
            this.browserRef = new WeakReference<>(folderBrowser);
        }

        @Override
        public void handleMessage(Message message) {
            FolderBrowser folderBrowser = browserRef.get();
            if (folderBrowser != null && !folderBrowser.destroyed) {
                folderBrowser.processMessage(message);
                return;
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
            new com.afollestad.materialdialogs.f.a_2(this).a(R.string.choose_playlist_dialog_title).a(names)
                    .a(new com.afollestad.materialdialogs.f.e() {
                @Override
                public void a(com.afollestad.materialdialogs.f materialDialog, View view, int i, CharSequence charSequence) {
                    FolderBrowser.this.browserState.addToPlaylist(charSequence.toString(), sources, forceNew);
                    FolderBrowser.this.browserState.pendingEntries = null;
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).c(R.string.dialog_button_new_playlist).d(R.string.cancel)
                    .a(com.afollestad.materialdialogs.e.CENTER).a(new com.afollestad.materialdialogs.f.j() {
                @Override
                public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b dialogAction) {
                    // pendingEntries is not cleared here, unlike on the pick and cancel paths.
                    FolderBrowser.this.showCreatePlaylistDialog(sources, forceNew);
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).a(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FolderBrowser.this.browserState.pendingEntries = null;
                    FolderBrowser.this.browserState.choosingPlaylist = false;
                }
            }).d();
            return;
        }
    }

    private void showCreatePlaylistDialog(final List<BrowseEntry> sources, final boolean forceNew) {
        boolean nameOccupied = false;
        // A suggestion is built only when there is no usable first source and no name is pending,
        // so a name already in progress is kept when the dialog is shown again.
        if ((sources == null || sources.size() == 0 || sources.get(0) == null) && browserState.newPlaylistName == null) {
            String stdPlaylistName;
            if (forceNew && sources != null && sources.get(0).file != null) {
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
                    browserState.newPlaylistName = stdPlaylistName + " " + i;
                    if (!browserState.playlistFiles.contains(new File("playlist://" + browserState.newPlaylistName))) {
                        break;
                    }
                }
            } else {
                browserState.newPlaylistName = stdPlaylistName;
            }
        }
        // creatingPlaylist stays true until the dialog is confirmed with a non-empty name or
        // cancelled.
        browserState.creatingPlaylist = true;
        // The input accepts 1 to 50 characters and uses the error color outside that range.
        new com.afollestad.materialdialogs.f.a_2(this).a(R.string.create_new_playlist_dialog_title)
                .b(R.string.create_new_playlist_dialog_text).e(1)
                .b(1, 50, R.color.material_error_color)
                .a(com.afollestad.materialdialogs.e.CENTER).b().a("", browserState.newPlaylistName, new com.afollestad.materialdialogs.f.d() {
            @Override
            public void a(com.afollestad.materialdialogs.f materialDialog, CharSequence charSequence) {
                // This runs on every edit. The positive button is disabled while the typed name
                // matches an existing playlist, and the message switches to the "already exists"
                // text with {%PLAYLISTNAME} filled in.
                browserState.newPlaylistName = charSequence.toString();
                if (FolderBrowser.this.browserState.playlistFiles != null
                        && browserState.playlistFiles.contains(new File("playlist://" + browserState.newPlaylistName))) {
                    materialDialog.a(com.afollestad.materialdialogs.b.POSITIVE).setEnabled(false);
                    materialDialog.a(getString(R.string.playlist_name_already_exists_short).replace("{%PLAYLISTNAME}", browserState.newPlaylistName));
                } else {
                    materialDialog.a(com.afollestad.materialdialogs.b.POSITIVE).setEnabled(true);
                    materialDialog.a(R.string.create_new_playlist_dialog_text);
                }
            }
        }).a(new com.afollestad.materialdialogs.f.j() {
            @Override
            public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b dialogAction) {
                if (FolderBrowser.this.browserState != null && browserState.newPlaylistName != null) {
                    // Surrounding spaces are trimmed and '/' becomes a space, so the name cannot
                    // contain a path separator.
                    String name = browserState.newPlaylistName.trim().replace('/', ' ');
                    // A name that is empty after trimming leaves the dialog state untouched, so
                    // creatingPlaylist and newPlaylistName stay set.
                    if (name.length() == 0) {
                        return;
                    }
                    // Sources are added only if createPlaylist reports success and there are
                    // sources.
                    if (browserState.createPlaylist(name) && sources != null) {
                        browserState.addToPlaylist(name, sources, forceNew);
                    }
                    browserState.creatingPlaylist = false;
                    browserState.newPlaylistName = null;
                    // The list is refreshed only while a playlist is shown.
                    if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                        updateListView();
                    }
                }
            }
        }).a(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderBrowser.this.browserState.creatingPlaylist = false;
                FolderBrowser.this.browserState.newPlaylistName = null;
            }
        }).d(R.string.cancel).d();
    }

    private void showRenamePlaylistDialog(final BrowseEntry entry) {
        // The file name seeds the field only when no name is pending, so an edit in progress is
        // not overwritten.
        if (browserState.newPlaylistName == null && entry != null) {
            browserState.newPlaylistName = entry.file.getName();
        }
        browserState.renamingPlaylist = true;
        com.afollestad.materialdialogs.f dialog = new com.afollestad.materialdialogs.f.a_2(this)
                .a(R.string.rename_playlist_dialog_title)
                .b(R.string.rename_playlist_dialog_text).e(1)
                .b(1, 50, R.color.material_error_color)
                .a(com.afollestad.materialdialogs.e.CENTER).b().a("", browserState.newPlaylistName, new com.afollestad.materialdialogs.f.d() {
            @Override
            public void a(com.afollestad.materialdialogs.f materialDialog, CharSequence charSequence) {
                browserState.newPlaylistName = charSequence.toString();
                if (FolderBrowser.this.browserState.playlistFiles != null
                        && browserState.playlistFiles.contains(new File("playlist://" + browserState.newPlaylistName))) {
                    materialDialog.a(com.afollestad.materialdialogs.b.POSITIVE).setEnabled(false);
                    materialDialog.a(getString(R.string.playlist_name_already_exists_short).replace("{%PLAYLISTNAME}", browserState.newPlaylistName));
                } else {
                    materialDialog.a(com.afollestad.materialdialogs.b.POSITIVE).setEnabled(true);
                    materialDialog.a(R.string.create_new_playlist_dialog_text);
                }
            }
        }).a(new com.afollestad.materialdialogs.f.j() {
            @Override
            public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b dialogAction) {
                if (FolderBrowser.this.browserState != null && browserState.newPlaylistName != null) {
                    if (browserState.newPlaylistName.trim().replace('/', ' ').length() == 0) {
                        return;
                    }
                    // Only a name that is non-empty after trimming gets here. The pending rename
                    // state is cleared afterward.
                    browserState.saveImportedPlaylist(entry);
                    browserState.renamingPlaylist = false;
                    browserState.newPlaylistName = null;
                    browserState.pendingRenameEntry = null;
                    if (browserState.listEntry != null && browserState.listEntry.isPlaylist) {
                        updateListView();
                    }
                }
            }
        }).a(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderBrowser.this.browserState.renamingPlaylist = false;
                FolderBrowser.this.browserState.newPlaylistName = null;
                FolderBrowser.this.browserState.pendingRenameEntry = null;
            }
        }).d(R.string.cancel).d();
        // an unchanged name cannot be confirmed
        if (entry.name != null && browserState.newPlaylistName != null && browserState.newPlaylistName.equals(entry.name)) {
            dialog.a(com.afollestad.materialdialogs.b.POSITIVE).setEnabled(false);
        }
    }

    private void moveItem(BrowseEntry entry, BrowseEntry target) {
        // Entries that are neither visible nor force-root are ignored.
        if (entry != null && browserState != null && target != null && !(!entry.visible && !entry.forceRoot)) {
            // When the shown list is visible and the target is the current entry's file,
            // setPlayerCrossfade(false, false) is called first.
            if (!(browserState.listEntry == null || !browserState.listEntry.visible || browserState.currentEntry == null || !browserState.currentEntry.file.equals(target.file))) {
                setPlayerCrossfade(false, false);
            }
            browserState.addToFavorites(entry, target);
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
            if (browserState.selectionMode && browserState.selectedPositions != null && browserState.selectedPositions.size() > 0) {
                hasSelection = true;
            } else {
                hasSelection = false;
            }
            if (browserState.listEntry != null && browserState.listEntry.files != null && browserState.listEntry.files.size() > 0) {
                // Start-selection is offered only for lists with files. It sits in the action bar
                // only when showSelectionAsAction is set and selection is not already active.
                if (browserState.showSelectionAsAction && !browserState.selectionMode) {
                    startSelectionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    startSelectionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                startSelectionMenuItem.setVisible(!browserState.selectionMode);
            } else {
                startSelectionMenuItem.setVisible(false);
            }
            endSelectionMenuItem.setVisible(browserState.selectionMode);
            if (browserState.selectionMode) {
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
                        selectionAddMenuItem.setVisible(false);
                        selectionRemoveMenuItem.setVisible(true);
                    } else {
                        selectionAddMenuItem.setVisible(true);
                        selectionRemoveMenuItem.setVisible(false);
                    }
                } else {
                    selectionAddMenuItem.setVisible(false);
                    selectionRemoveMenuItem.setVisible(false);
                }
            } else {
                selectAllMenuItem.setVisible(false);
                deselectAllMenuItem.setVisible(false);
                listOptionMenuItem.setVisible(browserState.showListOption);
                selectionActionMenuItem.setVisible(false);
                selectionAddMenuItem.setVisible(false);
                selectionRemoveMenuItem.setVisible(false);
                if (browserState.showAddToPlaylistOption) {
                    // Outside selection mode, add-to-playlist needs a playerState other than 0 and
                    // a current entry with a file.
                    if (browserState.playerState != 0 && browserState.currentEntry != null && browserState.currentEntry.file != null) {
                        addToPlaylistMenuItem.setVisible(true);
                    } else {
                        addToPlaylistMenuItem.setVisible(false);
                    }
                } else {
                    addToPlaylistMenuItem.setVisible(false);
                }
            }
            if (browserState.playerState == 0 || browserState.currentEntry == null || browserState.currentEntry.file == null
                    || browserState.favoritesEntry == null || browserState.favoritesEntry.files == null) {
                addFavoriteMenuItem.setVisible(false);
                removeFavoriteMenuItem.setVisible(false);
            }
            // This block runs after the one above. Whenever a current entry with a file exists,
            // its choice overrides the earlier hiding.
            if (browserState.listEntry != null && browserState.currentEntry != null && browserState.currentEntry.file != null) {
                if (browserState.showFavoriteOptions) {
                    if (browserState.selectionMode) {
                        addFavoriteMenuItem.setVisible(false);
                        removeFavoriteMenuItem.setVisible(false);
                    } else if (browserState.listEntry != null && browserState.listEntry.forceRoot || browserState.hideFavoriteOptions) {
                        addFavoriteMenuItem.setVisible(false);
                        removeFavoriteMenuItem.setVisible(false);
                    } else {
                        boolean favorite = browserState.isFavorite(browserState.currentEntry);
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
                List<File> list = browserState.listEntry.childPlaylistFiles;
                // Both branches turn the 1-based positions into list indices by subtracting 1.
                int fromIndex = from - 1;
                File file = list.get(fromIndex);
                browserState.listEntry.childPlaylistFiles.remove(fromIndex);
                // Removal happens before insertion, so the target index refers to the shortened
                // list. With [A, B, C, D], from=1 and to=3, A is removed to give [B, C, D] and
                // reinserted at index 2, giving [B, C, A, D], so A ends at position 3 as asked.
                browserState.listEntry.childPlaylistFiles.add(to - 1, file);
                listAdapter.reload(false);
            } else {
                List<File> list = browserState.listEntry.files;
                int fromIndex = from - 1;
                File file = list.get(fromIndex);
                browserState.listEntry.files.remove(fromIndex);
                browserState.listEntry.files.add(to - 1, file);
                listAdapter.reload(false);
            }
            // A hidden playlist is saved by rewriting the whole playlists index in
            // playlists.properties next to the list file. A visible or force-root list saves just
            // this entry to its own list file.
            if (!browserState.listEntry.visible && !browserState.listEntry.forceRoot) {
                if (browserState.listEntry.isPlaylist) {
                    PlaylistFiles.save(browserState.playlistsEntry.childPlaylistFiles,
                            new File(browserState.getListFile(false).getParentFile(), "playlists.properties"));
                }
            } else {
                PlaylistFiles.save(browserState.listEntry, browserState.getListFile(browserState.listEntry.forceRoot));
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
        browserState.selectionMode = true;
        // This records which list the selection belongs to. selectAll checks against it.
        browserState.selectionListEntry = browserState.listEntry;
        browserState.selectedPositions.clear();
        updateListView();
        updateMenuVisibility();
    }

    private void endSelectionMode() {
        browserState.selectionMode = false;
        browserState.selectedPositions.clear();
        browserState.selectionListEntry = null;
        updateListView();
        updateMenuVisibility();
    }

    private void clearSelection() {
        browserState.selectedPositions.clear();
        updateListView();
        updateMenuVisibility();
    }

    private void selectAll() {
        if (browserState != null && browserState.listEntry != null && browserState.listEntry.files != null && browserState.selectionMode) {
            // The selection belongs to the list it started in. The files are compared by
            // reference, and on a mismatch selection mode ends instead.
            if (browserState.selectionListEntry != null && browserState.selectionListEntry.file == browserState.listEntry.file) {
                browserState.selectedPositions.clear();
                int position = 0;
                int selectedCount = 0;
                // Positions are walked from 0 until resolveTrack returns null. Only entries of
                // type 2 are selected, so the count can be lower than the number of positions.
                while (true) {
                    BrowseEntry track = resolveTrack(browserState.listEntry, position);
                    if (track == null) {
                        break;
                    }
                    if (track.type == 2) {
                        browserState.selectedPositions.add(position);
                        selectedCount++;
                    }
                    position++;
                }
                updateListView();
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
        browserState.dragSortMode = true;
        // The flag is set even without a helper. The list and the FAB change only when one exists.
        if (dragSortHelper != null) {
            dragSortHelper.setDragSortEnabled(true);
            updateListView();
            setFabState(FabState.FINISH_DRAG_SORT);
        }
    }

    private void finishDragSort() {
        browserState.dragSortMode = false;
        if (dragSortHelper != null) {
            dragSortHelper.setDragSortEnabled(false);
            updateListView();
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
        if (entry != null && entry.type == 2) {
            BrowseEntry parent = browserState.getParentEntry(entry);
            // The entry is selected even when it has no parent folder.
            browserState.selectEntry(entry);
            if (parent == null) {
                return;
            }
            openFolder(parent, false);
            if (parent.files != null && entry.file != null) {
                int indexOf = parent.files.indexOf(entry.file);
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
        drawer = new com.mikepenz.materialdrawer.d_2(this).a(this).a(toolbar).a(true)
                .a((com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.h) ((com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h()
                .a(getString(R.string.drawer_playing_now)))
                .a(FontAwesome.Icon.faw_play_circle)).a(0L),
                (com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.h) ((com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h()
                .a(getString(R.string.drawer_folder_list)))
                .a(FontAwesome.Icon.faw_home)).a(1L),
                (com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.h) ((com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h()
                .a(getString(R.string.favorites))).a(FontAwesome.Icon.faw_star))
                .a(2L), new com.mikepenz.materialdrawer.d.g(),
                (com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.h) ((com.mikepenz.materialdrawer.d.h) ((com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h()
                .a(getString(R.string.preferences))).a(FontAwesome.Icon.faw_cog))
                .a(4L)).c(false))
                .b((com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.i) ((com.mikepenz.materialdrawer.d.i) new com.mikepenz.materialdrawer.d.i()
                .a(R.string.exit_player)).a(FontAwesome.Icon.faw_sign_out)).a(7L))
                .a(savedInstanceState).e();
        drawer.a(this);
    }
}
