package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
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

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, ItemClickListener {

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

    // Forwards messages to the activity as long as it is still alive.
    private static class BrowserHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued.
         */
        private final WeakReference<FolderBrowser> browserRef;

        public BrowserHandler(FolderBrowser browser) {
            browserRef = new WeakReference<>(browser);
        }

        @Override
        public void handleMessage(Message message) {
            FolderBrowser browser = browserRef.get();
            // The activity may still be reachable after onDestroy, so the destroyed flag is
            // checked as well.
            if (browser != null && !browser.destroyed) {
                browser.processMessage(message);
            }
        }
    }

    private enum PageType {
        PLAYING_NOW_VIEW,
        LIST_VIEW,
        EQUALIZER_VIEW,
        CAR_SPORTS_VIEW
    }

    private enum ActionButtonMode {
        INVISIBLE,
        ADD_ROOT_FOLDER,
        ADD_PLAYLIST,
        FINISH_DRAG_SORT
    }

    /**
     * Static, so the set is shared by every instance of the activity and outlives it.
     */
    public static final Set openFolders = new HashSet<>();

    private final BrowserHandler handler = new BrowserHandler(this);
    private MenuItem shuffleMenuItem;
    private TextView titleText2;
    private TextView artistView;
    private TextView folderView;
    private Button addButton2;
    private ImageButton carModePlayButton;
    private Button bassDownButton;
    private ImageView coverImage;
    private AppState browserState;
    private PlayerService playerService;
    private boolean isPaused = false;
    private Random random = new Random(System.currentTimeMillis());
    private FolderModel adapter;
    private MenuRefresher appIndexer;
    private boolean bound;
    private TextView countText;
    private FolderListAdapter listAdapter;
    private boolean folderLoaded;
    private String currentFolderPath2;
    public int pageLimit = 18;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AudioPlaylist.logAllPlaylists(this);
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
        if (browserState.selectionMode && !browserState.selectedIds.contains(pos)) {
            browserState.selectedIds.add(pos);
            handler.sendEmptyMessage(AppEvent.MULTISELECTION_CHANGED.ordinal());
            clearAdapterSelection();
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
                if (browserState.selectionMode)
                    return;

                int menuItemCount = 0;

                boolean deletable = browserState.showDeleteMenuItem;
                boolean resume;
                boolean clear;

                // Resume and clear-history are offered only for folders that have a saved
                // position: a favorite forced root while Playing Now is hidden, the last played
                // subfolder of an enabled entry, or a visible favorite folder.
                if (!browserState.playingNowShown && entry.forceRoot && entry.favorite) {
                    resume = true;
                    clear = true;
                }
                else if (entry.enabled) {
                    // Allow resume for last listened subfolder
                    BrowseEntry lastE = browserState.getLastPlayedFolderEntry(entry);
                    resume = lastE != null && !lastE.isHidden && lastE.favorite;
                    clear = entry.favorite;
                    deletable = false;
                } else if (!entry.isHidden) {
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
                // A row counts as the current track only while playMode is not 0.
                boolean isCurrentTrack = browserState.playMode != 0 && browserState.currentEntry != null && entry.equals(browserState.currentEntry);
                if (!isCurrentTrack && browserState.listEntry.favorite && browserState.listEntry != null && browserState.listEntry.previewFile != null && browserState.listEntry.previewFile.equals(entry.file))
                    menu.add(0, 3, 0, R.string.folder_context_menu_resume);
                if (isCurrentTrack) {
                    // Repeat is toggled only outside selection mode, and the label shows the
                    // action the toggle will take.
                    if (!browserState.selectionMode) {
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
                        if (!browserState.selectionMode)
                            menu.add(0, 2, 0, R.string.context_menu_rename);
                    }
                    if (browserState.listEntry != null) {
                        if (!browserState.listEntry.forceRoot && !browserState.listEntry.visible) {
                            if (folderEntry != null && folderEntry.favorite && folderEntry.previewFile != null && folderEntry.previewFile.equals(entry.file))
                                menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                        } else {
                            if (browserState.listEntry.previewFile != null && browserState.listEntry.previewFile.equals(entry.file))
                                menu.add(0, 4, 0, R.string.folder_context_menu_clear_history);
                        }
                    }
                }
                menu.add(0, 5, 0, R.string.share);
                if (!browserState.selectionMode) {
                    if (browserState.isFavoriteEntry(entry))
                        menu.add(0, 10, 0, R.string.context_menu_remove_from_favorites);
                    else if (browserState.listEntry != null && !browserState.listEntry.forceRoot)
                        menu.add(0, 9, 0, R.string.context_menu_add_to_favorites);
                }
                if (browserState.listEntry != null && (browserState.listEntry.forceRoot || browserState.listEntry.visible))
                    menu.add(0, 14, 0, R.string.context_menu_open_origin_folder);
                // Drag sorting is offered only when there are at least two items to reorder.
                if (browserState.listEntry != null && browserState.listEntry.forceRoot && browserState.favoritesEntry != null && browserState.favoritesEntry.audioFiles != null && browserState.favoritesEntry.audioFiles.size() > 1) {
                    if (browserState.dragSorting)
                        menu.add(0, 12, 0, R.string.drag_sort_disable);
                    else
                        menu.add(0, 11, 0, R.string.drag_sort_enable);
                }
                if (browserState.listEntry != null && browserState.listEntry.visible) {
                    if (browserState.listEntry.audioFiles.size() > 1) {
                        if (browserState.dragSorting)
                            menu.add(0, 12, 0, R.string.drag_sort_disable);
                        else
                            menu.add(0, 11, 0, R.string.drag_sort_enable);
                    }
                    menu.add(0, 17, 0, R.string.context_menu_remove_from_playlist);
                } else
                    menu.add(0, 16, 0, R.string.context_menu_add_to_playlist);
                if (browserState.selectionMode) {
                    menu.add(0, 22, 0, R.string.multi_select_disable);
                } else
                    menu.add(0, 21, 0, R.string.multi_select_enable);
            }
            break;
            case 3: {
                if (browserState.dragSorting)
                    menu.add(0, 12, 0, R.string.drag_sort_disable);
                else {
                    if (browserState.playlistFiles != null && browserState.playlistFiles.size() > 1)
                        menu.add(0, 11, 0, R.string.drag_sort_enable);
                    // Delete and rename are withheld for the playlist that is currently open while
                    // a current entry exists, and for forced roots.
                    if (browserState.currentEntry == null
                            || (browserState.openedPlaylist == null) || !browserState.openedPlaylist.file.equals(entry.file)) {
                        if (!entry.forceRoot) {
                            menu.add(0, 18, 0, R.string.context_menu_delete_playlist);
                            menu.add(0, 20, 0, R.string.context_menu_rename_playlist);
                        }
                    }
                }
                if (!entry.isHidden && !entry.pinned) {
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
                if (browserState != null && browserState.selectionMode && browserState.selectedIds != null)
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
                showPlaybackPositionError(entry);
                return true;
            case 5: // share
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (browserState.selectionMode) {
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
                        browserState.updateCurrentRoot(entry);
                        updateShuffleButton();
                    }
                    openFolder(entry, false);
                    savePlaybackPosition(true, true);
                }
                return true;
            case 7: // play folder and subfolders
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null && playerService != null) {
                    if (browserState.listEntry.sortable)
                        browserState.updateCurrentRoot(entry);
                    setDisplayMode(0);
                    playerService.scanFolder(entry);
                    // With shuffleSetting 4, the pending selection and cached folder listings are
                    // also dropped after the scan starts.
                    if (browserState.shuffleSetting == 4) {
                        setDisplayMode(0);
                        browserState.pendingSelection = null;
                        browserState.folderListings.clear();
                    }
                }
                return true;
            case 8: // shuffle folder and subfolders
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry == null)
                    return true;
                browserState.pendingSelection = entry;
                // Enabled entries also record their file as pendingFile and use display mode 3.
                // All other entries use mode 4. Both then start the preload.
                if (entry.enabled) {
                    browserState.pendingFile = entry.file;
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
                moveItem(browserState.favoritesEntry,  entry);
                return true;
            case 11:
                startDragSort();
                return true;
            case 12:
                stopDragSort();
                return true;
            // Passes the inverse of the current repeatMode, which the menu label in
            // onCreateContextMenu also reflects.
            case 0: // toggle repeat
                if (playerService != null)
                    playerService.setGaplessDisabled(!browserState.repeatMode);
                clearAdapterSelection();
                return true;
            case 13: // remove root folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                removeFromRecentFolders(entry);
                return true;
            case 17: // remove from playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                if (browserState != null && browserState.selectionMode)
                    removeSelectedTracks(browserState.listEntry);
                else {
                    entry = resolveTrack(browserState.listEntry, info.position);
                    moveItem(browserState.listEntry, entry);
                }
                return true;
            case 16: // add to playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                if (browserState != null && browserState.selectionMode)
                    addSelectionToPlaylist(browserState.listEntry);
                else {
                    // The single-row list and the addAllTracks flag are kept in browserState as
                    // well as handed to the dialog.
                    browserState.pendingEntries = new ArrayList<>();
                    browserState.pendingEntries.add(resolveTrack(browserState.listEntry, info.position));
                    browserState.addAllTracks = false;
                    showChoosePlaylistDialog(browserState.pendingEntries, browserState.addAllTracks);
                }
                return true;
            case 19: // add all tracks to playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                browserState.pendingEntries = new ArrayList<>();
                browserState.pendingEntries.add(resolveTrack(browserState.listEntry, info.position));
                // Same single entry as item 16, but flagged so that all of its tracks are added.
                browserState.addAllTracks = true;
                showChoosePlaylistDialog(browserState.pendingEntries, browserState.addAllTracks);
                return true;
            case 18: // delete playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                confirmDeletePlaylist(entry);
                return true;
            case 20: // rename playlist
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                browserState.renameEntry = resolveTrack(browserState.listEntry, info.position);
                showRenamePlaylistDialog(browserState.renameEntry);
                return true;
            case 15: // delete folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                entry = resolveTrack(browserState.listEntry, info.position);
                if (entry != null)
                    confirmDeleteFolder(entry);
                return true;
            case 14: // open origin folder
                info =  (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                removeItemAndScroll(resolveTrack(browserState.listEntry, info.position));
                return true;
            case 21:
                startSelectionMode();
                return true;
            case 22:
                stopSelectionMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showPlaybackPositionError(BrowseEntry entry) {

        if (entry == null || playerService == null)
            return;
        // A non-null return names the file whose stored position could not be deleted. Null means
        // there is nothing to report.
        File file = playerService.resetProgress(entry);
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

    private void removeFromRecentFolders(BrowseEntry entry) {
        if (entry == null)
            return;
        // Works on a clone, so audioRootFolders itself stays untouched. The shortened copy goes to
        // unusedRootList, and rootsChanged tells applyPreferenceChanges to use it. Matching is by
        // absolute path string.
        ArrayList<String> temp = (ArrayList<String>) browserState.audioRootFolders.clone();
        if (temp.contains(entry.file.getAbsolutePath())) {
            temp.remove(entry.file.getAbsolutePath());
            browserState.unusedRootList = temp;
            browserState.rootsChanged = true;
            applyPreferenceChanges();
        }
    }

    /**
     * Acts only when the selection was made in this list: pendingEntry's file must be the very
     * same File object as the entry's file (compared by reference). Otherwise selection mode just
     * ends and nothing is removed.
     */
    private void removeSelectedTracks(BrowseEntry entry) {
        if (browserState.pendingEntry == null || browserState.pendingEntry.file != entry.file) {
            stopSelectionMode();
            return;
        }
        if (browserState.listEntry == null || !browserState.listEntry.visible) {
            stopSelectionMode();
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
                // Collection stops once the current track is reached. Only the ids visited up to
                // that point are removed, and lastEntryId is the highest of those.
                break;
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
                playerPause();
                hideOptionalPanels();
            }
            else
                playTrack(next, 0, (browserState.playMode == 1), true);
        }

        for(BrowseEntry e : selection)
            browserState.removeFromFavorites(browserState.listEntry, e);

        // Reload only after every removal, so positions resolved above stay valid while the loop
        // runs.
        listAdapter.reload(false);

        stopSelectionMode();
    }

    private void addSelectionToPlaylist(BrowseEntry entry) {
        // Same guard as in removeSelectedTracks: the selection must belong to the list whose file
        // is pendingEntry's file.
        if (browserState.pendingEntry == null || browserState.pendingEntry.file != entry.file) {
            stopSelectionMode();
            return;
        }
        List<BrowseEntry> selection = getSelectedTracks(entry);
        if (isFinishing())
            return;

        // A null result means a selected position no longer resolves; nothing is offered then.
        if (selection == null || selection.size() == 0)
            return;

        browserState.pendingEntries = selection;
        browserState.addAllTracks = false;

        showChoosePlaylistDialog(browserState.pendingEntries, browserState.addAllTracks);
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
}
