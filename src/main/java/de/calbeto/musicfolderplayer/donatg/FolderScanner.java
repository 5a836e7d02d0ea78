/*
 * Scans device storage for folders that hold audio files and records them as BrowseEntry objects
 * in a shared AppState instead of returning them. scanAll is the main pass: it rebuilds a flat
 * "all folders" entry, walks any custom root folders, and otherwise follows the directories
 * reported by the MediaStore (scanMediaDirectory) before walking the remaining storage roots in
 * full (scanDirectoryTree). It then inserts the favorites and playlists markers. loadFolderEntry
 * builds the entry for one folder on demand, and readSavedTime with readSavedProperties restores
 * resume points from .properties files. The other methods build shuffle listings, find a first
 * audio file, propose root folders or probe a folder's contents. Most walks honor .nomedia and
 * .nomedia.mfp markers, the skip lists, a depth cap, and the scanCancelled or running flags of
 * appState.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class FolderScanner {

	/**
	 * Holds string resources for the constructor and addPlaylists, and provides the content
	 * resolver for the MediaStore query and the MediaScannerConnection calls.
	 */
	private Context context;
	/**
	 * Receives every scan result. Its flags (scanCancelled, running, reuseEntries,
	 * show*InFolderList) steer the walks while they run.
	 */
	private AppState appState;
	/**
	 * Ordered copy of the skip paths, matched by a linear File.equals loop in scanDirectoryTree
	 * and copied per root in scanAll. It must hold the same paths as skipDirSet, so any new skip
	 * path has to be added to both.
	 */
	private List<File> skipDirs;
	/**
	 * Hash-based copy of the same skip paths, used for contains() lookups by loadFolderEntry,
	 * collectFiles and collectShuffleFiles.
	 */
	private Set<File> skipDirSet;

	private static final Pattern slashPattern = Pattern.compile("/");

	/**
	 * Private so that code outside this class can only build instances through the two-argument
	 * constructor, which fills every field.
	 */
	private FolderScanner() {
	}

	/**
	 * File.equals compares abstract pathnames, so a skip path only matches a listed child whose
	 * path is spelled the same way. For example, "/storage/emulated/0/Android/data" matches only
	 * when the walk reaches it through that spelling, and not through "/sdcard/Android/data".
	 */
	public FolderScanner(Context context, AppState appState) {
		this.context = context;
		this.appState = appState;

		skipDirs = new ArrayList<File>();
		skipDirs.add(new File("/proc"));
		skipDirs.add(new File("/cache"));
		skipDirs.add(new File("/dev"));
		skipDirs.add(new File("/sys"));
		skipDirs.add(new File("/etc"));
		skipDirs.add(new File("/sbin"));
		skipDirs.add(new File("/system"));
		skipDirs.add(new File("/root"));
		skipDirs.add(new File("/data"));
		skipDirs.add(new File("/sqlite_stmt_journals"));
		skipDirs.add(new File("/acct"));
		skipDirs.add(new File("/vendor"));
		skipDirs.add(new File("/mnt/asec"));
		skipDirs.add(new File("/mnt/secure"));
		skipDirs.add(new File("/d"));
		skipDirs.add(new File("/efs"));
		skipDirs.add(new File("/lib"));
		skipDirs.add(new File("/config"));
		skipDirs.add(new File("/lgdrm"));
		skipDirs.add(new File("/factory"));

		// Per-app data folders under the common external storage mount points are excluded from
		// every walk that consults the skip lists.
		skipDirs.add(new File("/storage/sdcard0/Android/data"));
		skipDirs.add(new File("/storage/emulated/0/Android/data"));
		skipDirs.add(new File("/storage/emulated/legacy/Android/data"));
		skipDirs.add(new File("/mnt/sdcard/Android/data"));

		skipDirSet = new HashSet<File>();
		skipDirSet.add(new File("/proc"));
		skipDirSet.add(new File("/cache"));
		skipDirSet.add(new File("/dev"));
		skipDirSet.add(new File("/sys"));
		skipDirSet.add(new File("/etc"));
		skipDirSet.add(new File("/sbin"));
		skipDirSet.add(new File("/system"));
		skipDirSet.add(new File("/root"));
		skipDirSet.add(new File("/data"));
		skipDirSet.add(new File("/sqlite_stmt_journals"));
		skipDirSet.add(new File("/acct"));
		skipDirSet.add(new File("/vendor"));
		skipDirSet.add(new File("/mnt/asec"));
		skipDirSet.add(new File("/mnt/secure"));
		skipDirSet.add(new File("/d"));
		skipDirSet.add(new File("/efs"));
		skipDirSet.add(new File("/lib"));
		skipDirSet.add(new File("/config"));
		skipDirSet.add(new File("/lgdrm"));
		skipDirSet.add(new File("/factory"));

		skipDirSet.add(new File("/storage/sdcard0/Android/data"));
		skipDirSet.add(new File("/storage/emulated/0/Android/data"));
		skipDirSet.add(new File("/storage/emulated/legacy/Android/data"));
		skipDirSet.add(new File("/mnt/sdcard/Android/data"));

		// When both /sdcard and /mnt/sdcard exist, /sdcard is skipped and the storage is walked
		// only through /mnt/sdcard.
		if (new File("/sdcard").exists() && new File("/mnt/sdcard").exists()) {
			skipDirs.add(new File("/sdcard"));
			skipDirSet.add(new File("/sdcard"));
		}
		
		// The static labels on BrowseEntry apply to every entry. If the resource lookup throws,
		// English fallbacks are set so the labels are never left unset by this constructor.
		try {
			BrowseEntry.setDefaultDetails(context.getString(R.string.no_detailed_data));
			BrowseEntry.setInternalStorageLabel(context.getString(R.string.internal_storage));
		}
		catch (Exception e) {
			BrowseEntry.setDefaultDetails("No details available.");
			BrowseEntry.setInternalStorageLabel("Internal Storage");
		}
	}

	/**
	 * notifyMediaScanner makes every audio file found be handed to MediaScannerConnection, one
	 * call per folder. A cancelled scan returns early and skips the favorites and playlists step.
	 */
	public void scanAll(boolean scanningFirstSong, boolean notifyMediaScanner) {
		Environment.getExternalStorageDirectory();

		// allFolderEntry is rebuilt on each call, so folders from an earlier scan are dropped from
		// it. Its playlists list gathers one File per folder that holds audio, and both scanners
		// append to it.
		appState.allFolderEntry = new BrowseEntry(BrowseEntry.FLAT_VIEW, 1, null, true);
		appState.allFolderEntry.locked = true;
		appState.allFolderEntry.collapsed = true;
		appState.allFolderEntry.audioFiles = new ArrayList<File>();
		appState.allFolderEntry.playlists = new ArrayList<File>();
		appState.allFolderEntry.folders = new ArrayList<File>();
		appState.putEntry(BrowseEntry.FLAT_VIEW, appState.allFolderEntry, false);

		appState.virtualFolderEntries = new HashMap<File, BrowseEntry>();

		appState.audioFiles = new ArrayList<File>();

		// The folder of the last played file is remembered so that it can be added to the
		// MediaStore directory set below.
		File myMusicFolder = null;
		if (appState.lastPlayedFile != null && appState.lastPlayedFile.exists() && appState.lastPlayedFile.isFile()) {
			myMusicFolder = appState.lastPlayedFile.getParentFile();
		}

		// Custom roots get their own entry each, keyed by root in virtualFolderEntries. Roots that
		// are missing or are not directories are passed over silently.
		if (appState.useCustomAudioFolders && appState.audioRootFolders != null && appState.audioRootFolders.size() > 0) {
			for (String audioRootFolder : appState.audioRootFolders) {

				if (appState.scanCancelled)
					return;

				File audioRootFolderFile = new File(audioRootFolder);

				if (audioRootFolderFile != null && audioRootFolderFile.exists() && audioRootFolderFile.isDirectory()) {

					BrowseEntry currentEntry = new BrowseEntry(audioRootFolderFile, 0, BrowseEntry.GROUPED_VIEW, true);
					currentEntry.enabled = true;
					currentEntry.loaded = true;

					// The "audio" folder under external storage is skipped unless it is the root
					// being scanned. Using a per-root copy of skipDirs keeps this extra skip from
					// reaching other roots or later scans.
					File audioFolder = new File(Environment.getExternalStorageDirectory(), "audio");
					List<File> localSkipDirs = new ArrayList<File>(skipDirs);
					if (!audioFolder.equals(audioRootFolderFile)) {
						localSkipDirs.add(audioFolder);
					}

					List<File> audioFilesGroup = new ArrayList<File>();
					// currentEntry is passed down as parentEntry, so every audio folder in the
					// subtree, including the root itself, is appended to its playlists.
					// audioFilesGroup collects every audio file of the subtree and is stored as
					// the root's folder listing.
					scanDirectoryTree(currentEntry, audioRootFolderFile, 0, localSkipDirs, audioFilesGroup, notifyMediaScanner);

					currentEntry.sortAll(appState);
					appState.putFolderListing(audioRootFolderFile, audioFilesGroup);
					if (appState.allFolderEntry != null) {					
						appState.allFolderEntry.sortAll(appState);
					}
					appState.virtualFolderEntries.put(audioRootFolderFile, currentEntry);
				}
			}
		}

		// allFolderEntry.playlists is empty when it is created above, so it is non-empty here only
		// if the custom roots produced at least one audio folder. In that case the MediaStore and
		// storage-root scans are skipped entirely.
		if (appState.allFolderEntry != null && appState.allFolderEntry.playlists.size() > 0) {
			addFavorites(appState.allFolderEntry);
			addPlaylists(appState.allFolderEntry);

			return;
		}

		// The set holds every ancestor directory of each MediaStore audio file, "/" included. It
		// is empty when the query fails or finds nothing.
		Set<String> mediaScannerDirs = collectMediaParents();
		Set<File> startPoints = AppState.getStorageRoots(context);

		// A storage root that is a string prefix of some MediaStore directory is dropped, because
		// scanMediaDirectory will reach it from "/". For example, with roots /storage/emulated/0
		// and /mnt/extSd and the directory /storage/emulated/0/Music, only /mnt/extSd remains to
		// be walked in full afterwards.
		if (mediaScannerDirs != null && startPoints != null) {
			for (String mediaScannerDir : mediaScannerDirs) {
				if (mediaScannerDir == null)
					continue;
				Iterator<File> pathWalker = startPoints.iterator();
				while (pathWalker.hasNext()) {
					if (mediaScannerDir.startsWith(pathWalker.next().getAbsolutePath()))
						pathWalker.remove();
				}

				// Once every root has been dropped, the remaining directories cannot prune
				// anything more.
				if (startPoints.size() == 0)
					break;
			}
		}

		// scanMediaDirectory only descends into a child whose path is in the set, so this folder
		// is reached only when its ancestors are in the set as well.
		if (mediaScannerDirs != null && myMusicFolder != null) {
			mediaScannerDirs.add(myMusicFolder.toString());
		}

		// The set is non-empty whenever the MediaStore returned at least one file, or when a last
		// played folder exists. It is walked first, and then the unpruned roots are walked
		// completely.
		if (mediaScannerDirs != null && mediaScannerDirs.size() != 0) {

			scanMediaDirectory(null, new File("/"), mediaScannerDirs, 0, notifyMediaScanner);

			for (File startPoint : startPoints) {
				scanDirectoryTree(null, startPoint, 0, skipDirs, null, notifyMediaScanner);
			}

			if (appState == null || appState.allFolderEntry == null)
				return;

			if (appState.allFolderEntry != null) {

				// If neither pass found an audio folder, every storage root is walked again in
				// full. The roots are fetched afresh from getStorageRoots instead of reusing the
				// pruned startPoints.
				if (appState.allFolderEntry.playlists != null && appState.allFolderEntry.playlists.size() == 0) {

					for (File startPoint : AppState.getStorageRoots(context)) {
						scanDirectoryTree(null, startPoint, 0, skipDirs, null, notifyMediaScanner);
					}
				}

				if (appState != null && appState.allFolderEntry != null)
					appState.allFolderEntry.sortAll(appState);
			}
		} else {
			// Without MediaStore data, subFolderCount counts the audio folders found by the root
			// walks. When it stays 0, the whole tree from "/" is walked with media scanner
			// notification forced on.
			subFolderCount = 0;

			for (File startPoint : AppState.getStorageRoots(context)) {
				scanDirectoryTree(null, startPoint, 0, skipDirs, null, notifyMediaScanner);
			}

			if (subFolderCount == 0) {
				scanDirectoryTree(null, new File("/"), 0, skipDirs, null, true);
			}
		}

		// Sort failures are ignored, and the list is then used in its unsorted order.
		if (appState.allFolderEntry != null && appState.allFolderEntry.playlists != null) {
			try {
				Collections.sort(appState.allFolderEntry.playlists, new FileSortComparator(appState));
			}
			catch (Exception e) {
			}
		}

		// addFavorites has to run before addPlaylists, because the playlists marker's insert index
		// assumes the favorites marker already sits at index 0.
		if (appState.allFolderEntry != null && appState.allFolderEntry.playlists != null 
				&& appState.allFolderEntry.folders != null) {
			addFavorites(appState.allFolderEntry);
			addPlaylists(appState.allFolderEntry);
		}
	}

	/**
	 * Registers the shared favorites entry and queues its details scan. When the setting is on,
	 * FAVORITES_VIEW is put first in both lists of parentEntry, under the same appState lock that
	 * loadFolderEntry holds. Both lists of parentEntry must be non-null.
	 */
	public void addFavorites(BrowseEntry parentEntry) {
		if (appState == null || appState.favoritesEntry == null) return;
				
		appState.putEntry(BrowseEntry.FAVORITES_VIEW, appState.favoritesEntry, false);
		appState.queueDetailsScan(appState.favoritesEntry);

		if (parentEntry != null && appState != null && appState.showFavoritesInFolderList) {
			synchronized (appState) {
				parentEntry.playlists.add(0, BrowseEntry.FAVORITES_VIEW);
				parentEntry.folders.add(0, BrowseEntry.FAVORITES_VIEW);
			}
		}
	}
	
	/**
	 * Rebuilds playlistsEntry on each call. Its playlists field is the same list object as
	 * appState.playlistFiles (possibly null), while folders falls back to an empty list. The
	 * marker goes at index 0 of an empty list; otherwise it goes at 1 when favorites are shown and
	 * at 0 when they are not. For example, [FAV, A, B] becomes [FAV, PLAYLISTS, A, B].
	 */
	public void addPlaylists(BrowseEntry parentEntry) {
		appState.playlistsEntry = new BrowseEntry(BrowseEntry.PLAYLISTS_VIEW, 1, BrowseEntry.FLAT_VIEW, true);
		appState.playlistsEntry.isPlaylist = true;
		appState.playlistsEntry.collapsed = true;
		appState.playlistsEntry.playlists = appState.playlistFiles;
		appState.playlistsEntry.audioFiles = new ArrayList<File>();
		appState.playlistsEntry.folders = appState.playlistFiles != null ? appState.playlistFiles : new ArrayList<File>();
		appState.playlistsEntry.name = context.getString(R.string.playlists);
		appState.playlistsEntry.relativePath = context.getString(R.string.playlists_details);
		appState.putEntry(BrowseEntry.PLAYLISTS_VIEW, appState.playlistsEntry, false);
		appState.queueDetailsScan(appState.playlistsEntry);

		if (parentEntry != null && appState.showPlaylistsInFolderList && appState != null) {

			synchronized (appState) {
				parentEntry.playlists.add(parentEntry.playlists.size() == 0 ? 0 : (appState.showFavoritesInFolderList ? 1 : 0),
						BrowseEntry.PLAYLISTS_VIEW);
				parentEntry.folders.add(parentEntry.folders.size() == 0 ? 0 : (appState.showFavoritesInFolderList ? 1 : 0),
						BrowseEntry.PLAYLISTS_VIEW);
			}
		}
	}

	/**
	 * Only rows flagged as music or podcast are read. Any exception, such as a null cursor, is
	 * swallowed and the set gathered so far is returned, possibly empty.
	 */
	private Set<String> collectMediaParents() {
		Set<String> result = new HashSet<String>();

		Cursor cursor = null;
		try {

			String[] mediaProjection = { MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DATA };

			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					mediaProjection,
					MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1 OR "
							+ MediaStore.Audio.AudioColumns.IS_PODCAST + " = 1", null, null);

			int fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

			if (cursor.moveToFirst()) {
				do {
					// The DATA column holds the file path, and the walk climbs from the file's
					// parent toward "/".
					File fileParent = new File(cursor.getString(fileColumn));

					// Climbing stops at the first ancestor that is already in the set, because
					// every earlier add continued all the way up to "/". For example, after
					// .../Music/A/x.mp3 has added .../Music/A, .../Music and so on up to "/", the
					// file .../Music/B/y.mp3 adds only .../Music/B before it stops at .../Music.
					while (null != (fileParent = fileParent.getParentFile())) {
						if (!result.add(fileParent.getAbsolutePath()))
							break;
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor.deactivate();
			}
		}

		return result;
	}

	/**
	 * Incremented only by scanDirectoryTree, once per folder that holds audio, and reset and read
	 * by scanAll.
	 */
	private int subFolderCount;

	/**
	 * Walks only along the MediaStore ancestor chains. Starting from "/", it recurses into a child
	 * only when that child's absolute path is in mediaScannerDirs. Every child folder is still
	 * recorded in childFolders whether or not it is entered.
	 */
	private void scanMediaDirectory(BrowseEntry parentEntry, File f, Set<String> mediaScannerDirs,
			int level, boolean notifyMediaScanner) {

		if (mediaScannerDirs == null || f == null || f.exists() == false || f.isDirectory() == false) {
			return;
		}

		File nomedia = new File(f, ".nomedia");
		// A .nomedia marker skips the whole subtree unless the folder is a configured audio root,
		// while .nomedia.mfp skips it unconditionally. audioRootFolders must not be null here.
		if (nomedia.exists() && nomedia.isFile() && !appState.audioRootFolders.contains(f.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}

		nomedia = new File(f, ".nomedia.mfp");
		if (nomedia.exists() && nomedia.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia.mfp'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}
		
		// The app's own data folder is never scanned.
		if (f.getName().equals(".MusicFolderPlayer")) return;

		// unreadable directory: probe the numbered sub-folders directly
		if (!f.canRead()) {
			// Each pre-increment raises level for the rest of the call. Entering at level 0, the
			// probes run at levels 1, 2, 3 and 4, and this folder's children are then checked
			// against level 4. If listFiles below returns null, the method ends after the probes.
			scanMediaDirectory(parentEntry, new File(f, "0"), mediaScannerDirs, ++level,
					notifyMediaScanner);
			scanMediaDirectory(parentEntry, new File(f, "1"), mediaScannerDirs, ++level,
					notifyMediaScanner);
			scanMediaDirectory(parentEntry, new File(f, "2"), mediaScannerDirs, ++level,
					notifyMediaScanner);
			scanMediaDirectory(parentEntry, new File(f, "3"), mediaScannerDirs, ++level,
					notifyMediaScanner);
		}

		// Cancellation is rechecked after the listing, which can take a while on large folders.
		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return;

		if (list == null || list.length == 0) {
			return;
		}

		List<String> mediaScannerFiles = new ArrayList<String>();
		List<File> audioFiles = new ArrayList<File>();
		File artFile = null;

		ArrayList<File> childFolders = new ArrayList<File>();
		// Subfolders are recursed into inside this loop, before this folder's entry is built.
		// Entries therefore register bottom-up.
		for (int i = 0; i < list.length; i++) {

			if (appState.scanCancelled)
				return;

			if (list[i].isDirectory()) {

				// Past 50 levels the child is logged and not entered, but it is still listed as a
				// child folder.
				if (level > 50) {
					AppLog.error("MFP.ScanTools", "The folder '" + f
							+ "' has too many sub-directories. Please check your filesystem!");
				}
				else if (mediaScannerDirs.contains(list[i].getAbsolutePath())) {
					scanMediaDirectory(parentEntry, list[i], mediaScannerDirs, level + 1,
							notifyMediaScanner);
				}

				childFolders.add(list[i]);

			}
			else if (list[i].isFile()) {

				String lowerCaseFileName = list[i].getName().toLowerCase();
				if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {

					// Hidden audio files under 10240 bytes are ignored. For example, a 4096-byte
					// "._song.mp3" is skipped, while a 2 MB ".intro.mp3" is kept.
					if (list[i].getName().charAt(0) == '.' && list[i].length() < 10240) {
						continue; // skip small hidden audio files
					}

					// appState.audioFiles collects every audio file across the whole scan. An
					// exception from either add is swallowed.
					try {
						audioFiles.add(list[i]);
						appState.audioFiles.add(list[i]);
					}
					catch (Exception e) {
					}

					if (notifyMediaScanner) {
						mediaScannerFiles.add(list[i].getAbsolutePath());
					}
				}
				else if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg")) {

					lowerCaseFileName = list[i].getName().toLowerCase();
					if (lowerCaseFileName.equals("cover.jpg") || lowerCaseFileName.equals("cover.jpeg")
							|| lowerCaseFileName.equals("albumart.jpg")
							|| lowerCaseFileName.equals("albumart.jpeg")
							|| lowerCaseFileName.equals("folder.jpg")
							|| lowerCaseFileName.equals("folder.jpeg")) {
						artFile = list[i];

					}
					else {
						if (artFile == null)
							artFile = list[i];
					}
				}
			}
		}

		// All files of one folder go to the media scanner in a single call. The list is filled
		// only when notifyMediaScanner is set.
		if (mediaScannerFiles != null && mediaScannerFiles.size() > 0) {
			try {
				String[] pathArray = new String[mediaScannerFiles.size()];
				pathArray = mediaScannerFiles.toArray(pathArray);
				MediaScannerConnection.scanFile(context, pathArray, null, null);
			}
			catch (Exception e) {
			}
		}

		// Only folders with at least one audio file become entries. A failing comparator leaves
		// the files in listing order.
		if (audioFiles.size() > 0) { // folder
			try {
				Collections.sort(audioFiles, new FileSortComparator(appState));
			}
			catch (Exception e) {
			}

			BrowseEntry currentEntry = new BrowseEntry(f, 0, f.getParentFile(), true);
			currentEntry.audioFiles = new ArrayList<File>();
			currentEntry.playlists = new ArrayList<File>();
			currentEntry.folders = childFolders;
			currentEntry.setArtFile(artFile);
			// The folder's media file is the first audio file in sorted order.
			currentEntry.setMediaFile(audioFiles.get(0));

			// Child folders without an entry get a lightweight one so that they can be shown.
			// Children with audio were already registered during the recursion above, so their
			// full entries are not overwritten.
			for (File childFolder : childFolders) {
				if (!appState.containsEntry(childFolder)) {
					BrowseEntry entry = new BrowseEntry(childFolder, 1, f, false);
					appState.putEntry(childFolder, entry, false);
				}
			}

			for (int i = 0; i < audioFiles.size(); i++) {

				if (appState.scanCancelled)
					return;

				File audioFile = audioFiles.get(i);

				BrowseEntry track;

				// With reuseEntries on, an existing track entry is kept together with its state.
				// Otherwise a new track entry replaces whatever was stored under that file.
				if (appState.reuseEntries && appState.findEntry(audioFile, false) != null) {
					track = appState.findEntry(audioFile, false);
				}
				else {
					track = new BrowseEntry(audioFile, 2, f, true);
					appState.putEntry(track.file, track, false);
				}

				if (currentEntry != null && track != null)
					currentEntry.addAudioFile(track.file);
			}

			// Across the whole scan, the folder with the newest saved time becomes
			// lastPlayedEntry. newestSavedTime holds that maximum.
			long lastSaved = readSavedTime(currentEntry);
			// readSavedTime returns 0 when there is no valid resume point, so such folders never
			// win. For example, folders saved at times 1000 and 3000 leave the latter as
			// lastPlayedEntry, whatever order they are visited in.
			if (lastSaved > 0 && lastSaved > appState.newestSavedTime) {
				appState.lastPlayedEntry = currentEntry;
				appState.newestSavedTime = lastSaved;
			}

			// Registered last, replacing any lightweight entry that a parent may have created for
			// this folder in an earlier pass.
			appState.putEntry(f, currentEntry, false);

			// contains() is a linear search, and it keeps each folder in the flat list at most
			// once.
			if (appState.allFolderEntry != null && appState.allFolderEntry.playlists != null
					&& !appState.allFolderEntry.playlists.contains(f)) {
				appState.allFolderEntry.playlists.add(f);
			}
		}
	}

	/**
	 * Walks the whole subtree, except skipDirs children, from f. Non-null rootAudioFiles collects
	 * every audio file of the subtree. Non-null parentEntry is passed unchanged to every level, so
	 * each audio folder below is appended to its playlists.
	 */
	private void scanDirectoryTree(BrowseEntry parentEntry, File f, int level,
			List<File> skipDirs, List<File> rootAudioFiles, boolean notifyMediaScanner) {

		// Unlike scanMediaDirectory, this walk has no probing of unreadable folders; a folder that
		// cannot be listed simply ends the walk here.
		if (f == null || f.exists() == false || f.isDirectory() == false) {
			return;
		}
		
		if (f.getName().equals(".MusicFolderPlayer")) return;

		File nomedia = new File(f, ".nomedia");
		if (nomedia.exists() && nomedia.isFile() && !appState.audioRootFolders.contains(f.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}

		nomedia = new File(f, ".nomedia.mfp");
		if (nomedia.exists() && nomedia.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia.mfp'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}
		
		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return;

		if (list == null || list.length == 0) {
			return;
		}

		List<String> mediaScannerFiles = new ArrayList<String>();
		List<File> audioFiles = new ArrayList<File>();
		File artFile = null;

		ArrayList<File> childFolders = new ArrayList<File>();
		for (int i = 0; i < list.length; i++) {

			if (appState.scanCancelled)
				return;

			if (list[i].isDirectory()) {

				boolean absolutelySkipping = false;

				if (level > 50) {
					AppLog.error("MFP.ScanTools", "The folder '" + f
							+ "' has too many sub-directories. Please check your filesystem!");
				}
				else {

					// A child equal to a skip path is neither entered nor recorded in
					// childFolders, whereas a child past the depth cap is still recorded.
					for (File skipDir : skipDirs) {
						if (list[i].equals(skipDir)) {
							absolutelySkipping = true;
							break;
						}
					}

					if (absolutelySkipping) {
						AppLog.debug("MFP.ScanTools", "Skipping path: " + list[i]);
						continue;
					}

					AppLog.debug("MFP.ScanTools", "Scanning path: " + list[i]);
					scanDirectoryTree(parentEntry, list[i], level + 1, skipDirs, rootAudioFiles, notifyMediaScanner);
				}

				childFolders.add(list[i]);

			}
			else if (list[i].isFile()) {
				String lowerCaseFileName = list[i].getName().toLowerCase();
				if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {
					if (list[i].getName().charAt(0) == '.' && list[i].length() < 10240) {
						continue; // skip small hidden audio files
					}

					try {
						audioFiles.add(list[i]);
						// rootAudioFiles is non-null only for the custom-root walk in scanAll.
						if (rootAudioFiles != null) {
							rootAudioFiles.add(list[i]);
						}
						appState.audioFiles.add(list[i]);
					}
					catch (Exception e) {
					}

					if (notifyMediaScanner) {
						mediaScannerFiles.add(list[i].getAbsolutePath());
					}

				}
				else if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg")) {

					lowerCaseFileName = list[i].getName().toLowerCase();
					if (lowerCaseFileName.equals("cover.jpg") || lowerCaseFileName.equals("cover.jpeg")
							|| lowerCaseFileName.equals("albumart.jpg")
							|| lowerCaseFileName.equals("albumart.jpeg")
							|| lowerCaseFileName.equals("folder.jpg")
							|| lowerCaseFileName.equals("folder.jpeg")) {
						artFile = list[i];

					}
					else {
						if (artFile == null)
							artFile = list[i];
					}
				}
			}
		}

		if (mediaScannerFiles != null && mediaScannerFiles.size() > 0) {
			try {
				String[] pathArray = new String[mediaScannerFiles.size()];
				pathArray = mediaScannerFiles.toArray(pathArray);
				MediaScannerConnection.scanFile(context, pathArray, null, null);
			}
			catch (Exception e) {
			}
		}

		if (audioFiles.size() > 0) { // folder
			try {
				Collections.sort(audioFiles, new FileSortComparator(appState));
			}
			catch (Exception e) {
			}

			BrowseEntry currentEntry = new BrowseEntry(f, 0, f.getParentFile(), true);
			currentEntry.audioFiles = new ArrayList<File>();
			currentEntry.folders = childFolders;
			currentEntry.playlists = new ArrayList<File>();
			currentEntry.setArtFile(artFile);
			currentEntry.setMediaFile(audioFiles.get(0));

			for (File childFolder : childFolders) {
				if (!appState.containsEntry(childFolder)) {
					BrowseEntry entry = new BrowseEntry(childFolder, 1, f, false);
					appState.putEntry(childFolder, entry, false);
				}
			}

			for (int i = 0; i < audioFiles.size(); i++) {

				if (appState.scanCancelled)
					return;

				File audioFile = audioFiles.get(i);

				BrowseEntry track;

				if (appState.reuseEntries && appState.findEntry(audioFile, false) != null) {
					track = appState.findEntry(audioFile, false);
				}
				else {
					track = new BrowseEntry(audioFile, 2, f, true);
					appState.putEntry(track.file, track, false);
				}

				if (currentEntry != null && track != null)
					currentEntry.addAudioFile(track.file);
			}

			long lastSaved = readSavedTime(currentEntry);
			if (lastSaved > 0 && lastSaved > appState.newestSavedTime) {
				appState.lastPlayedEntry = currentEntry;
				appState.newestSavedTime = lastSaved;
			}

			appState.putEntry(f, currentEntry, false);
			// Counts folders that hold audio, for the fallback decision in scanAll.
			subFolderCount++;
			// If add throws ArrayIndexOutOfBoundsException, the add is retried once after a 250 ms
			// pause. A second failure propagates to the caller.
			try {
				if (appState.allFolderEntry != null && appState.allFolderEntry.playlists != null
						&& !appState.allFolderEntry.playlists.contains(f)) {
					appState.allFolderEntry.playlists.add(f);
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				AppLog.debug("MFP.ScanTools", "Error while scanning media: " + e);
				try {
					Thread.sleep(250);
				}
				catch (Exception ex) {
				}
				if (appState.allFolderEntry != null && appState.allFolderEntry.playlists != null
						&& !appState.allFolderEntry.playlists.contains(f)) {
					appState.allFolderEntry.playlists.add(f);
				}
			}

			// The custom root's entry gathers every audio folder of its subtree this way.
			if (parentEntry != null && parentEntry.playlists != null) {
				parentEntry.playlists.add(f);
			}
		}
	}

	/**
	 * Builds a single-level entry for one folder under the appState lock. Unreadable subfolders,
	 * the app's folder and skipDirSet paths are left out. Every audio file gets a fresh track
	 * entry, with no reuse check, and .nomedia markers are not consulted. The directory's own
	 * entry is not stored through putEntry here.
	 */
	public BrowseEntry loadFolderEntry(File directory, boolean forceLoad) {

		if (appState == null) return null;
		
		BrowseEntry entry;
		synchronized (appState) {
			entry = appState.findEntry(directory, false);
			// The cached entry is returned only when forceLoad is false and the entry has
			// showSummary set. Otherwise a fresh entry is built and replaces it.
			if (!forceLoad && appState.containsEntry(directory) && entry != null && entry.showSummary) {
				return entry;
			}

			File parent;
			if (directory.toString().equals("/"))
				parent = null;
			else
				parent = directory.getParentFile();

			entry = new BrowseEntry(directory, 1, parent, true);
			
			// enabled is set only when directory.getPath() matches a configured root string
			// exactly.
			if (appState.audioRootFolders != null && appState.audioRootFolders.contains(directory.getPath())) {
				entry.enabled = true;
			}

			// A null listing, from an unreadable folder or an I/O error, still produces a loaded
			// entry whose lists are empty.
			File[] list = directory.listFiles();
			if (list == null) {
				list = new File[0];
			}

			try {
				// Sorting the listing first fixes the order of both child lists and makes the
				// first audio file in comparator order the media file.
				Arrays.sort(list, new FileSortComparator(appState));
			}
			catch (Exception e) {
			}

			List<File> fileChildren = new ArrayList<File>();
			ArrayList<File> directoryChildren = new ArrayList<File>();
			File artFile = null;

			for (int i = 0; i < list.length; i++) {

				if (list[i].isDirectory()) {

					if (!list[i].canRead()) {
						continue;
					}

					if (list[i].getName().equals(".MusicFolderPlayer")) {
						continue;
					}

					if (skipDirSet.contains(list[i])) {
						continue;
					}

					// New subfolders get a lightweight entry; existing entries for them are left
					// untouched.
					if (!appState.containsEntry(list[i])) {
						BrowseEntry folderEntry = new BrowseEntry(list[i], 1, directory, false);
						appState.putEntry(list[i], folderEntry, false);
					}

					directoryChildren.add(list[i]);

				}
				else if (list[i].isFile()) {
					String lowerCaseFileName = list[i].getName().toLowerCase();
					if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
							|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
							|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
							|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
							|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
							|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
							|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
							|| lowerCaseFileName.endsWith(".3gpp")) {
						if (list[i].getName().charAt(0) == '.' && list[i].length() < 10240) {
							continue; // skip small hidden audio files
						}

						BrowseEntry track;
						track = new BrowseEntry(list[i], 2, directory, true);
						appState.putEntry(list[i], track, false);
						fileChildren.add(list[i]);

					}
					else if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg")) {

						lowerCaseFileName = list[i].getName().toLowerCase();
						if (lowerCaseFileName.equals("cover.jpg") || lowerCaseFileName.equals("cover.jpeg")
								|| lowerCaseFileName.equals("albumart.jpg")
								|| lowerCaseFileName.equals("albumart.jpeg")
								|| lowerCaseFileName.equals("folder.jpg")
								|| lowerCaseFileName.equals("folder.jpeg")) {
							artFile = list[i];

						}
						else {
							if (artFile == null)
								artFile = list[i];
						}
					}
				}
			}

			// viewMode is forced to 0 only when the folder holds audio; otherwise it keeps the
			// value the constructor gave it.
			if (fileChildren.size() > 0) {
				entry.viewMode = 0;
				entry.setMediaFile(fileChildren.get(0));
			}

			entry.setArtFile(artFile);
			entry.audioFiles = fileChildren;
			entry.folders = directoryChildren;
			entry.playlists = new ArrayList<File>();

			// Called only for its side effects on the entry (resume fields, favorite flag). The
			// returned time is dropped, so lastPlayedEntry is not updated here.
			readSavedTime(entry);

			// loadTime is stamped with the current time in milliseconds.
			entry.loadTime = System.currentTimeMillis();
			entry.loaded = true;
		}
		return entry;
	}

	/**
	 * Chooses the properties file by entry kind. Visible entries use <name>.properties in
	 * playlistsFolder, forceRoot entries use the favorites file beside that folder, and any other
	 * entry uses a hidden file inside its own folder. lastModified is 0 for a missing file, so an
	 * existing internal copy wins over a missing one. The method returns 0 when there is no valid
	 * resume point.
	 */
	public long readSavedTime(BrowseEntry entry) {

		if (entry == null || entry.file == null)
			return 0;
		File propertiesFile;
		if (entry.visible && appState.playlistsFolder != null)
			propertiesFile = new File(appState.playlistsFolder, entry.file.getName() + ".properties");
		else if (entry.forceRoot && appState.playlistsFolder != null)
			propertiesFile = new File(appState.playlistsFolder.getParentFile(), AppState.favoritesPlaylistName + ".properties");
		else
			propertiesFile = new File(entry.file, ".music_folder_player.properties");

		long sdcardLastModifed = propertiesFile.lastModified();

		if (appState.getMediaFolder() != null) {
			File internallPropertiesFile;
			internallPropertiesFile = entry.getPropertiesFile(appState.getMediaFolder());

			if (internallPropertiesFile.lastModified() > sdcardLastModifed)
				propertiesFile = internallPropertiesFile;
		}

		if (!propertiesFile.exists())
			return 0;
		try {
			long internalFileTime = readSavedProperties(propertiesFile, entry);

			// A result of 0 or less deletes the chosen file, so stale or incomplete resume points
			// are removed on the first read. Read failures return 1 and keep the file.
			if (internalFileTime <= 0) {
				propertiesFile.delete();
			}

			return internalFileTime;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Validates one resume point and applies it to the entry. It returns 1 when the file cannot be
	 * loaded, 0 when any check fails, and otherwise the saved time. For example, with
	 * file=song.mp3, filesize=4000, position=61000 and time=5000 in folder /Music/A, the method
	 * returns 5000 when /Music/A/song.mp3 is 4000 bytes long.
	 */
	public long readSavedProperties(File propertiesFile, BrowseEntry entry) {
		Properties properties = new Properties();
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(propertiesFile);
			properties.load(fileStream);
		}
		catch (Exception e) {
			return 1;
		}
		finally {
			if (fileStream != null)
				try {
					fileStream.close();
				}
				catch (Exception e) {
				}
		}

		// All four keys are required, and a missing one returns 0.
		if (!properties.containsKey("file") || !properties.containsKey("filesize")
				|| !properties.containsKey("time") || !properties.containsKey("position")) {
			return 0;
		}

		// Plain folder entries pass without a "folder" key. Visible or forceRoot entries must name
		// the folder explicitly, or 0 is returned.
		if ((entry.visible == false && entry.forceRoot == false)
				|| properties.containsKey("folder")) {
		}
		else {
			return 0;
		}

		File propertiesMediaFile;
		// For plain folder entries the saved name is resolved inside the entry's own folder; other
		// entries join the saved "folder" and "file" values.
		if (entry.visible == false && entry.forceRoot == false) {
			propertiesMediaFile = new File(entry.file, properties.get("file").toString().trim());
		}
		else {
			propertiesMediaFile = new File(new File(properties.get("folder").toString().trim()),
					properties.get("file").toString().trim());
		}

		if (!propertiesMediaFile.exists()) {
			return 0;
		}
		else {
			long filesize;
			try {
				// The saved size must parse as an int, so a value above 2147483647 returns 0. A
				// size that differs from the file's current length also returns 0.
				filesize = Integer.parseInt(properties.get("filesize").toString().trim());
			}
			catch (NumberFormatException e) {
				return 0;
			}

			if (propertiesMediaFile.length() != filesize) {
				return 0;
			}
		}

		// resumePosition is assigned before "time" is parsed, so a bad time value still leaves the
		// new position on the entry while 0 is returned.
		try {
			// The saved "position" value is kept in entry.resumePosition.
			entry.resumePosition = Integer.parseInt(properties.get("position").toString().trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}

		long time;
		try {
			time = Long.parseLong(properties.get("time").toString().trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}

		// resumeFile and favorite are set only after every check has passed.
		entry.resumeFile = propertiesMediaFile;

		entry.favorite = true;

		return time;
	}

	/**
	 * Stores a per-folder listing of the folders under it that directly hold audio, one File per
	 * folder rather than per track. Exceptions are swallowed and keep the partial list. Nothing is
	 * stored if the app is not running.
	 */
	public void loadFolderListing(File folder) {

		if (!folder.isDirectory() || !appState.running)
			return;

		List<File> folderFileListing = new ArrayList<File>();
		try {
			collectFiles(folder, 0, folderFileListing);
		}
		catch (Exception e) {
		}

		appState.pendingFolderListings.put(folder, folderFileListing);
	}

	/**
	 * Adds the folder f itself as soon as its first audio file is met in sorted order. Its
	 * position in the listing therefore depends on how the comparator places files against
	 * subfolders. The .nomedia marker applies only when viewMode is 0, and there is no
	 * hidden-small-file filter here.
	 */
	private void collectFiles(File f, int level, List<File> folderFileListing) {
		if (level > 50) {
			AppLog.error("MFP.ScanTools", "The folder '" + f
					+ "' has too many sub-directories. Please check your filesystem!");
			return;
		}

		if (skipDirSet.contains(f))
			return;

		if (!appState.running)
			return;

		File nomedia = new File(f, ".nomedia");
		if (appState.viewMode == 0 && nomedia.exists() && nomedia.isFile() && !appState.audioRootFolders.contains(f.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}

		nomedia = new File(f, ".nomedia.mfp");
		if (nomedia.exists() && nomedia.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia.mfp'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}
		
		File[] list = f.listFiles();
		if (list == null)
			return;
		Arrays.sort(list, new FileSortComparator(appState));

		boolean found = false;
		for (File child : list) {

			if (!appState.running)
				break;

			if (child.isDirectory()) {
				// The increment and decrement give each child level+1 while keeping level
				// unchanged for the next sibling.
				level++;
				collectFiles(child, level, folderFileListing);
				level--;
			}
			else if (!found && child.isFile()) {

				String lowerCaseFileName = child.getName().toLowerCase();
				if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {
					folderFileListing.add(f);
					found = true;
				}
			}
		}
		return;
	}

	/**
	 * Clears the listings, then stores for each configured root a recursive list of its audio
	 * files. Without configured roots the walk starts at "/", and its only lasting effect is on
	 * appState.audioFiles, which collectShuffleFiles appends to.
	 */
	public void scanAllRoots() {
		appState.clearFolderListings();

		try {
			if (appState.audioRootFolders != null && appState.audioRootFolders.size() > 0) {
				for (String audioRootFolder : appState.audioRootFolders) {

					File audioRootFolderFile = new File(audioRootFolder);
					if (audioRootFolderFile != null && audioRootFolderFile.exists() && audioRootFolderFile.isDirectory()) {

						List<File> folderFileListing = new ArrayList<File>();
						collectShuffleFiles(audioRootFolderFile, 0, folderFileListing, true);
						appState.putFolderListing(audioRootFolderFile, folderFileListing);
					}
				}
			}
			else {

				List<File> folderFileListing = new ArrayList<File>();
				collectShuffleFiles(new File("/"), 0, folderFileListing, true);
			}
		}
		catch (Exception e) {
		}
	}	

	/**
	 * Listings are cleared even when the folder is invalid, and in that case no finish event is
	 * sent. For a valid folder the event follows the store, and it is also sent after a swallowed
	 * exception.
	 */
	public void scanShuffleFolder(File shuffleFolder) {
		appState.clearFolderListings();

		if (shuffleFolder == null || !shuffleFolder.exists() || !shuffleFolder.isDirectory()) return;
			
		try {
				List<File> folderFileListing = new ArrayList<File>();
				collectShuffleFiles(shuffleFolder, 0, folderFileListing, true);

				// The retry runs only when the first pass found nothing, so no file ends up in the
				// list twice.
				if (folderFileListing.size() == 0 && appState.shuffleSetting == 4) {
					// same but without the .nomedia skip
					collectShuffleFiles(shuffleFolder, 0, folderFileListing, false);
				}

				appState.putFolderListing(shuffleFolder, folderFileListing);
		}
		catch (Exception e) {
		}

		appState.sendEvent(AppEvent.FOLDER_SHUFFLE_MODE_SCAN_FINISHED);
	}
	
	/**
	 * Collects every audio file below f, in raw listFiles order, into the listing and
	 * appState.audioFiles. The folder is listed before its markers are checked. .nomedia.mfp
	 * always stops the walk, and .nomedia stops it only when skips is true and the folder is not a
	 * configured root.
	 */
	private void collectShuffleFiles(File f, int level, List<File> folderFileListing, boolean skips) {
		if (level > 50) {
			AppLog.error("MFP.ScanTools", "The folder '" + f
					+ "' has too many sub-directories. Please check your filesystem!");
			return;
		}

		if (skipDirSet.contains(f))
			return;

		if (!appState.running)
			return;

		File[] files = f.listFiles();
		if (files == null)
			return;

		File nomedia = new File(f, ".nomedia.mfp");
		if (nomedia.exists() && nomedia.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia.mfp'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return;
		}
		
		if (skips) {
			nomedia = new File(f, ".nomedia");
			if (nomedia.exists() && nomedia.isFile() && !appState.audioRootFolders.contains(f.getAbsolutePath())) {
				AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
				return;
			}
		}
			
		for (File file : files) {

			if (!appState.running)
				break;

			if (file.isDirectory()) {
				// The increment and decrement give each child level+1 while keeping level
				// unchanged for the next sibling.
				level++;
				collectShuffleFiles(file, level, folderFileListing, skips);
				level--;
			}
			else if (file.isFile()) {

				String lowerCaseFileName = file.getName().toLowerCase();
				if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {
					folderFileListing.add(file);
					appState.audioFiles.add(file);
				}
			}
		}
		return;
	}

	/**
	 * Reads the saved resume point of a loaded playlist.
	 */
	public void readPlaylistResumePoint(BrowseEntry playlist) {
		readSavedTime(playlist);
	}

	/**
	 * Depth-first search in comparator order. A subfolder sorted before a file is searched fully
	 * first. For [A/, b.mp3], an audio file inside A wins, and b.mp3 is returned only if A has
	 * none. The search returns null when nothing is found or the scan is cancelled.
	 */
	public File findFirstAudioFile(File directory) {
		return findFirstAudio(directory, 0, null);
	}

	private File findFirstAudio(File f, int level, File firstFile) {

		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return null;

		if (list == null || list.length == 0) {
			return null;
		}

		try {
			Arrays.sort(list, new FileSortComparator(appState));
		}
		catch (Exception e) {
		}

		List<File> subFolders = new ArrayList<File>();
		File directoryFirstFile = firstFile;

		for (int i = 0; i < list.length; i++) {

			if (appState.scanCancelled)
				return null;

			if (list[i].isDirectory()) {

				// Past 50 levels the subfolder is logged and not searched, and the loop moves on
				// to the next entry.
				if (level > 50) {
					AppLog.error("MFP.ScanTools", "The folder '" + f
							+ "' has too many sub-directories. Please check your filesystem!");
				}
				else {
					AppLog.debug("MFP.ScanTools", "Scanning path: " + list[i]);
					directoryFirstFile = findFirstAudio(list[i], level + 1, directoryFirstFile);
					if (directoryFirstFile != null) return directoryFirstFile;
				}
				subFolders.add(list[i]);
			}
			else if (list[i].isFile()) {
				String lowerCaseFileName = list[i].getName().toLowerCase();
				// The same small hidden file rule as the scanners applies, so a 4096-byte ".x.mp3"
				// is passed over.
				if ((lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp"))
						&& !(list[i].getName().charAt(0) == '.' && list[i].length() < 10240)) {
							return list[i];
						}
			}
		}
		return null;
	}
			
	/**
	 * Proposes root folders as absolute paths. For each storage root not in removedRootFolders,
	 * its top-level subfolders that contain audio become candidates. When a root yields more than
	 * 15 candidates, the root itself is proposed instead. For example, 3 music folders are listed
	 * individually, while 20 collapse into the root.
	 */
	public ArrayList<String> findAudioRootFolders() {		
		if (appState == null) return new ArrayList<String>();

		List<File> rootFolders = new ArrayList<File>();
		Set<File> storageRoots = AppState.getStorageRoots(context);
		for (File r : storageRoots) {
			if (appState != null && appState.removedRootFolders != null && appState.removedRootFolders.contains(r.getAbsoluteFile())) continue;
			List<File> rootFolderCandidates = listCandidateRoots(r);
			if (rootFolderCandidates == null) continue;

			if (rootFolderCandidates.size() > 15) {
				rootFolders.add(r);
			}
			else {
				rootFolders.addAll(rootFolderCandidates);
			}
		}

		for (File rootFolder : rootFolders) {
			AppLog.info("MFP.ScanTools", "Found audio Root Folder:  " + rootFolder.getAbsolutePath());
		}
		
		ArrayList<String> result = new ArrayList<String>();
		for (File rootFolder : rootFolders) {
			result.add(rootFolder.getAbsolutePath());
		}
		
		return result;
	}

	/**
	 * Looks only at the direct children of f, in comparator order. It skips files, Android,
	 * .android, .chartboost and removed paths, and keeps the children that contain playable audio
	 * anywhere below.
	 */
	private List<File> listCandidateRoots(File f) {

		List<File> rootFolders = new ArrayList<File>();

		if (f == null || !f.exists() || !f.isDirectory() || !f.canRead())
			return rootFolders;

		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return rootFolders;

		if (list == null || list.length == 0)
			return rootFolders;

		try {
			Arrays.sort(list, new FileSortComparator(appState));
		}
		catch (Exception e) {
		}

		for (File child : list) {

			if (!child.isDirectory())
				continue;

			if (child.getName().equals("Android") || child.getName().equals(".android")
					|| child.getName().equals(".chartboost"))
				continue;

			if (appState != null && appState.removedRootFolders != null && appState.removedRootFolders.contains(child.getAbsolutePath())) continue;
			
			if (containsPlayableFolder(child, 0)) {
				rootFolders.add(child);
			}
		}

		return rootFolders;
	}

	/**
	 * Returns true at the first audio file found at any depth up to 50. A folder whose lowercase
	 * name is dcim, or starts with ringtone, notificat, alarm, video or movie, counts as empty
	 * along with its whole subtree. This name check applies to f and to each descendant, before
	 * the depth check.
	 */
	private boolean containsPlayableFolder(File f, int level) {

		if (f == null || !f.exists() || !f.isDirectory() || !f.canRead()) {
			return false;
		}

		{
			String lowerCaseName = f.getName().toLowerCase();
			if (lowerCaseName.equals("dcim") || lowerCaseName.startsWith("ringtone")
					|| lowerCaseName.startsWith("notificat") || lowerCaseName.startsWith("alarm")
					|| lowerCaseName.startsWith("video") || lowerCaseName.startsWith("movie")) {
				return false;
			}
		}

		if (level > 50) {
			AppLog.error("MFP.ScanTools", "The folder '" + f
					+ "' has too many sub-directories. Please check your filesystem!");
			return false;
		}

		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return false;

		// A folder that cannot be listed or has no children is never playable. The markers are
		// checked only after listing.
		if (list == null || list.length == 0) {
			return false;
		}

		File nomedia = new File(f, ".nomedia");
		if (nomedia.exists() && nomedia.isFile() && !appState.audioRootFolders.contains(f.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return false;
		}

		nomedia = new File(f, ".nomedia.mfp");
		if (nomedia.exists() && nomedia.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories because there is a file with the name '.nomedia.mfp'. Please delete this if you want to play files in this directory or any sub-directory. " + f.getAbsolutePath());
			return false;
		}
		
		for (File file : list) {
			if (!appState.running)
				break;

			if (file.isDirectory()) {
				// When a subfolder returns true the method returns immediately, so only a false
				// result needs the decrement back.
				level++;
				if (containsPlayableFolder(file, level)) {
					return true;
				}
				level--;
			}
			else if (file.isFile()) {
				String lowerCaseFileName = file.getName().toLowerCase();
				if (lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true at the first file, at any depth, whose name is not a marker, image, .nfo,
	 * playlist or audio file. For example, a folder holding song.mp3, cover.jpg and notes.txt
	 * returns true at notes.txt. Exceeding 100 levels also counts as true, while an unreadable,
	 * empty or cancelled folder returns false.
	 */
	public boolean hasNonMediaFile(File f, int level) {

		if (f == null || !f.exists() || !f.isDirectory() || !f.canRead()) {
			return false;
		}

		if (level > 100) {
			AppLog.error("MFP.ScanTools", "The folder '" + f
					+ "' has too many sub-directories. Please check your filesystem!");
			return true;
		}

		File[] list = f.listFiles();
		if (appState.scanCancelled)
			return false;

		if (list == null || list.length == 0) {
			return false;
		}

		for (File file : list) {
			if (!appState.running)
				break;

			if (file.isDirectory()) {
				level++;
				if (hasNonMediaFile(file, level)) {
					return true;
				}
				level--;
			}
			else if (file.isFile()) {
				String lowerCaseFileName = file.getName().toLowerCase();
				if (lowerCaseFileName.equals(".nomedia")
						|| lowerCaseFileName.equals(".nomedia.mfp")
						|| lowerCaseFileName.endsWith(".jpg")
						|| lowerCaseFileName.endsWith(".jpeg")
						|| lowerCaseFileName.endsWith(".nfo")
						|| lowerCaseFileName.endsWith(".png")
						|| lowerCaseFileName.endsWith(".m3u")
						|| lowerCaseFileName.endsWith(".m3u8")
						|| lowerCaseFileName.endsWith(".pla")
						|| lowerCaseFileName.endsWith(".asx")
						|| lowerCaseFileName.endsWith(".mp3") || lowerCaseFileName.endsWith(".ogg")
						|| lowerCaseFileName.endsWith(".wav") || lowerCaseFileName.endsWith(".mid")
						|| lowerCaseFileName.endsWith(".aac") || lowerCaseFileName.endsWith(".m4a")
						|| lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".wma")
						|| lowerCaseFileName.endsWith(".3gp") || lowerCaseFileName.endsWith(".3ga")
						|| lowerCaseFileName.endsWith(".amr") || lowerCaseFileName.endsWith(".m4b")
						|| lowerCaseFileName.endsWith(".opus") || lowerCaseFileName.endsWith(".flac")
						|| lowerCaseFileName.endsWith(".3gpp")) {

				}
				else {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Returns true at the first child that is a directory, and false for null, unreadable or
	 * non-directory input.
	 */
	public boolean hasSubDirectory(File f) {

		if (f == null || !f.isDirectory() || !f.canRead()) {
			return false;
		}

		File[] list = f.listFiles();

		for (File file : list) {
			if (file != null && file.isDirectory()) {
				return true;
			}
		}

		return false;
	}
}
