/*
 * Searches file and folder names from the app's in-memory library map, then audio metadata in the
 * device MediaStore, and writes each match as a row into the content provider selected by uri.
 * Callers set the query, uri and result cap, and call markStart, before calling search(). setQuery
 * lowercases the query and splits it into tokens for looser ranking. Both passes share one set of
 * inserted files, so a file is listed at most once, and resultCount grows with every insert across
 * both passes. Strong matches are inserted at once, while weaker ones are buffered and inserted
 * afterwards in rank order until the cap is reached.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.calbeto.musicfolderplayer.donatg.AppLog;
import de.calbeto.musicfolderplayer.donatg.AppState;
import de.calbeto.musicfolderplayer.donatg.BrowseEntry;
import de.calbeto.musicfolderplayer.donatg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SearchCore {

    private Context context;
    private String query;
    private List<String> tokens;
    /**
     * Rows inserted since the last clearResults; compared against maxResults to stop inserting.
     */
    private int resultCount = 0;
    /**
     * Upper bound on inserted rows; stays -1 until setMaxResults is called.
     */
    private int maxResults = -1;
    /**
     * Time budget for the library scan; searchLibrary only checks it when it is positive.
     */
    private long timeLimitMs = -1;
    private Uri uri;
    /**
     * Set by markStart and read by the elapsed-time check in searchLibrary.
     */
    private long startTime;

    public SearchCore(Context c) {
        context = c;
    }

    public void setQuery(String str) {
        // A null query becomes empty, which makes searchLibrary return without scanning. For
        // example, "  Pink Floyd " becomes "pink floyd" with tokens [pink, floyd].
        if(str == null) {
            str = "";
        }
        // Lowercased so it can be compared with the lowercased names in classify and the
        // lowercased metadata in searchMediaStore.
        this.query = str.toLowerCase().trim();
        this.tokens = tokenize(this.query);
    }

    /**
     * Chooses both the target provider and the column layout in insertResult, which compares it by
     * reference with each provider's CONTENT_URI constant.
     */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setMaxResults(int num) {
        maxResults = num;
    }

    /**
     * Call before search() so that the library scan's time limit counts from this point.
     */
    public void markStart() {
        startTime = System.nanoTime();
    }

    // inserts the file as a row into the results or suggestions provider selected by uri
    private void insertResult(File f) {
        AppLog.debug("MFP.SearchCore", "insertResult " + f.getAbsolutePath());
        ContentValues cv;
        // Counted before the insert, so every call moves the count toward maxResults.
        resultCount++;
        cv = new ContentValues();

        // Result rows carry NAME, PATH and TYPE, with TYPE 0 for directories and 1 otherwise;
        // SearchResultsAdapter reads TYPE back to pick the icon.
        if(uri == SearchResultsProvider.CONTENT_URI) {
            cv.put("NAME", f.getName());
            cv.put("PATH", f.getAbsolutePath());
            cv.put("TYPE", f.isDirectory() ? 0 : 1);
        }
        else if(uri == SearchSuggestionsProvider.CONTENT_URI) {
            // Suggestion rows use the SearchManager columns, and the absolute path becomes the
            // intent data of the suggestion.
            cv.put(SearchManager.SUGGEST_COLUMN_ICON_1, f.isDirectory() ? R.drawable.folder_no_indicator : R.drawable.note_blue);
            cv.put(SearchManager.SUGGEST_COLUMN_TEXT_1, f.getName());
            cv.put(SearchManager.SUGGEST_COLUMN_TEXT_2, f.getAbsolutePath());
            cv.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, f.getAbsolutePath());
        }
        context.getContentResolver().insert(uri, cv);
    }

    public int clearResults() {
        // Resets the counter and deletes every row at uri, returning the number of rows deleted.
        resultCount = 0;
        return context.getContentResolver().delete(uri, null, null);
    }

    public void search() {
        // Shared by both passes, so a file inserted from the library is not inserted again from
        // MediaStore.
        Set<File> iteratorResults = new HashSet<File>();
        try {
            searchLibrary(iteratorResults);
        } catch(ConcurrentModificationException cme) {
            // The entries map can change while it is being iterated. The scan is retried once
            // after two seconds with the same set, so files inserted before the failure are
            // skipped, and a second failure is ignored.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            try {
                searchLibrary(iteratorResults);
            } catch(ConcurrentModificationException cme2) {
            }
        }
        // MediaStore is searched only while fewer than maxResults rows exist.
        if(resultCount < maxResults) {
            searchMediaStore(iteratorResults);
        }
    }

    private void searchLibrary(Set<File> iteratorResults) {
        AppState as = AppState.getExistingInstance();
        // Returns without scanning when there is no AppState instance, the query is empty, or
        // there is no entries map.
        if(as == null || query == null || query.length() == 0) {
            return;
        }
        Map<File, BrowseEntry> inputMap = as.getEntriesMap();
        if(inputMap == null) {
            return;
        }
        Set<File> s = inputMap.keySet();
        if(s == null) {
            return;
        }
        Iterator<File> i = s.iterator();

        List<File> secondLevel = new ArrayList<File>();
        List<File> thirdLevel = new ArrayList<File>();
        List<File> fourthLevel = new ArrayList<File>();

        while(i.hasNext()) {
            // Stops the whole scan, including the buffered inserts below, once the cap or the time
            // budget is reached.
            if(maxResults > 0 && resultCount >= maxResults) {
                return;
            }
            if(timeLimitMs > 0) {
                long dura = System.currentTimeMillis() - startTime;
                if(dura > timeLimitMs) {
                    return;
                }
            }
            File f = i.next();
            if(f == null) {
                continue;
            }
            String name = f.getName();
            // Entries with these fixed names, and paths under /playlist:/, are never offered as
            // results.
            if(name.equals("____FLAT_VIEW____") || name.equals("____GROUPED_VIEW____") || name.equals("____FAVORITES_VIEW____") || name.equals("____PLAYLISTS_VIEW____")) {
                continue;
            }
            if(f.getAbsolutePath().startsWith("/playlist:/"))
            {
                continue;
            }
            // Skips files already inserted, for example by a first attempt that was interrupted.
            if(iteratorResults.contains(f)) {
                continue;
            }
            int level = classify(f.getName(), query, tokens);
            if(level == 0) {
                continue;
            }
            // Prefix matches (level 1) are inserted during the scan; levels 2 to 4 are buffered so
            // they come after every prefix match.
            if(level == 1) {
                insertResult(f);
                iteratorResults.add(f);
                continue;
            }
            if (level == 2) {
                secondLevel.add(f);
                continue;
            }
            if (level == 3) {
                thirdLevel.add(f);
                continue;
            }
            if (level == 4) {
                fourthLevel.add(f);
            }
        }
        // Buffered matches are flushed in rank order. For query "rock", "Rocky.mp3" was inserted
        // during the scan, and "Hard Rock" (level 2) is inserted here before any token-only match.
        for(File f : secondLevel) {
            if(resultCount >= maxResults) {
                break;
            }
            if(iteratorResults.contains(f) == false) {
                insertResult(f);
                iteratorResults.add(f);
            }
        }
        for(File f : thirdLevel) {
            if(resultCount >= maxResults) {
                break;
            }
            if(iteratorResults.contains(f) == false) {
                insertResult(f);
                iteratorResults.add(f);
            }
        }
        for(File f : fourthLevel) {
            if(resultCount >= maxResults) {
                break;
            }
            if(iteratorResults.contains(f) == false) {
                insertResult(f);
                iteratorResults.add(f);
            }
        }
    }

    /**
     * Queries only rows flagged as music or podcast. Artist is checked first, then album, then
     * title, and only the first of these fields that contains the whole query decides the rank:
     * prefix hits are inserted at once, other hits are buffered. Tokens are not used here. Any
     * exception ends the pass, and rows already inserted are kept.
     */
    private void searchMediaStore(Set<File> iteratorResults) {
        long startTime = System.currentTimeMillis();
        Set<File> mediaStoreResults = new HashSet<File>();
        List<File> secondLevel = new ArrayList<File>();
        Cursor c = null;
        try {
            String[] cols = new String[] {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DATA
            };
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                    MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1 OR " + MediaStore.Audio.AudioColumns.IS_PODCAST + " = 1",
                    null, null);
            long now2 = System.currentTimeMillis();
            int cnt = c.getCount();
            int pathColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
            int artistColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            int albumColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
            int titleColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
            if(c.moveToFirst()) {
                do{
                    // Checks the cap before each cursor row, so the pass never inserts more than
                    // maxResults rows in total.
                    if(resultCount >= maxResults) {
                        break;
                    }
                    String s = c.getString(artistColumnIndex);
                    if(s != null && s.toLowerCase().contains(query)) {
                        File f = new File(c.getString(pathColumnIndex));
                        if(iteratorResults.contains(f) == false) {
                            // The file path from DATA is the row's identity, so a track matched by
                            // artist is inserted once even if its album also matches.
                            if(s.toLowerCase().startsWith(query)) {
                                insertResult(f);
                                iteratorResults.add(f);
                            }
                            else {
                                secondLevel.add(f);
                            }
                        }
                    }
                    else {
                        s = c.getString(albumColumnIndex);
                        if(s != null && s.toLowerCase().contains(query)) {
                            File f = new File(c.getString(pathColumnIndex));
                            if(iteratorResults.contains(f) == false) {
                                if(s.toLowerCase().startsWith(query)) {
                                    insertResult(f);
                                    iteratorResults.add(f);
                                }
                                else {
                                    secondLevel.add(f);
                                }
                            }
                        }
                        else {
                            s = c.getString(titleColumnIndex);
                            if(s != null && s.toLowerCase().contains(query)) {
                                File f = new File(c.getString(pathColumnIndex));
                                if(iteratorResults.contains(f) == false) {
                                    if(s.toLowerCase().startsWith(query)) {
                                        insertResult(f);
                                        iteratorResults.add(f);
                                    }
                                    else {
                                        secondLevel.add(f);
                                    }
                                }
                            }
                        }
                    }
                } while(c.moveToNext());
            }
            // Substring-only metadata matches follow every prefix match, up to the cap.
            for(File f : secondLevel) {
                if(resultCount >= maxResults) {
                    break;
                }
                if(iteratorResults.contains(f) == false) {
                    insertResult(f);
                    iteratorResults.add(f);
                }
            }
            long now3 = System.currentTimeMillis();
        }
        catch (Exception e) {
        }
        finally {
            // Runs on success and on failure, so the cursor is always released.
            if(c != null) {
                c.close();
                c.deactivate();
            }
        }
    }

    // match rank of a name: 1 prefix, 2 substring, 3 all tokens, 4 some tokens, 0 none
    private int classify(String name, String query, List<String> tokens) {
        // An empty name or an empty query ranks 0.
        if(name == null || query == null || name.length() == 0 || query.length() == 0) {
            return 0;
        }
        name = name.toLowerCase();
        if(name.startsWith(query)) {
            return 1;
        }
        if(name.contains(query)) {
            return 2;
        }
        // Tokens are null when the query had fewer than two usable words, so a single-word query
        // can only rank 1 or 2.
        if(tokens == null) {
            return 0;
        }
        boolean all = true;
        boolean any = false;
        // For query "dark side", the name "the_dark_moon_side" contains both tokens and ranks 3,
        // while "darkness" contains only one and ranks 4.
        for(String t : tokens) {
            if(name.contains(t)) {
                any = true;
            }
            else {
                all = false;
            }
        }
        if(all) {
            return 3;
        }
        if(any) {
            return 4;
        }
        return 0;
    }

    private List<String> tokenize(String string) {
        List<String> rv = new ArrayList<String>();
        // Splits on space, hyphen and underscore and drops tokens of one character, so "a-b rock"
        // keeps only [rock] and yields null.
        StringTokenizer st = new StringTokenizer(string, " -_");
        while(st.hasMoreElements()) {
            String token = st.nextToken();
            token = token.trim();
            if(token.length() > 1) {
                rv.add(token);
            }
        }
        // Fewer than two tokens adds nothing beyond the plain substring test in classify, so null
        // is returned.
        if(rv.size() < 2) {
            return null;
        }
        return rv;
    }

}
