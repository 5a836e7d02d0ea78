/*
 * Initialises AppLog with the application before any other startup work, then loads the AsyncTask
 * class early and ignores any failure to do so.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Application;

public class MusicFolderPlayerApplication extends Application {

    @Override
    public void onCreate() {
        AppLog.init(this);
        // load the AsyncTask class early
        try {
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {}

        super.onCreate();
    }
}
