/*
 * BrowseEntry holds one node of a music folder browser: a directory, a file or a special view,
 * with its lists of audio files, subfolders and playlists, display strings, cover art and playback
 * state. The constructor works out the display name, the folder path and the path relative to
 * external storage. getItemCount and getItem share one row layout: an optional leading row, then
 * playlists or folders, then audio files. nextTrack walks a shuffled copy of audioFiles,
 * reshuffles when it runs out and reports each pick to AppState. Saved state is named by an MD5
 * hex of the entry's absolute path.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BrowseEntry {
    public enum CoverState {
        UNKNOWN, EMBEDDED_COVER_FOUND, EMBEDDED_COVER_NOT_FOUND;
    }

    static String audioFilesLabel = "Audio files:";
    private static String defaultDetails = "No details available.";
    private static String internalStorageLabel = "Internal Storage";
    static String foldersLabel = "Folders:";
    static String playlistsLabel = "Playlists:";

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Marker File values for special views; getItem returns FLAT_VIEW as its first row in some
     * modes.
     */
    public static final File FLAT_VIEW = new File("____FLAT_VIEW____");
    public static final File GROUPED_VIEW = new File("____GROUPED_VIEW____");
    public static final File FAVORITES_VIEW = new File("____FAVORITES_VIEW____");
    public static final File PLAYLISTS_VIEW = new File("____PLAYLISTS_VIEW____");

    private static String storagePrefix;
    private static final Integer storagePrefixLength;
    private static final BrowseEntry placeholder;
    static {
        // The prefix always ends with "/" so the constructor's substring also drops the separator:
        // "/storage/emulated/0" becomes "/storage/emulated/0/", length 20, and
        // "/storage/emulated/0/Music/a.mp3" gets relativePath "Music/a.mp3".
        String storage = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        if (!storage.endsWith("/")) {
            storagePrefix = storage + "/";
        } else {
            storagePrefix = storage;
        }
        storagePrefixLength = storagePrefix.length();
        // This must run after storagePrefix and storagePrefixLength are set, because the
        // constructor reads both; every text field is then overwritten with "---".
        placeholder = new BrowseEntry(new File("/"), 1, null, true);
        placeholder.name = "---";
        placeholder.displayTitle = "---";
        placeholder.relativePath = "---";
        placeholder.summary = "---";
    }

    public int resumePosition;
    /**
     * Mode 2 gets no folderPath, is never browsable, has zero rows and uses its own file as the
     * data source; only modes 0 and 1 get a relativePath, and mode 3 changes the summary.
     */
    public int viewMode = 0;
    public boolean expanded;
    public boolean collapsed = false;
    public int index = -1;
    public boolean loaded;
    public boolean checked;
    public int childCount = 0;

    public CoverState coverState = CoverState.UNKNOWN;

    public boolean visible;
    public boolean enabled;
    public Boolean favorite = false;
    public boolean pinned;
    public boolean hidden;
    public boolean locked;
    public boolean sortable;
    public boolean isPlaylist;
    public boolean hasTrackInfo;
    public boolean detailsLoaded;
    public boolean addedToFavorites;
    public boolean saveProgressInAppFolder;
    public boolean isSubfolder;
    public String folderArtist;
    // list position to restore when the folder is shown again; real folders, the storage root, search hits
    public int scrollPosition, scrollOffset;
    public boolean browsable, isStorageRoot, searchResult;
    public int trackNumber = -1;
    public int durationMs;
    public long loadTime;
    public long lastModified;

    public boolean showSummary;

    public String displayTitle = "";
    public String relativePath = "";
    public String summary = "";

    public boolean selected;

    public String artist = "";
    public String album = "";
    public String title = "";
    public boolean forceRoot;

    public List<File> audioFiles = new ArrayList<File>();
    /**
     * Null until the first nextTrack call; shuffleIndex is the next position to hand out from it.
     */
    public List<File> shuffledFiles;
    private int shuffleIndex;
    public ArrayList<File> folders = new ArrayList<File>();
    public List<File> playlists = new ArrayList<File>();
    public File artFile;
    public File mediaFile;
    public File resumeFile;
    /**
     * Set by setArtFile or setMediaFile when they receive an existing file, and never cleared.
     */
    private boolean artAssigned;
    public String artFileName;

    /**
     * Checked in priority order: mode 2 uses the entry's own file, preferExtern puts artFile
     * first, otherwise mediaFile wins over artFile. For example, with both set and preferExtern
     * false, the result is the MediaMetadataRetriever URI of mediaFile. Returns "" when none is
     * available.
     */
    public String getDataSource(boolean preferExtern) {
        if (viewMode == 2) {
            return "MediaMetadataRetriever://" + file.getAbsolutePath();
        }
        if (preferExtern && artFile != null) {
            return "file://" + artFile.getAbsolutePath();
        }
        if (mediaFile != null) {
            return "MediaMetadataRetriever://" + mediaFile.getAbsolutePath();
        }
        if (artFile != null) {
            return "file://" + artFile.getAbsolutePath();
        }
        return "";
    }

    public String getFileUri() {
        if (artFile != null) {
            return "file://" + artFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Counts audio files, plus one row for parentFile, plus playlists for orderMode 0 or folders
     * for orderMode 1; any other orderMode adds neither. With 5 audio files, 2 folders, a parent
     * and orderMode 1, the count is 8.
     */
    public int getItemCount(int orderMode) {
        if (viewMode == 2 || audioFiles == null || playlists == null ||
                folders == null) {
            return 0;
        }

        int count = audioFiles.size();
        if (parentFile != null) {
            count++;
        }

        switch (orderMode) {
            case 0:
                count += playlists.size();
                break;
            case 1:
                count += folders.size();
                break;
        }
        return count;
    }

    /**
     * Uses the same layout as getItemCount. Row 0 in orderMode 0 may instead be FLAT_VIEW or
     * appState.startFolder, depending on showStartupFolder, forceRoot, sortable and locked.
     */
    public File getItem(int position, int orderMode, AppState appState) {
        if (viewMode == 2 || audioFiles == null || playlists == null ||
                folders == null) {
            return null;
        }

        if (position < 0) {
            return null;
        }

        if (position == 0) {
            if (orderMode == 0) {
                if (!appState.showStartupFolder) {
                    if (!locked) {
                        return FLAT_VIEW;
                    }

                } else {
                    if (forceRoot) {
                        return FLAT_VIEW;
                    }
                    if (!sortable && !locked) {
                        return appState.startFolder;
                    }
                }
            }
            if (parentFile != null)
                return parentFile;
        }

        // Shifts past the parent row. With a parent, orderMode 1, 2 folders and 5 audio files,
        // position 3 becomes 2, which is past the folders, so audio index 0 is returned.
        if (parentFile != null) {
            position--;
        }

        List<File> list = playlists;
        if (orderMode == 1) {
            list = folders;
        }

        if (list.size() > position) {
            return list.get(position);
        }

        if (audioFiles.size() > position - list.size()) {
            return audioFiles.get(position - list.size());
        }
        return null;
    }

    private BrowseEntry() {

    }

    /**
     * dir must be non-null because its absolute path is read at once.
     */
    public BrowseEntry(File dir, int mode, File parentFile,
                       boolean showSummary) {
        this.file = dir;
        if (mode != 2) {
            this.folderPath = dir.getAbsolutePath() + "/";
        }
        this.viewMode = mode;
        this.lastModified = dir.lastModified();
        this.parentFile = parentFile;
        this.showSummary = showSummary;
        this.browsable = mode != 2 && dir.isDirectory();
        // folderPath carries a trailing slash, so it can be compared directly with storagePrefix;
        // in mode 2 it stays null and this is false.
        this.isStorageRoot = folderPath != null && folderPath.equals(storagePrefix);

        if (dir.getAbsolutePath().equals("/storage/emulated/0")) {
            this.name = internalStorageLabel;
        } else if (AppState.hideExtensionCached && dir.isFile()) {
            String name = dir.getName();
            // index <= 0 keeps names without a dot, or with only a leading dot such as ".hidden",
            // whole; "a.b.mp3" becomes "a.b".
            int index = name.lastIndexOf('.');
            if (index <= 0) {
                this.name = dir.getName();
            } else {
                this.name = name.substring(0, index);
            }
        } else {
            this.name = dir.getName();
        }

        // Only modes 0 and 1 get a relativePath; other modes keep "".
        if (mode != 0 && mode != 1) {
        } else {
            if (dir.getAbsolutePath().startsWith(storagePrefix)) {
                this.relativePath = dir.getAbsolutePath().substring(
                        storagePrefixLength);
            } else {
                this.relativePath = dir.getAbsolutePath();
            }
        }
    }

    /**
     * For example, a folder with 3 audio files and 2 subfolders gets "Audio files: 3, Folders: 2".
     * Playlist entries count folders under the playlists label.
     */
    public void updateSummary() {
        if (!showSummary) {
            this.summary = "";
        } else if (viewMode == 3) {
            this.summary = audioFilesLabel
                    + " "
                    + ((audioFiles != null) ? audioFiles.size() : 0);
        } else if (isPlaylist) {
            this.summary = playlistsLabel
                    + " "
                    + ((folders != null) ? folders.size() : 0);
        } else {
            this.summary = audioFilesLabel
                    + " "
                    + ((audioFiles != null) ? audioFiles.size() : 0)
                    + ", "
                    + foldersLabel
                    + " "
                    + ((folders != null) ? folders.size() : 0);
        }
    }

    /**
     * A null or non-regular file is ignored, so any earlier art stays in place.
     */
    public void setArtFile(File albumArtFile) {
        if (albumArtFile != null && albumArtFile.isFile()) {
            this.artFile = albumArtFile;
            this.artFileName = albumArtFile.getName();
            this.artAssigned = true;
        }
    }

    public void setMediaFile(File mediaFile) {
        if (mediaFile != null && mediaFile.isFile()) {
            this.mediaFile = mediaFile;
            this.artAssigned = true;
        }
    }

    public boolean hasArt() {
        return artAssigned;
    }

    public File parentFile;
    public File file;
    public String name;

    public static void setDefaultDetails(String defaultDetails) {
        BrowseEntry.defaultDetails = defaultDetails;
    }

    public static void setInternalStorageLabel(String storageLabel) {
        internalStorageLabel = storageLabel;
    }

    public void addAudioFile(File file) {
        if (!audioFiles.contains(file)) {
            audioFiles.add(file);
        }
    }

    public String folderPath;

    @Override
    public String toString() {
        return file.toString();
    }


    public String tag;

    public void setTrackInfo(int track, String artist, String album,
                             String title, int mediaDurationMs) {

        this.hasTrackInfo = true;
        this.trackNumber = track;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.durationMs = mediaDurationMs;
        // Null arguments are printed as "null" by String.format.
        this.displayTitle = String.format("%s - %s - %s (%s)", artist, album,
                title, formatDuration(mediaDurationMs));
    }

    /**
     * 185000 ms gives min 3 and sec (185000 - 180000) / 1000 = 5, so the result is "3:05".
     */
    private String formatDuration(int mediaDurationMs) {
        int min = mediaDurationMs / 60000;
        int sec = (mediaDurationMs - min * 60000) / 1000;
        return String.format("%d:%02d", min, sec);
    }

    public boolean endsWithEntry(BrowseEntry newBrowseEntry) {
        if (this.audioFiles == null || newBrowseEntry == null) {
            return false;
        }
        if (this.audioFiles.size() == 0) {
            return false;
        }

        // Compares the last audio file with the other entry's file using File.equals, which
        // compares paths.
        return this.audioFiles.get(this.audioFiles.size() - 1).equals(
                newBrowseEntry.file);
    }

    /**
     * Unlike the constructor, this uses the raw file name and does not update folderPath,
     * relativePath or a cached properties name.
     */
    public void setFile(File file) {
        if (file == null)
            return;

        this.file = file;
        this.name = file.getName();
    }

    public void replaceFile(File oldFile, File newFile) {
        if (audioFiles == null || oldFile == null || newFile == null)
            return;
        // Removes the first equal entry, then appends newFile even if oldFile was absent. It does
        // not check for duplicates the way addAudioFile does.
        audioFiles.remove(oldFile);
        audioFiles.add(newFile);
        try {
            // If sorting throws, the new file simply stays at the end of the list.
            Collections.sort(audioFiles, new FileSortComparator(
                    AppState.getExistingInstance()));
        } catch (Exception x) {
        }
    }

    private void reshuffle(AppState appState) {
        if (audioFiles == null)
            return;
        // Shuffles a copy, so audioFiles keeps its order for getItem.
        shuffledFiles = new ArrayList<File>(audioFiles);
        shuffleIndex = 0;

        try {
            Collections.shuffle(shuffledFiles);
        } catch (Exception x) {
            // shuffling failure is ignored
        }

        // appState.removeRecentFolders is consulted only when the shuffled list has at least 4
        // entries.
        if (shuffledFiles.size() < 4)
            return;

        if (appState != null) {
            appState.removeRecentFolders(shuffledFiles);
        }
    }

    /**
     * With 3 files, successive calls return shuffled positions 0, 1 and 2, and the fourth call
     * reshuffles and starts again at 0. Any exception falls back to currentTrack's file.
     */
    public File nextTrack(BrowseEntry currentTrack,
                          AppState appState) {
        if (appState == null || audioFiles == null ||
                audioFiles.size() == 0) {
            return currentTrack != null ? currentTrack.file : null;
        }

        try {
            if (shuffledFiles == null) {
                reshuffle(appState);
            }

            if (shuffledFiles == null) {
                return currentTrack != null ? currentTrack.file : null;
            }
            // A single file is returned directly, without advancing shuffleIndex or recording it
            // as recent.
            if (audioFiles.size() == 1) {
                return audioFiles.get(0);
            }
            if (shuffleIndex >= shuffledFiles.size()) {
                try {
                    reshuffle(appState);
                } catch (Exception x) {

                }
                shuffleIndex = 0;
            }

            File file = shuffledFiles.get(shuffleIndex++);
            appState.addRecentFolder(file);
            return file;
        } catch (Exception se) {
            return currentTrack.file;
        }
    }

    /**
     * Mode 2 entries and entries flagged sortable keep their order. Each list gets its own
     * comparator, and an exception leaves the remaining lists unsorted.
     */
    public void sortAll(AppState appState) {
        if (viewMode == 2 || sortable) {
            return;
        }
        try {
            if (audioFiles != null) {
                Collections.sort(audioFiles, new FileSortComparator(appState));
            }
            if (folders != null) {
                Collections.sort(folders, new FileSortComparator(appState));
            }
            if (playlists != null) {
                Collections.sort(playlists, new FileSortComparator(appState));
            }
        } catch (Exception x) {
            // swallow sorting error
        }
    }

    // PERSISTENCE
    private String propertiesName;

    /**
     * The name is cached on first use from the path at that time, even when rootMappingDir is
     * null.
     */
    public File getPropertiesFile(File rootMappingDir) {
        if (propertiesName == null) {
            propertiesName = propertiesNameFor(file.getAbsolutePath());
        }
        if (rootMappingDir == null) {
            return null;
        }
        return new File(rootMappingDir, propertiesName);
    }

    /**
     * The result is a dot, 32 lowercase hex characters from the 16-byte digest, then
     * ".properties", 44 characters in total. getBytes uses the platform default charset.
     */
    public static final String propertiesNameFor(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(filePath.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            sb.append('.');

            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                // Pads single-digit bytes, so 0x0a is written as "0a" and not "a".
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            sb.append(".properties");
            return sb.toString();
        } catch (NoSuchAlgorithmException x) {
            return null;
        }
    }

    public void removeUnder(BrowseEntry entry) {
        if (entry == null || entry.file == null ||
                playlists == null) {
            return;
        }

        String path = entry.file.getAbsolutePath();
        Iterator<File> it = playlists.iterator();
        while (it.hasNext()) {
            File next = it.next();
            if (next == null) {
                continue;
            }
            if (next.getAbsolutePath().equals(path) ||
                    next.getAbsolutePath().startsWith(path + "/")) {
                it.remove();
            }
        }
    }
}
