/*
 * Renders the app's home-screen widgets as RemoteViews, drawing on the live AppState when one
 * exists and on saved preferences when it does not. Each concrete subclass only supplies its
 * layout; onUpdate and onReceive both call the shared static updateWidget for every widget id.
 * updateWidget chooses which parts to fill from the layout id: track text, play and next/shuffle
 * icons, four seek buttons, and an asynchronously loaded cover. loadTrackInfo supplies the track,
 * the cover URI and the filename setting. A null result stops the update early.
 */
package de.calbeto.musicfolderplayer.donatg.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.calbeto.musicfolderplayer.donatg.AppState;
import de.calbeto.musicfolderplayer.donatg.BrowseEntry;
import de.calbeto.musicfolderplayer.donatg.FolderBrowser;
import de.calbeto.musicfolderplayer.donatg.ImageLoaderProvider;
import de.calbeto.musicfolderplayer.donatg.PlayerService;
import de.calbeto.musicfolderplayer.donatg.R;

import java.io.File;

public abstract class WidgetBase extends AppWidgetProvider {

    private static int updateCounter = 0;
    /**
     * Shared by every widget instance. Used only by the fallback cover load in the failure
     * callback, not by the first displayImage call.
     */
    private static DisplayImageOptions displayOptions = DisplayImageOptions.createSimple();

    /** The layout of this widget kind, R.layout.widget_N. */
    abstract int getLayout();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Widget-manager updates always redraw the whole widget (mode 0).
        for (int id : appWidgetIds) updateWidget(context, appWidgetManager, id, getLayout(), 0);
    }

    /** PlayerService sends UPDATE_WIDGET with "WIDGET_TASK" (0 full update, 1 previous button only). */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so that the standard widget broadcasts still reach
        // onUpdate and the other AppWidgetProvider callbacks.
        super.onReceive(context, intent);
        if ("de.calbeto.musicfolderplayer.donatg.UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() is the concrete subclass, so a broadcast refreshes only the widgets of
            // this kind, each with its own layout. The default task of 0 means a full update.
            for (int id : manager.getAppWidgetIds(new ComponentName(context, getClass())))
                updateWidget(context, manager, id, getLayout(), intent.getIntExtra("WIDGET_TASK", 0));
        }
    }

    /**
     * Builds one RemoteViews for the given widget and pushes it with updateAppWidget. The cover
     * layout may push the same views object again later from image-loader callbacks. updateMode 1
     * only redraws the previous button, and only on shuffle-supporting layouts. On the other
     * layouts it falls through to a full update.
     */
    static void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                             final int appWidgetId, final int widgetLayout, final int updateMode) {
        // widget_1, widget_3 and widget_4 get track text and the play icon. Only widget_1 and
        // widget_3 also swap the previous and next icons. widget_2 carries the seek buttons, and
        // widget_3 alone has a cover.
        final boolean isMainLayout = (widgetLayout == R.layout.widget_1 ||
                widgetLayout == R.layout.widget_3 ||
                widgetLayout == R.layout.widget_4);
        final boolean isPlayerLayout = (widgetLayout == R.layout.widget_1 ||
                widgetLayout == R.layout.widget_3 ||
                widgetLayout == R.layout.widget_4);
        final boolean isShuffleSupportingLayout = (widgetLayout == R.layout.widget_1 ||
                widgetLayout == R.layout.widget_3);
        final boolean isSeekLayout = (widgetLayout == R.layout.widget_2);
        final boolean isCoverLayout = (widgetLayout == R.layout.widget_3);

        final AppState appState = AppState.getExistingInstance();
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                widgetLayout);

        /*
        Previous button shows the undo icon when undo is available
         */
        if (isShuffleSupportingLayout) {
            // Without an AppState the plain previous icon is shown.
            if (appState != null && appState.undoButtonVisible) {
                views.setImageViewResource(R.id.widget_previous_button, R.drawable.undo_light);
            } else {
                views.setImageViewResource(R.id.widget_previous_button, R.drawable.previous_light);
            }
            if (updateMode == 1) {
                // This partial update sends a RemoteViews that holds only the icon change, so
                // text, click intents and other views set earlier are left as they were.
                appWidgetManager.updateAppWidget(appWidgetId, views); //update just the button
                return;
            }
        }

        // Must come after the mode-1 exit, since loading may read preferences and build file
        // objects that a button-only update does not need.
        final TrackInfo trackInfo = loadTrackInfo(appState, context);

        // With no known track, only the cover layout is pushed, and only with its
        // click-to-open-browser intent. The other layouts return without calling updateAppWidget
        // at all.
        if (trackInfo == null) {
            if (isCoverLayout) {
                /*
                Register click events:
                 */
                views.setOnClickPendingIntent(R.id.widget_cover, PendingIntent.getActivity(context, /*requestCode*/0,
                        new Intent(context, FolderBrowser.class), 0));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            return;
        }


        /*
        TextView:
         */
        final BrowseEntry lastPlayedTrack = trackInfo.track;
        // Title falls back in order: tag title (unless filenames are forced), then file name, then
        // the app name. Artist falls back to the parent folder path, then to an empty string. An
        // empty title from preferences counts as missing, so a saved track with no tags shows, for
        // example, "song.mp3" over "/music/album".
        if (isMainLayout && lastPlayedTrack != null) {
            if (!trackInfo.alwaysShowFilenames && lastPlayedTrack.title != null && lastPlayedTrack.title.length() != 0) {
                views.setTextViewText(R.id.title, lastPlayedTrack.title);
            } else {
                if (lastPlayedTrack.file != null) {
                    views.setTextViewText(R.id.title, lastPlayedTrack.file.getName());
                } else {
                    views.setTextViewText(R.id.title, context.getText(R.string.app_name));
                }
            }
            if (!trackInfo.alwaysShowFilenames && lastPlayedTrack.artist != null && lastPlayedTrack.artist.length() != 0) {
                views.setTextViewText(R.id.artist, lastPlayedTrack.artist);
            } else {
                if (lastPlayedTrack.file != null) {
                    views.setTextViewText(R.id.artist, lastPlayedTrack.file.getParent());
                } else {
                    views.setTextViewText(R.id.artist, "");
                }
            }
        }


        /*
        Hide the buttons panel only if the AppState says so.
         */
        views.setInt(R.id.widget_buttons_panel, "setVisibility",
                (appState != null && !appState.showControlsInWidget) ? View.GONE : View.VISIBLE);

        /*
        Register click events:
         */
        final ComponentName thisWidget = new ComponentName(context, PlayerService.class);

        // Tapping the text or the progress bar opens FolderBrowser.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, /*requestCode*/0,
                new Intent(context, FolderBrowser.class), 0);
        views.setOnClickPendingIntent(R.id.title, pendingIntent);
        views.setOnClickPendingIntent(R.id.artist, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_progressBar, pendingIntent);

        // Register an onClickListener
        Intent intent = new Intent(context, PlayerService.class)
                .setAction("de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK")
                .setComponent(thisWidget);

        // Every service intent uses request code 0 with FLAG_UPDATE_CURRENT. They still stay
        // distinct PendingIntents because PendingIntent matching compares the action, and each
        // button has its own action string.
        views.setOnClickPendingIntent(R.id.widget_play_button, servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));


        intent = new Intent(context, PlayerService.class)
                .setAction("de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK")
                .setComponent(thisWidget);
        views.setOnClickPendingIntent(R.id.widget_next_button, servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent(context, PlayerService.class)
                .setAction("de.calbeto.musicfolderplayer.ACTION_PREV_TRACK")
                .setComponent(thisWidget);
        views.setOnClickPendingIntent(R.id.widget_previous_button, servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        /*
         Update Play button (playback state 2 shows the pause icon)
        */
        if (isPlayerLayout) {
            // The pause icon needs a live AppState, a current entry and playback state 2. Anything
            // else, including a restored last track, shows play.
            if (appState == null || appState.currentEntry == null || appState.playbackState != 2) {
                views.setImageViewResource(R.id.widget_play_button, R.drawable.play_light);
            } else {
                views.setImageViewResource(R.id.widget_play_button, R.drawable.pause_light);
            }
        }

        /*
        Update shuffle/next button
         */
        if (isShuffleSupportingLayout) {
            // Any shuffle mode other than 0 replaces the next icon with the shuffle icon. This
            // does not change the intent, which still sends ACTION_NEXT_TRACK.
            if (appState == null || (appState.getShuffleMode() == 0)) {
                views.setImageViewResource(R.id.widget_next_button, R.drawable.next_light);
            } else {
                views.setImageViewResource(R.id.widget_next_button, R.drawable.shuffle_light);
            }
        }


        /*
         Update seek buttons
        */
        if (isSeekLayout) {
            int value_btn1, value_btn2, value_btn3, value_btn4;
            boolean isSeconds_btn1, isSeconds_btn2, isSeconds_btn3, isSeconds_btn4;
            boolean isForward_btn1, isForward_btn2, isForward_btn3, isForward_btn4;

            // Live values come from AppState. Otherwise the same keys are read from default
            // preferences.
            if (appState != null) {
                value_btn1 = appState.seekButton1Value;
                value_btn2 = appState.seekButton2Value;
                value_btn3 = appState.seekButton3Value;
                value_btn4 = appState.seekButton4Value;
                isSeconds_btn1 = appState.seekButton1Seconds;
                isSeconds_btn2 = appState.seekButton2Seconds;
                isSeconds_btn3 = appState.seekButton3Seconds;
                isSeconds_btn4 = appState.seekButton4Seconds;
                isForward_btn1 = appState.seekButton1Forward;
                isForward_btn2 = appState.seekButton2Forward;
                isForward_btn3 = appState.seekButton3Forward;
                isForward_btn4 = appState.seekButton4Forward;
            } else { //no app state available. Load from preferences.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Defaults without saved values: every button is 5. Buttons 1 and 4 are percent
                // and buttons 2 and 3 are seconds. Buttons 1 and 2 go backward and 3 and 4 go
                // forward. Button 3 therefore shows "5s" on its forward view.
                value_btn1 = mPrefs.getInt("seekButton1Value", 5);
                value_btn2 = mPrefs.getInt("seekButton2Value", 5);
                value_btn3 = mPrefs.getInt("seekButton3Value", 5);
                value_btn4 = mPrefs.getInt("seekButton4Value", 5);
                isSeconds_btn1 = mPrefs.getBoolean("seekButton1Seconds", false);
                isSeconds_btn2 = mPrefs.getBoolean("seekButton2Seconds", true);
                isSeconds_btn3 = mPrefs.getBoolean("seekButton3Seconds", true);
                isSeconds_btn4 = mPrefs.getBoolean("seekButton4Seconds", false);
                isForward_btn1 = mPrefs.getBoolean("seekButton1Forward", false);
                isForward_btn2 = mPrefs.getBoolean("seekButton2Forward", false);
                isForward_btn3 = mPrefs.getBoolean("seekButton3Forward", true);
                isForward_btn4 = mPrefs.getBoolean("seekButton4Forward", true);
            }


            // The label is the value plus its unit, for example 10 with seconds gives "10s" and 5
            // with percent gives "5%".
            views.setTextViewText(R.id.widget_seek_button_1_forward, value_btn1 + (isSeconds_btn1 ? "s" : "%"));
            // Both views of a button get the same label, but only one of the pair is visible.
            // Direction is shown by which view is visible, never by the text.
            views.setTextViewText(R.id.widget_seek_button_1_backward, value_btn1 + (isSeconds_btn1 ? "s" : "%"));
            views.setInt(R.id.widget_seek_button_1_forward, "setVisibility", (isForward_btn1) ? View.VISIBLE : View.GONE);
            views.setInt(R.id.widget_seek_button_1_backward, "setVisibility", (!isForward_btn1) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.widget_seek_button_2_forward, value_btn2 + (isSeconds_btn2 ? "s" : "%"));
            views.setTextViewText(R.id.widget_seek_button_2_backward, value_btn2 + (isSeconds_btn2 ? "s" : "%"));
            views.setInt(R.id.widget_seek_button_2_forward, "setVisibility", (isForward_btn2) ? View.VISIBLE : View.GONE);
            views.setInt(R.id.widget_seek_button_2_backward, "setVisibility", (!isForward_btn2) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.widget_seek_button_3_forward, value_btn3 + (isSeconds_btn3 ? "s" : "%"));
            views.setTextViewText(R.id.widget_seek_button_3_backward, value_btn3 + (isSeconds_btn3 ? "s" : "%"));
            views.setInt(R.id.widget_seek_button_3_forward, "setVisibility", (isForward_btn3) ? View.VISIBLE : View.GONE);
            views.setInt(R.id.widget_seek_button_3_backward, "setVisibility", (!isForward_btn3) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.widget_seek_button_4_forward, value_btn4 + (isSeconds_btn4 ? "s" : "%"));
            views.setTextViewText(R.id.widget_seek_button_4_backward, value_btn4 + (isSeconds_btn4 ? "s" : "%"));
            views.setInt(R.id.widget_seek_button_4_forward, "setVisibility", (isForward_btn4) ? View.VISIBLE : View.GONE);
            views.setInt(R.id.widget_seek_button_4_backward, "setVisibility", (!isForward_btn4) ? View.VISIBLE : View.GONE);

            /*
            *   Pending Intents
            */
            intent = new Intent(context, PlayerService.class)
                    .setComponent(thisWidget)
                    .setAction("de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_1");
            // The forward and backward views of one button share a single intent that carries only
            // the button number. The service receives no direction from the widget.
            pendingIntent = servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_seek_button_1_forward, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_seek_button_1_backward, pendingIntent);

            intent = new Intent(context, PlayerService.class)
                    .setComponent(thisWidget)
                    .setAction("de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_2");
            pendingIntent = servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_seek_button_2_forward, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_seek_button_2_backward, pendingIntent);

            intent = new Intent(context, PlayerService.class)
                    .setComponent(thisWidget)
                    .setAction("de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_3");
            pendingIntent = servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_seek_button_3_forward, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_seek_button_3_backward, pendingIntent);

            intent = new Intent(context, PlayerService.class)
                    .setComponent(thisWidget)
                    .setAction("de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_4");
            pendingIntent = servicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_seek_button_4_forward, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_seek_button_4_backward, pendingIntent);
        }


        if (isCoverLayout) {

            // 90 dp converted with dpToPixels. At 480 dpi this is 90 × 3 = 270 px, a square bound
            // for the decoded cover.
            final int coverSize = dpToPixels(90, context);

            final ImageSize imageSize = new ImageSize(coverSize, coverSize);
            // NonViewAware lets the loader decode to the target size without a real View, since
            // RemoteViews holds no views in this process.
            final NonViewAware imageAware =
                    new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);

            // Loading runs through callbacks. Each success or failure callback writes into the
            // same captured views object and pushes it again. By then the object also holds the
            // text, intents and cover click intent set in this method, so the re-push does not
            // lose them.
            ImageLoaderProvider.getImageLoader(context.getApplicationContext()).displayImage(trackInfo.coverUri, imageAware, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // A null bitmap leaves the cover unchanged and triggers no extra push.
                    if (loadedImage != null) {
                        views.setImageViewBitmap(R.id.widget_cover, loadedImage);
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Fallback path: it asks AppState for a navigation entry for the track and
                    // loads that entry's file URI. Without an AppState, track or entry, no
                    // fallback runs and the cover keeps whatever the layout shows.
                    if (appState != null && trackInfo != null && trackInfo.track != null) {
                        BrowseEntry currentEntry = appState.getEntryForNavigation(trackInfo.track, false);
                        if (currentEntry != null) {
                            String coverUri = currentEntry.getFileUri();
                            if (coverUri != null) {
                                ImageLoaderProvider.getImageLoader(context.getApplicationContext()).loadImage(coverUri, imageSize, displayOptions, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        if (loadedImage != null) {
                                            views.setImageViewBitmap(R.id.widget_cover, loadedImage);
                                            appWidgetManager.updateAppWidget(appWidgetId, views);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        // Both loads failed, so the folder icon is used as the
                                        // cover.
                                        views.setImageViewResource(R.id.widget_cover, R.drawable.folder_no_indicator);
                                        appWidgetManager.updateAppWidget(appWidgetId, views);
                                    }
                                });
                            } else {
                                // The entry has no URI, so it goes straight to the folder icon
                                // without a second load.
                                views.setImageViewResource(R.id.widget_cover, R.drawable.folder_no_indicator);
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                        }
                    }
                }
            });

            /*
            Register click events:
             */
            views.setOnClickPendingIntent(R.id.widget_cover, PendingIntent.getActivity(context, /*requestCode*/0,
                    new Intent(context, FolderBrowser.class), 0));

        }


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static PendingIntent servicePendingIntent(Context context, int requestCode, Intent intent, int flags){
        // On Android 8.0 (API 26) and later, background service starts are restricted. The widget
        // therefore asks for a foreground-service start there and a plain service start on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }

    /**
     * Returns null only when there is no live current entry and the saved preferences give no
     * path, or give a path that is not an existing regular file. Otherwise the result always has a
     * cover URI. Its track is taken straight from the live state or rebuilt from preferences.
     */
    private static TrackInfo loadTrackInfo(AppState appState, Context context) {
        TrackInfo info = new TrackInfo();
        if (appState != null && appState.currentEntry != null) {
            info.alwaysShowFilenames = appState.alwaysShowFilenamesInWidgets;
            // An entry without tag data is swapped for the one AppState finds for the same file.
            // That result is not checked here, so track may be null, and the text step guards
            // against it.
            if (!appState.currentEntry.hasTrackInfo) {
                info.track = appState.findEntry(appState.currentEntry.file, false);
            } else {
                info.track = appState.currentEntry;
            }
            info.coverUri = "MediaMetadataRetriever://" + appState.currentEntry.file.getAbsolutePath();
            return info;
        } else {
            // Without a live state, the filename setting and the last track are read from two
            // different preference files.
            info.alwaysShowFilenames = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alwaysShowFilenamesInWidgets", false);
            SharedPreferences lastPlayedTrackInfoPrefs = context.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
            if (lastPlayedTrackInfoPrefs == null) {
                return null;
            }
            String songFilePath = lastPlayedTrackInfoPrefs.getString("last_played_track_file", null);
            if (songFilePath == null)
                return null;
            File songFile = new File(songFilePath);
            // A path that has been deleted or now names a folder yields null, so the widget is
            // treated as having no track.
            if (songFile != null && songFile.exists() && songFile.isFile()) {
                // Title and artist default to empty strings, which the text step treats like
                // missing tags.
                final BrowseEntry lastPlayedTrack = new BrowseEntry(songFile, 2, songFile.getParentFile(), false);
                lastPlayedTrack.title = lastPlayedTrackInfoPrefs.getString("last_played_track_title", "");
                lastPlayedTrack.artist = lastPlayedTrackInfoPrefs.getString("last_played_track_artist", "");
                // An empty saved cover URI is passed on unchanged. A failed load then reaches the
                // fallback branch, which needs an AppState and so does nothing here.
                String currentCoverUri = lastPlayedTrackInfoPrefs.getString("last_played_track_cover_uri", "");
                info.track = lastPlayedTrack;
                info.coverUri = currentCoverUri;
                return info;
            } else {
                return null;
            }
        }
    }

    /**
     * Scales by densityDpi / 160, the baseline density. For example 2.5 dp at 320 dpi gives 2.5 ×
     * 2 = 5 px. The cast truncates, so 1.5 dp at 240 dpi gives 2.25 and then 2.
     */
    public static int dpToPixels(float dpValue, Context context) {
        try {
            float d = context.getResources().getDisplayMetrics().densityDpi;
            float m = d / 160.0f;
            return (int) (dpValue * m);
        } catch (Exception e) {
            // no display metrics available, fall back to density 1.0
        }
        // Reached only when reading display metrics throws, returning the dp value truncated as if
        // the density were 160 dpi.
        return (int) dpValue;
    }

    /**
     * Result holder for loadTrackInfo, read only by updateWidget. track may be null even when the
     * holder itself is not.
     */
    private static class TrackInfo {
        private BrowseEntry track;
        private String coverUri;
        private boolean alwaysShowFilenames;
    }
}
