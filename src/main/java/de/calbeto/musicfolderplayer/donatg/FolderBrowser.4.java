package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity
		implements
		ViewPager.OnPageChangeListener,
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener,
		c_2.a_2,
		Slider.a_2,
		Slider.b,
		ItemClickListener {

	/**
	 * Static, so the set is shared by all instances and outlives the activity.
	 */
	public static final Set openFolders = new HashSet<>();
	private int currentPage;
	private int lastPage;
	private boolean paused;
	private boolean restarted;
	private Button actionButton;
	private ImageView coverImage;
	private ImageView playStateImage;
	private TextView titleText;
	private TextView artistText;
	private LinearLayout playingNowLayout;
	private LinearLayout listLayout;
	private LinearLayout equalizerLayout;
	private LinearLayout carSportsLayout;
	private TextView albumText;
	private LinearLayout sliderLayout;
	private Slider positionSlider;
	private TextView positionText;
	private TextView durationText;
	private TextView folderText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton nextButton;
	private BrowserState browserState;
	private boolean destroyed;
	private boolean serviceBound;
	private BrowserListAdapter listAdapter;
	private ProgressDialog progressDialog;
	private PlayerService playerService;
	private BrowserPagerAdapter pagerAdapter;
	private String currentFolderPath;
	private boolean scanRunning;
	private MenuItem optionsMenuItem;
	private boolean initialized = false;
	private final BrowserHandler handler = new BrowserHandler(this);
	private Random random = new Random(System.currentTimeMillis());
	private int progressCount = 0;
	public int fontSize = 18;

	/**
	 * Uses the thread pool so tasks run in parallel instead of waiting on the default serial
	 * executor.
	 */
	static class ServiceTaskRunner {
		@SuppressLint("NewApi")
		static void execute(AsyncTask<PlayerService, Integer, Void> task, PlayerService service) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{service});
		}
	}

	static class VoidTaskRunner {
		@SuppressLint("NewApi")
		static void execute(AsyncTask<Void, Void, Void> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * Holds the activity weakly so queued messages don't keep it alive. Messages that arrive after
	 * destroy are dropped.
	 */
	private static class BrowserHandler extends Handler {

		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(FolderBrowser browser) {
			browserRef = new WeakReference<>(browser);
		}

		@Override
		public void handleMessage(Message message) {
			FolderBrowser browser = browserRef.get();
			if (browser == null || browser.destroyed) {
				return;
			}
			browser.processMessage(message);
		}
	}

	private enum MainView {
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

	private void confirmDeleteSelection(final BrowseEntry selectionContextEntry) {
		// The selection belongs to another folder than the one the menu was opened for, so
		// selection mode is ended instead.
		if (browserState.selectionEntry == null || browserState.selectionEntry.file != selectionContextEntry.file) {
			stopSelectionMode();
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
						if (browserState.selectionMode) clearSelection();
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
		String msg = getString(R.string.delete_playlist_dialog_text).replace("{%PLAYLISTNAME}", browserState.pendingPlaylist.m3uFilename);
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
			showRenamePlaylistDialog(browserState.renamePlaylistEntry);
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
				int fullVersionVersionCode = BrowserState.getPackageVersionCode(this, "de.calbeto.musicfolderplayer");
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
			hasCustomSubFolders = browserState.getFolderScanner().containsEntry(browserState.pendingFolder.file);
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
		int repeatMode = browserState.repeatMode;

		// With repeatMode 0 the current track is not replaced, even if it is deleted.
		if (repeatMode != 0) {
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
					playerPause();
					hideOptionalPanels();
				} else {
					// restart player with new selected file
					playTrack(replacement, 0, browserState.repeatMode == 1, true);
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
				MfpLog.errorException("MFP.FolderBrowser", "Exception while deleting file " + entry.file.getAbsolutePath(), e);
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
							MfpLog.debugException("MFP.FolderBrowser", "deleteSelectedFiles: SecurityException while deleting file " + documentFile.getUri().toString(), e);
						} catch (Exception e) {
							MfpLog.debugException("MFP.FolderBrowser", "deleteSelectedFiles: Exception while deleting file " + documentFile.getUri().toString(), e);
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
			// Runs after each deleted file. If no parent folder entry is found, the method returns
			// and the later files stay undeleted.
			if (success) {
				BrowseEntry folder = browserState.getParentFolderEntry(entry.file);
				if (folder == null) {
					return;
				}
				browserState.removeFromPlaylist(entry, folder);
				clearAdapterSelection();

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
			setPlayerCrossfade(false, false);
			if (browserState.currentEntry != null && browserState.currentEntry.file.equals(entry.file)) {
				// something went wrong.
				return;
			}
		}
		boolean success = false;
		try {
			success = entry.file.delete();
		} catch (Exception e) {
			MfpLog.errorException("MFP.FolderBrowser", "Exception while deleting file " + entry.file.getAbsolutePath(), e);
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
						MfpLog.debugException("MFP.FolderBrowser", "deleteSelectedFile: SecurityException while deleting file " + documentFile.getUri().toString(), e);
					} catch(Exception e) {
						MfpLog.debugException("MFP.FolderBrowser", "deleteSelectedFile: Exception while deleting file " + documentFile.getUri().toString(), e);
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
			clearAdapterSelection();

			browserState.backStack.clear();
			browserState.forwardStack.clear();
			browserState.recentSearches.clear();
			try {
				MediaScannerConnection.scanFile(this, new String[] { entry.file.getAbsolutePath() }, null, null);
			} catch (Exception e) {
			}
		}
	}

}
