package de.calbeto.musicfolderplayer.donatg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, PlayerPropertyListener {

	private final static String TAG = "MFP.FolderBrowser";

	/**
	 * Static, so it is shared by all instances of the activity and lives as long as the process.
	 */
	public static final Set openFolders = new HashSet();

	private AppState browserState;

	private static final int PERMISSION_REQUEST_WRITE_STORAGE = 5;

	private final BrowserHandler handler = new BrowserHandler(this);

	private boolean isPaused = false;

	private int fileCount;

	public int pageLimit = 18;

	private List<Slider> sliders;

	private TextView titleText2;
	private TextView albumText2;
	private TextView fileTitleText;
	private TextView albumText;
	private OutlineTextView titleText;
	private TextView effectsLabel;
	private TextView activePresetLabel;

	private FolderModel adapter;

	private MenuItem favoriteRemoveItem;

	private MenuItem searchMenuItem;

	private c_2 drawer;

	private Slider balanceSlider;

	// root folder item (drawer)
	private com.mikepenz.materialdrawer.d.h drawerItemOne;
	// playlists item (drawer)
	private com.mikepenz.materialdrawer.d.h drawerItemTwo;
	private FileBrowserAdapter listAdapter;
	private PlayerService playerService;
	private String currentFolderPath2;

	private FloatingActionButton actionFab;
	private Button actionButton;
	private Button carModeSeekButton4;
	private Slider seekSlider;
	private TextView durationView;
	private TextView currentTimeView;
	private TextView carModeTotalTime;
	private LinearLayout bottomBar;
	private LinearLayout playingNowLayout;
	private LinearLayout sleepTimerPanel;
	private LinearLayout backlightPanel;
	private Slider seekSlider2;
	private LinearLayout bassLayout;
	private Button optionsButton;
	private ImageView coverImage;
	private CheckBox shuffleCheckBox;
	private CustomViewPager viewPager;
	private MyViewFlipper viewFlipper;

	private enum ViewMode {PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW};
	private ViewMode viewMode = ViewMode.LIST_VIEW;

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity in
	 * memory. Messages that arrive after it was collected or destroyed are dropped.
	 */
	private static class BrowserHandler extends Handler {

		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(FolderBrowser browser) {
			browserRef = new WeakReference<FolderBrowser>(browser);
		}

		@Override
		public void handleMessage(Message msg) {
			FolderBrowser browser = browserRef.get();
			// Checking destroyed as well keeps messages from reaching an activity whose views are
			// already torn down but which has not been collected yet.
			if (browser != null && !browser.destroyed)
				browser.processMessage(msg);
		}
	}

	private boolean bound;

	private static enum FabState {INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT};

	private void updateDrawerItems() {
		if (browserState == null || drawer == null)
			return;

		// Looks up the existing item by id 3 first, so repeated calls do not add a second
		// playlists item.
		drawerItemTwo = (com.mikepenz.materialdrawer.d.h) drawer.b(3L);
		if (browserState.playlistFiles != null) {
			if (drawerItemTwo == null) {
				drawerItemTwo = (com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h().a(getString(R.string.playlists))
						.a(FontAwesome.Icon.faw_th_list).a(3L);
				drawer.a(drawerItemTwo, 2);
			}
		}

		drawerItemOne = (com.mikepenz.materialdrawer.d.h) drawer.b(5L);
		if (browserState.showRootFolderItem) {
			if (drawerItemOne == null) {
				drawerItemOne = (com.mikepenz.materialdrawer.d.h) new com.mikepenz.materialdrawer.d.h().a(getString(R.string.preferences_choose_root_folder_title))
						.a(FontAwesome.Icon.faw_folder).a(5L).c(false);
				// The root folder item goes below the playlists item when that item exists,
				// otherwise one position higher.
				drawer.a(drawerItemOne, drawer.b(3L) != null ? 3 : 2);
			}
		} else {
			// The folder child items are removed before their parent item 5, so no 4000-range
			// items are left without a parent.
			if (drawerItemOne != null) {
				// remove folder icons
				clearFileItems();
				drawer.c(5L);
			}
		}

		showTrackView(browserState.listEntry);
	}

	/**
	 * The playing-now view takes precedence over the list entry. Root folders and playlists select
	 * their own child item. Every other entry falls back to a parent item.
	 */
	private void showTrackView(BrowseEntry entry) {
		if (entry == null)
			return;

		if (viewMode == ViewMode.PLAYING_NOW_VIEW) {
			selectPlayingNowItem();
		} else
		if (entry.isRootFolder) {
			selectEntryItem(entry);
		} else if (entry.isPlaylist){
			selectEntryItem(entry);
		} else {
			// show UI without any displayed track selection
			if (entry.isFoldersView) {
				selectFoldersItem();
			} else if (entry.isFavoritesView) {
				selectFavoritesItem();
			} else if (entry.isPlaylistsView) {
				selectPlaylistsItem();
			} else {
				if (browserState.showRootFolderItem && entry.isFolder) {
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
	public boolean a(View view, int i, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
		if (browserState == null || drawerItem == null || drawer == null)
			return false;

		int identifier = (int)drawerItem.d();
		switch (identifier) {
			case 0: {
				viewMode = ViewMode.PLAYING_NOW_VIEW;
				viewPager.setCurrentItem(getPagerIndex(ViewMode.PLAYING_NOW_VIEW), true);
				break;
			}
			// folders
			case 1: {
				if (browserState.showRootFolderItem &&
						browserState.rootVirtualEntry != null) {
					openFolder(browserState.rootVirtualEntry, true);
				} else {
					// In viewMode 1 the root folder opens, or external storage when no root is
					// set. Otherwise the combined all-folders entry opens.
					if (browserState.viewMode == 1) {
						File rootFolder = browserState.rootFolderFile;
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
					addPlaylistItems(drawer.a(drawerItem));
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
					addFolderItems(drawer.a(drawerItem));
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
				if (identifier >= 2000 && identifier < 3000 && drawerItem.j() instanceof File) {
					File f = (File) drawerItem.j();
					if (f != null) {
						BrowseEntry entry = browserState.getEntryOrNull(f, false);
						if (entry != null) {
							if (viewMode != ViewMode.LIST_VIEW) {
								viewPager.setCurrentItem(getPagerIndex(ViewMode.LIST_VIEW), true);
								viewMode = ViewMode.LIST_VIEW;
							}
							openFolder(entry, true);
						}
					}
				}else if (identifier >= 4000 && identifier < 5000 && drawerItem.j() instanceof File) {
					File f = (File) drawerItem.j();
					BrowseEntry entry = null;
					// In viewMode 0 the known entry is preferred. getFolderEntry is only a
					// fallback when none exists.
					if (browserState.viewMode == 0) {
						entry = browserState.getEntryOrNull(f, true);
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
			com.mikepenz.materialdrawer.d.a.a_2 item = drawer.b(id);
			if (item != null) {
				drawer.c(id);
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
			com.mikepenz.materialdrawer.d.a.a_2 item = drawer.b(id);
			if (item != null) {
				drawer.c(id);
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
		com.mikepenz.materialdrawer.d.i itemToSelect = null;
		for (File folder : browserState.rootVirtualEntry.folders) {
			if (folder != null && !folder.equals(BrowseEntry.FAVORITES_VIEW) && !folder.equals(BrowseEntry.PLAYLISTS_VIEW)) {
				com.mikepenz.materialdrawer.d.i newItem = (com.mikepenz.materialdrawer.d.i) new com.mikepenz.materialdrawer.d.i()
						.a(folder)
						.a(folder.getName())
						.b(2)
						.a(FontAwesome.Icon.faw_folder_open)
						.a((long) (4000 + ix));
				// Pre-incrementing pos puts each item after the previous one, which keeps the
				// folder order.
				drawer.a(newItem, ++pos);
				if (folder.equals(browserState.currentRootFile)) {
					itemToSelect = newItem;
				}
				ix++;
			}
		}
		// The current root is selected after all inserts. Selecting earlier could be shifted by
		// items inserted later.
		if (itemToSelect != null) {
			drawer.a(itemToSelect, false);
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
		com.mikepenz.materialdrawer.d.i itemToSelect = null;
		for (File playlistFile : browserState.playlistFiles) {
			if (playlistFile != null) {
				BrowseEntry entry = browserState.getEntryOrNull(playlistFile, false);
				if (entry != null && entry.name != null) {
					com.mikepenz.materialdrawer.d.i newItem = (com.mikepenz.materialdrawer.d.i) new com.mikepenz.materialdrawer.d.i()
							.a(entry.file)
							.a(entry.name)
							.b(2)
							.a(FontAwesome.Icon.faw_list_ul)
							.a((long) (2000 + ix));
					drawer.a(newItem, ++pos);
					if (browserState.listEntry != null && entry.equals(browserState.listEntry)) {
						itemToSelect = newItem;
					}
					ix++;
				}
			}
		}
		if (itemToSelect != null) {
			drawer.a(itemToSelect, false);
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
			com.mikepenz.materialdrawer.d.a.a_2 item = drawer.b(id);
			if (drawer.b(id) != null) {
				File file = (File) item.j();
				if (file != null && file.equals(entry.file)) {
					drawer.a(item, false);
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
			com.mikepenz.materialdrawer.d.a.a_2 item = drawer.b(id);
			if (drawer.b(id) != null) {
				File file = (File) item.j();
				if (file != null && file.equals(entry.file)) {
					drawer.a(item, false);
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
				drawer.a(3L, false);
			} else {
				drawer.a(5L, false);
			}
		}

	}

	private void selectFavoritesItem() {
		if (drawer != null) {
			drawer.a(2L, false);
		}
	}

	private void selectPlaylistsItem() {
		if (drawer != null) {
			drawer.a(3L, false);
		}
	}

	private void selectFoldersItem() {
		if (drawer != null) {
			drawer.a(1L, false);
		}
	}

	private void selectPlayingNowItem() {
		if (drawer != null) {
			drawer.a(0L, false);
		}
	}

	/**
	 * filePickerOpen is cleared both on selection and on cancel, so the flag never outlives the
	 * dialog.
	 */
	private void importPlaylistFile() {
		browserState.filePickerOpen = true;
		FileChooserDialog dialog = new FileChooserDialog(this);
		dialog.addExtension(".m3u");
		dialog.addExtension(".m3u8");
		dialog.setFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
			@Override
			public void onFileSelected(File f) {
				browserState.filePickerOpen = false;
				browserState.importPlaylistFile(f);
			}
		});
		dialog.setCancelListener(new FileChooserDialog.CancelListener() {
			@Override
			public void onCancelled() {
				browserState.filePickerOpen = false;
			}
		});
		dialog.show();
	}

	private void showImportResultDialog() {
		// Without a result there is nothing to show. The shown flag is reset so the dialog is not
		// expected again.
		if (browserState.playlistImportResult == null) {
			browserState.importResultShown = false;
			return;
		}

		String message;

		// first holds the imported files and second the total count. Example: 8 of 10 found uses
		// the not-all-found text with 8 and 10. 10 of 10 uses the all-found text, and 0 uses the
		// none-imported text.
		if (browserState.playlistImportResult.first.size() == 0) {
			message = getString(R.string.playlist_import_no_files_imported);
		} else if (browserState.playlistImportResult.first.size() == browserState.playlistImportResult.second.intValue()) {
			message = getString(R.string.playlist_import_all_files_found).replace("{%IMPORTED}", "" + browserState.playlistImportResult.first.size());
		} else {
			message = getString(R.string.playlist_import_not_all_files_found).replace("{%1$IMPORTED}", "" + browserState.playlistImportResult.first.size())
					.replace("{%2$TOTAL}", "" + String.valueOf(browserState.playlistImportResult.second));
		}

		new MaterialDialog.Builder(FolderBrowser.this)
				.a(R.string.info)
				.b(message)
				.c(android.R.string.ok)
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						browserState.importResultShown = false;
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.importResultShown = false;
					}
				})
				.d();
	}

	private void showPlaylistExistsDialog() {
		String message = getString(R.string.playlist_name_already_exists).replace("{%PLAYLISTNAME}", browserState.pendingPlaylistName);
		new MaterialDialog.Builder(FolderBrowser.this)
				.a(R.string.info)
				.b(message)
				.c(android.R.string.yes)
				.d(android.R.string.cancel)
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						browserState.playlistExistsShown = false;
						showCreatePlaylistDialog();
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.playlistExistsShown = false;
					}
				})
				.d();

	}

	private void showCreatePlaylistDialog() {
		browserState.createPlaylistShown = true;
		new MaterialDialog.Builder(FolderBrowser.this)
				.a(R.string.create_new_playlist_dialog_title)
				.b(R.string.create_new_playlist_dialog_text)
				.e(1)
				.b(1, 50, R.color.material_error_color)
				.a(GravityEnum.CENTER)
				.b()
				.a("", browserState.pendingPlaylistName,
						new MaterialDialog.InputCallback() {

							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {
								browserState.pendingPlaylistName = input.toString();
								// verify that there does not already exist a playlist with the given name
								if (browserState.playlistFiles != null && browserState.playlistFiles.contains(
										new File("playlist://" + browserState.pendingPlaylistName))) {
									dialog.a(DialogAction.POSITIVE).setEnabled(false);
									dialog.a(
											getString(R.string.playlist_name_already_exists_short)
											.replace("{%PLAYLISTNAME}", browserState.pendingPlaylistName));
								} else {
									dialog.a(DialogAction.POSITIVE).setEnabled(true);
									dialog.a(R.string.create_new_playlist_dialog_text);
								}
							}
						})
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						if (browserState != null && browserState.pendingPlaylistName != null) {
							// Slashes become spaces, so "  a/b " turns into "a b". A name that is
							// empty after trimming returns early and leaves the dialog flags set.
							String trimmedText = browserState.pendingPlaylistName.trim().replace('/', ' ');
							if (trimmedText.length() == 0) {
								return;
							}
							// The imported playlist is only created when createPlaylist reports
							// success.
							if (browserState.createPlaylist(trimmedText)) {
								browserState.createImportedPlaylist(trimmedText);
							}
							browserState.createPlaylistShown = false;
							browserState.pendingPlaylistName = null;
							if (browserState.listEntry != null && browserState.listEntry.isPlaylistsView) {
								clearAdapterSelection();
							}
						}
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						browserState.createPlaylistShown = false;
						browserState.pendingPlaylistName = null;
					}
				})
				.d(R.string.cancel)
				.d();

	}

	private void showImportPreferencesDialog() {
		new MaterialDialog.Builder(FolderBrowser.this)
				.a(R.string.import_preferences_title)
				.b(R.string.import_free_version_preferences_message)
				.c(R.string.yes)
				.d(R.string.no)
				.a(false)
				.b(false)
				.a(GravityEnum.CENTER)
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction arg1) {
						// The progress dialog is shown before the import starts.
						showScanProgressDialog("", false, false);
						browserState.importFreeVersionPreferences();
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling still marks the preferences as imported and saves that.
						browserState.fullVersionPrefsImported = true;
						browserState.savePreferences();
					}
				})
				.d();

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
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
	}

	/**
	 * THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queuing behind other
	 * AsyncTasks on the serial default executor.
	 */
	static class ServiceTaskRunner {
		@SuppressLint("NewApi")
		static void executeOnPool(AsyncTask<PlayerService, Integer, Void> asyncTask, PlayerService param) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{param});
		}
	}

	static class VoidTaskRunner {
		@SuppressLint("NewApi")
		static void execute(AsyncTask<Void, Void, Void> asyncTask) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	private void onControlsHidden() {
	}

	private void onStateUpdateStub() {
	}

	private void onRefreshStub() {

	}

	private void onResetStub() {

	}

	private void onTrackHidden() {
	}

	private void onAlbumHidden() {
	}

	private void onArtistHidden() {

	}

	@Override
	public void onPlayerPropertyChanged() {
	}

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
