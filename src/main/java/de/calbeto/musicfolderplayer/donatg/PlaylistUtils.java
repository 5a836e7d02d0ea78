/*
 * Logs the media store's playlists on external storage: the name of each playlist, then the file
 * path of each of its tracks, all read through content resolver queries.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

public class PlaylistUtils {
    
    /**
     * A null cursor logs an error and returns; an empty result logs only the header line.
     */
    public static void logAllPlaylists(Activity activity) {
        Cursor plListcursor= activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME
        }, null, null, null);
        
        if (plListcursor == null) {
            AppLog.error("MFP.PlaylistUtils", "Found no playlists.");
            return;
        }
        AppLog.info("MFP.PlaylistUtils", "Playlists:");
        // moveToFirst is false on an empty cursor, so the body runs once per row and not at all
        // when there are no rows.
        for (boolean plListOk = plListcursor.moveToFirst(); plListOk;  plListOk=plListcursor.moveToNext()) {
            String playListName = plListcursor.getString(plListcursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            AppLog.info("MFP.PlaylistUtils", "------------ playListName: " + playListName);
            long playListId = plListcursor.getLong(plListcursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            logPlaylistTracks(activity, playListId);
        }
        if (plListcursor !=null) {
            plListcursor.close();
        }
    }
    
    /**
     * Queries the members of playlist plId on the "external" volume for their DATA column, the
     * file path, and logs one line per track. A null cursor logs nothing.
     */
    public static void logPlaylistTracks(Activity activity, long plId) {
        String playListSource = "external";  
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(playListSource, plId), new String[]{
            MediaStore.Audio.Media.DATA
        }, null, null, null);

        if (cursor != null) {
            for (boolean playListTrackOk = cursor.moveToFirst(); playListTrackOk;  playListTrackOk= cursor.moveToNext()) {
                String path = "Track: " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                AppLog.info("MFP.PlaylistUtils", path);
            }
            cursor.close();
        }
    }
}
