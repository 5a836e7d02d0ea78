package de.calbeto.musicfolderplayer.donatg;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

class PlaylistFiles {
	
	/**
	 * Builds a collapsed, visible entry whose name drops a trailing ".m3u", so "rock.m3u" becomes
	 * "rock". audioFiles keeps only existing, readable files, or is null if the playlist file
	 * can't be read.
	 */
	static BrowseEntry loadPlaylist(File f) {
		List<File> files = readPlaylistFiles(f);		
		String pls_name = f.getName();
		if (pls_name.endsWith(".m3u")) {
			pls_name = pls_name.substring(0,pls_name.length()-4);
		}
		BrowseEntry pls = new BrowseEntry(
				new File("playlist://" + pls_name),
				3, BrowseEntry.PLAYLISTS_VIEW, true
		);
		pls.collapsed = true;
		pls.visible = true;
		pls.tag = pls_name;
		pls.audioFiles = files;
		return pls;
	}
	
	/**
	 * Writes an "#EXTM3U" header, then one absolute path per line, to tag.m3u and overwrites any
	 * earlier file. Returns false for a missing name or file list, an unwritable folder, or any
	 * write error.
	 */
	static boolean savePlaylist(BrowseEntry pls, File playlists_folder) {
		
		if (pls == null || pls.tag == null || pls.tag.length() == 0 || pls.audioFiles == null) {
			return false;
		}
		
		if (playlists_folder == null || !playlists_folder.exists() || !playlists_folder.canWrite()) {
			return false;
		}
		
		File pls_file = new File(playlists_folder, pls.tag + ".m3u");
		try {
			PrintWriter writer = new PrintWriter(pls_file);
			writer.println("#EXTM3U");
			for (File f : pls.audioFiles) {
				writer.append(f.getAbsolutePath());
				writer.append('\n');
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	static boolean deletePlaylist(BrowseEntry pls, File playlists_folder) {
		if (pls == null || pls.tag == null || pls.tag.length() == 0 || pls.audioFiles == null) {
			return false;
		}
		
		if (playlists_folder == null || !playlists_folder.exists() || !playlists_folder.canWrite()) {
			return false;
		}
		
		File pls_file = new File(playlists_folder, pls.tag + ".m3u");
		return pls_file.delete();
	}
	
	/**
	 * Renames tag.m3u to newName.m3u and, on success, updates the entry's file, tag and name. The
	 * playlists list is edited in place and rewritten only if it held the old pseudo path.
	 */
	static boolean renamePlaylist(BrowseEntry pls, List<File> playlists, String newName, File playlists_folder) {
		
		if (pls == null || pls.tag == null || pls.tag.length() == 0 || pls.audioFiles == null) {
			return false;
		}
		
		if (playlists_folder == null || !playlists_folder.exists() || !playlists_folder.canWrite()) {
			return false;
		}
		
		File oldPls = new File(playlists_folder, pls.tag + ".m3u");
		File newPls = new File(playlists_folder, newName + ".m3u");
		// This lookup must happen before pls.file is replaced below, or the old path could no
		// longer be found.
		int pls_index = playlists.indexOf(pls.file);
		
		if (!oldPls.exists()) {
			return false;
		}
		// An existing playlist with the new name is deleted first so that the rename can succeed,
		// unless it is this playlist's own file (the same name, or one differing only in case).
		if (newPls.exists() && !newName.equalsIgnoreCase(pls.tag)) {
			newPls.delete();
		}
		// On failure the entry keeps its old name, so the entry and the file on disk still agree.
		if (!oldPls.renameTo(newPls)) {
			return false;
		}
		pls.file = new File("playlist://" + newName);
		pls.tag = newName;
		pls.name = newName;
		
		if (pls_index >= 0 && playlists.size() > pls_index) {
			playlists.remove(pls_index);
			playlists.add(pls_index, pls.file);
			// The index file sits in the playlists folder's parent, not inside the folder.
			writePlaylistFile(playlists, new File(playlists_folder.getParentFile(), "playlists.properties"));
		}
		
		return true;
	}
	
	/**
	 * Accepts each line only as a path as written, so relative entries are dropped. Returns null
	 * for an unreadable file and a partial list if reading fails midway.
	 */
	private static List<File> readPlaylistFiles(File file) {
		if (file == null || !file.exists() || !file.canRead()) {
			return null;
		}
		List<File> files = new ArrayList<File>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				File f = new File(line);
				if (f.exists() && f.isFile() && f.canRead()) {
					files.add(f);
				}
			}
		} catch (Exception e) {
		} finally {
			if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {}
			}
		}
		return files;
	}

	/**
	 * Returns the resolved files plus the count of non-comment lines, so callers can see how many
	 * entries went unresolved, or null for an unreadable playlist. Each line is tried in order: as
	 * written, as a bare file name beside the playlist, as a path relative to the playlist's
	 * folder with backslashes made slashes, and finally through a scan of that folder.
	 */
	public static Pair<List<File>, Integer> readPlaylistEntries(File file) {
		if (file == null || !file.exists() || !file.canRead()) {
			return null;
		}
		List<File> files = new ArrayList<>();
		BufferedReader reader = null;
		int entries = 0;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				entries++;
				File plsFile = new File(line);
				if (plsFile.exists() && plsFile.isFile() && plsFile.canRead()) { // absolute file location
					files.add(plsFile);
					continue;
				}

				plsFile = new File(file.getParentFile(), plsFile.getName());  // file located next to playlists file
				if (plsFile.exists() && plsFile.isFile() && plsFile.canRead()) {
					files.add(plsFile);
					continue;
				}

				plsFile = new File(file.getParentFile().getAbsolutePath() + "/" + line.replace('\\', '/')); // relative location
				if (plsFile.exists() && plsFile.isFile() && plsFile.canRead()) {
					files.add(plsFile);
					continue;
				}

				// The name from the relative-path attempt is kept so that a match from the scan
				// must carry the same file name.
				String filename = plsFile.getName();
				plsFile = findExistingFile(file.getParentFile(), line);
				if (plsFile != null && plsFile.exists() && plsFile.isFile() && plsFile.canRead()
						&& plsFile.getName().equals(filename)) {
					files.add(plsFile);
				}
			}
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		return new Pair<>(files, entries);
	}

	/**
	 * Asks a path resolver rooted at searchRoot for the path as written, then again with
	 * backslashes as slashes. Returns the first hit that is an existing regular file, else null.
	 */
	private static File findExistingFile(File searchRoot, String pathName) {
		PathResolver pathResolver = new PathResolver();
		pathResolver.addScanRoot(searchRoot);
		pathResolver.addName(pathName);
		pathResolver.resolve();
		File resolved = pathResolver.getResolved(pathName);
		if (resolved != null && resolved.exists() && resolved.isFile()) {
			return resolved;
		}

		pathName = pathName.replace('\\', '/');
		pathResolver = new PathResolver();
		pathResolver.addScanRoot(searchRoot);
		pathResolver.addName(pathName);
		pathResolver.resolve();
		resolved = pathResolver.getResolved(pathName);
		if (resolved != null && resolved.exists() && resolved.isFile()) {
			return resolved;
		}
		return null;
	}

	/**
	 * Unlike the other readers, this one returns each non-comment line as a File without checking
	 * that it exists. For an unreadable file it returns an empty list, not null.
	 */
	public static List<File> readPlaylistPaths(File file) {
		if (file == null || !file.exists() || !file.canRead()) {
			return new ArrayList<>();
		}
		List<File> entries = new ArrayList<>();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(file));
			String nextLine;
			while((nextLine = bufferedReader.readLine()) != null) {
				nextLine = nextLine.trim();
				if (nextLine.isEmpty() || nextLine.startsWith("#")) { // skip empty lines and m3u "headers"
					continue;
				}
				entries.add(new File(nextLine));
			}
		} catch (Exception e) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {}
			}
		}
		return entries;
	}
	
	/**
	 * Replaces the file with one entry's toString per line and no header, the format that
	 * readPlaylistPaths reads back.
	 */
	static boolean writePlaylistFile(List<File> entries, File file) {
		if (entries == null || file == null) {
			return false;
		}
		try {
			file.delete();
			PrintWriter writer = new PrintWriter(file);
			for (File entry : entries) {
				writer.append(entry.toString());
				writer.append('\n');
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
