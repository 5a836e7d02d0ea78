/*
 * Runs music playback in the background and keeps it going after the UI is gone. It drives either
 * a platform MediaPlayer or a SpeedPitchPlayer, plus a second MediaPlayer chained for gapless
 * playback. Requests arrive from notification and widget intents in onStartCommand, MediaSession
 * callbacks, a broadcast receiver for headset, Bluetooth, screen and alarm events, a call-state
 * listener and binder calls from the UI. All of them end in startPlayback, pausePlayback,
 * playTrack or the next and previous track methods. Shared state lives in the AppState singleton,
 * where playbackState 0 is stopped, 1 paused and 2 playing, and in static player fields. A Handler
 * runs delayed AppEvent messages such as wake-lock release and idle shutdown, while progress
 * files, notification artwork, media-session covers and tag metadata are written or loaded around
 * each track change, mostly on worker threads.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.calbeto.musicfolderplayer.donatg.widgets.Widget1;
import de.calbeto.musicfolderplayer.donatg.widgets.Widget2;
import de.calbeto.musicfolderplayer.donatg.widgets.Widget3;
import de.calbeto.musicfolderplayer.donatg.widgets.Widget4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import lrc.LrcFile;
import lrc.LrcLine;
import lrc.LrcParser;
import speedpitch.SpeedPitchPlayer;

/**
 * Implements the focus and completion listeners, so passing this to the AudioManager and to each
 * MediaPlayer sends those callbacks to onAudioFocusChange and onCompletion below.
 */
public class PlayerService extends Service implements
		AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
	
	private final static String TAG = "MFP.PlayerService";
	
	/**
	 * Custom actions used as the action of PendingIntents that target this service from
	 * notification buttons. onStartCommand and applyLastPlayed compare the incoming action against
	 * them with equals, so a changed string breaks the matching button.
	 */
	private final static String actionToggle = "de.calbeto.musicfolderplayer.ACTION_TOGGLE_PLAYBACK";
	private final static String actionNext = "de.calbeto.musicfolderplayer.ACTION_NEXT_TRACK";
	private final static String actionPrev = "de.calbeto.musicfolderplayer.ACTION_PREV_TRACK";
	private final static String actionClose = "de.calbeto.musicfolderplayer.ACTION_CLOSE";
	private final static String actionSkip1 = "de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_1";
	private final static String actionSkip2 = "de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_2";
	private final static String actionSkip3 = "de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_3";
	private final static String actionSkip4 = "de.calbeto.musicfolderplayer.ACTION_SKIP_BUTTON_4";
	private final static String actionFavoriteAdd = "de.calbeto.musicfolderplayer.ACTION_FAVORITE_ADD";	
	private final static String actionFavoriteRemove = "de.calbeto.musicfolderplayer.ACTION_FAVORITE_REMOVE";
	/**
	 * Platform action strings written as literals and matched one by one in
	 * MediaEventReceiver.onReceive.
	 */
	private static final String actionMediaButton = "android.intent.action.MEDIA_BUTTON";
	/**
	 * onStartCommand rebroadcasts key events under this action, so they reach MediaEventReceiver
	 * and take the same handleKeyEvent path as direct MEDIA_BUTTON broadcasts.
	 */
	private static final String actionForwardedMediaButton = "de.calbeto.musicfolderplayer.ACTION_FORWARDED_MEDIA_BUTTON";
	private static final String actionAudioBecomingNoisy = "android.media.AUDIO_BECOMING_NOISY";
	private static final String actionFakeAudioBecomingNoisy = "de.calbeto.musicfolderplayer.ACTION_FORWARDED_AUDIO_BECOMING_NOISY";
	private static final String actionScreenOn = "android.intent.action.SCREEN_ON";
	private static final String actionScreenOff = "android.intent.action.SCREEN_OFF";
	/**
	 * Action of the RTC alarm set by scheduleMediaPlayerRelease. It is in receiverFilter, and the
	 * receiver answers it with releasePlayerForIdle.
	 */
	private static final String actionAlarm = "de.calbeto.musicfolderplayer.ACTION_RELEASE_MEDIA_PLAYER";
	/**
	 * Action of alarmIntent, the PendingIntent built in onCreate for AlarmReceiver, which is given
	 * this service's handler there.
	 */
	private static final String actionAlarmSetAntiCutOffWakelock = "INTENT_SET_ANTI_CUT_OFF_WAKERLOCK";
	private static final String actionKillPlayer = "de.calbeto.musicfolderplayer.KILL_APP";
	private static final String actionBluetoothConnected = "android.bluetooth.device.action.ACL_CONNECTED";
	private static final String actionMillennialAdClosed = "millennialmedia.action.ACTION_OVERLAY_CLOSED";
	private static final String actionMillennialAdOpened1 = "millennialmedia.action.ACTION_OVERLAY_OPENED";
	private static final String actionMillennialAdOpened2 = "millennialmedia.action.ACTION_INTENT_STARTED";
	private static final String actionWidgetUpdate = "de.calbeto.musicfolderplayer.donatg.UPDATE_WIDGET";
	private final static String notificationChannelId = "Music Folder Player";
	
	/**
	 * Request code shared by scheduleMediaPlayerRelease and cancelMediaPlayerRelease, so both
	 * build an equal PendingIntent and the cancel hits the alarm that was set.
	 */
	private final static int RQS_RELEASE_MEDIA_PLAYER = 8;
	
	static String appName;
	static String packageName;
	/**
	 * Set true at the start of onCreate and false in onDestroy.
	 */
	public static boolean running;
	
	/**
	 * Static so the static setPlayerVolume can reach the players. createPlayer clears whichever of
	 * mediaPlayer and altPlayer is not wanted. seekTo only calls mediaPlayer.seekTo while
	 * mediaPlayerPrepared is true.
	 */
	static MediaPlayer mediaPlayer;
	static boolean mediaPlayerPrepared;
	static MediaPlayer nextMediaPlayer;
	static SpeedPitchPlayer altPlayer;
	
	/**
	 * Each is true only after the matching player got a data source. resetPlayers and
	 * releasePlayers check them, so a player that never received a source is not reset or
	 * released.
	 */
	static boolean dataSourceSet;
	static boolean altPlayerSourceSet;
	
	/**
	 * playbackWakeLock is replaced on every acquireWakeLock call. completionWakeLock is a lazily
	 * created, non-counted partial lock acquired with a timeout in onCompletion and in
	 * acquireAntiCutOffWakeLock.
	 */
	private static PowerManager.WakeLock playbackWakeLock;
	private static PowerManager.WakeLock completionWakeLock;

	/**
	 * Static monitor that serializes startPlayback, pausePlayback, togglePlayback and
	 * releasePlayerForIdle, so an idle release cannot run between a position read and a start.
	 */
	private static final Object stateLock = new Object();
	
	private long lastKeyTime;
	private boolean resumeAfterCall;
	private EqualizerWrapper equalizer;
	private BassBoost bassBoost;
	private ReverbController reverb;
	private boolean playbackError;
	private boolean shuttingDown;
	/**
	 * Time of the last acquireWakeLock. Keep-alive requests within 250 ms of it are dropped.
	 */
	private long lastWakeLockTime;
	private boolean resumeOnFocus;
	private int errorCount;
	private long lastToastTime;
	/**
	 * Timestamp of the newest undo item, or 0 after UndoTimerTask expires it. playPreviousTrack
	 * only tries an undo within 10 s of it.
	 */
	private long undoTime;
	private UndoTimerTask undoTask;
	/**
	 * Action from onStartCommand kept until the last played track is restored. applyLastPlayed
	 * executes it and clears it, either directly or through the STARTUP_COMPLETE message.
	 */
	private String pendingAction;
	private long startTime;
	private boolean keepAlive;
	private int wakeLockFlags;
	/**
	 * focusLostTime and pausedByFocus let the call listener treat a pause caused by focus loss
	 * less than 1 s before a call as a pause for that call, so playback still resumes when the
	 * call ends.
	 */
	private long focusLostTime;
	private boolean pausedByFocus;
	private ProgressUpdateThread progressThread;
	private boolean channelCreated;
	private AudioFocusRequest focusRequest;
	private NotificationManager notificationManager;
	private AppState state;
	private AudioManager audioManager;
	private File rootFolder;
	private long playStartTime;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	private int seekTarget;
	private int seekPosition;
	/**
	 * releasedForIdle is set once releasePlayerForIdle dropped the players. savedPosition holds
	 * the position read just before, which startPlayback uses to rebuild the player.
	 */
	private boolean releasedForIdle;
	private Integer savedPosition;
	public boolean seeking;
	private long lastResumeTime;
	private MediaEventReceiver headsetReceiver;
	private ShutDownReceiver shutdownReceiver;
	private BroadcastReceiver killReceiver;
	private ComponentName mediaButtonComponent;
	private MediaSessionCompat mediaSession;
	private IntentFilter receiverFilter;
	private TelephonyManager telephonyManager;
	private boolean keyHeld;
	private boolean keySeeking;
	private long keyDownTime;
	private boolean bound = false;
	private int headsetClicks = 0;
	private long lastKeyCode = -1;
	private long lastSeekTime = 0;
	/**
	 * Compared with the argument in notifyPlayStateChanged before broadcasts are sent.
	 */
	private int lastPlayState = -1;
	private long lastSaveTime = 0;
	private String lastSavedPath = "";
	private boolean started = false;
	private long lastActivityTime = System.currentTimeMillis();
	private final IBinder binder = new LocalBinder();
	/**
	 * Audio session id the effects were last attached to. applyEffects and setupEqualizer rebuild
	 * an effect when the player's session id differs from it.
	 */
	private int lastAudioSessionId = -1;
	
	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that constructs
	 * the service. message.what holds an AppEvent ordinal, which AppState.eventValues maps back to
	 * the constant.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			switch (AppState.eventValues[message.what]) {
			case HANDLE_MULTIPLE_HEADSET_CLICKS:
				// double click: next track, triple click: previous track
				if (headsetClicks > 0 && headsetClicks < 3) {
					if (headsetClicks == 1) {
						playNextTrack(false, true);
					} else if (headsetClicks == 2) {
						stopPlayback();
						// alwaysGoBack is true, so this moves to the previous track even when the
						// current one has run past 4 s, which a plain 'previous' would restart
						// instead.
						playPreviousTrack(true);
					}
					headsetClicks = 0;
				}
				break;
			case STARTUP_COMPLETE:
				applyLastPlayed();
				break;
			case UPDATE_NOTIFICATION:
				refreshNotification();
				break;
			case RELOAD_PREFERENCES:
				if (state != null) {
					state.loadPreferences();
				}
				break;
			case UPDATE_SCROBBLERS:
				if (state.currentEntry != null) {
					// Passes 2 when playback is paused and 0 otherwise.
					notifyPlayStateChanged(state.playbackState != 1 ? 0 : 2, false);
				}
				break;
			case UPDATE_WIDGETS:
				// Widgets are refreshed by broadcast only while no UI is bound.
				if (!bound) {
					Intent intent = new Intent();
					intent.setAction(actionWidgetUpdate);
					PlayerService.this.sendBroadcast(intent);
				}
				break;
			case MESSAGE_CHECK_SERVICE_SHOULD_STOP:
			// Both events run the same idle check. The first is posted by markUnbound after 15 s,
			// the second by scheduleServiceTermination.
			case CHECK_SERVICE_TERMINATION:
				checkServiceTermination();
				break;
			case MEDIA_PLAYER_EXCEPTION_THROWN:
				// Posted 3 s after a track failed to play (see handlePlaybackError). The skip is
				// not a forced continue and adds nothing to the shuffle history.
				playNextTrack(false, false);
				break;
			case SCHEDULED_WAKELOCK_RELEASE:
				// The flag is checked as well as the message, because onBind, onRebind and
				// acquireWakeLock clear it to cancel a release whose message is already queued.
				if (state.wakeLockReleaseScheduled) {
					state.wakeLockReleaseScheduled = false;
					releaseWakeLock(false);
				}
				break;
			case SCHEDULED_PLAYBACK_UPDATE_THREAD_RELEASE:
				if (progressThread != null) {
					// The thread only checks this flag after its 1 s sleep, so it stops within
					// about one second.
					progressThread.running = false;
					progressThread = null;
				}
				break;
			case HANDLE_EFFECTS:
				applyEffects();
				break;
			case SET_ANTI_CUT_OFF_WAKELOCK:
				// Takes a 13 s partial wake lock so the end of the track plays to the end (see
				// scheduleAntiCutOffAlarm).
				acquireAntiCutOffWakeLock();
				break;
			case UPDATE_MEDIA_SESSION:
				updateMediaSession(null, null, true, null);
				break;
			case UPDATE_MEDIA_SESSION_COVER:
				updateMediaSessionCover(message.obj);
				break;
			default:
				break;
			}
		}
	};
	
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int callState, String incomingNumber) {

			try {

				switch (callState) {
				case TelephonyManager.CALL_STATE_IDLE:
					
					// Resumes only a pause that this listener caused (resumeAfterCall), and only
					// when the resume-after-call setting is on.
					if (state.playbackState == 1 && resumeAfterCall) {
						resumeAfterCall = false;
						if (state.resumeAfterCall) {
							startPlayback();
						}
					}
										
					// Undoes what the ringing or off-hook case did. The media receiver is
					// registered again and the session made active, and lastResumeTime is set so
					// the receiver drops broadcasts from the next 250 ms, such as the sticky
					// headset-plug state that registering delivers at once.
					if (headsetReceiver != null && receiverFilter != null) {
						if (bound) {
							// With a UI bound, the screen wake lock chosen by the backlight
							// setting is taken again after the call.
							acquireWakeLock(state.backlightSetting, true);
						}
						
						lastResumeTime = System.currentTimeMillis();
						registerMediaEventReceiver();
						mediaSession.setActive(true);
					}
					
					break;
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:

					// Keeps the focus-regain path from restarting playback during or after the
					// call. Resuming is left to resumeAfterCall in the idle case.
					resumeOnFocus = false;

					if (state.playbackState == 2) {
						resumeAfterCall = true;
						pausePlayback();
						// Restores full volume in case a duck had lowered it to 0.2.
						setVolume(1.0f);
					} else if (pausedByFocus 
							&& System.currentTimeMillis() - focusLostTime < 1000) {
						resumeAfterCall = true;
					}

					// Media events are not handled during a call. The exception is swallowed when
					// the receiver is already unregistered, for example on RINGING followed by
					// OFFHOOK.
					if (headsetReceiver != null) {
						try {
							unregisterReceiver(headsetReceiver);
							mediaSession.setActive(false);
							lastResumeTime = 0;
						} catch (Exception e) {
						}
					}
					resumeOnFocus = false;

					break;
				default:

					break;
				}
			} catch (Exception e) {}
		}
	};

	@Override
	public void onCreate() {
		
		PlayerService.running = true;				
		
		super.onCreate();

		keepAlive = false;

		// The service's handler is passed to the AppState singleton, so events posted through
		// state can reach handleMessage here.
		state = AppState.getInstance(getApplicationContext(), handler);
		
		updateWidgets();
		
		packageName = getApplicationContext().getPackageName();
		// appName must be set before initMediaSession, which uses it as the session tag.
		appName = getString(R.string.app_name);

		// Also fetches the audio, alarm and notification managers. Later calls such as
		// scheduleAntiCutOffAlarm depend on alarmManager being set here.
		initMediaSession();
		
		AlarmReceiver.setHandler(handler);
		
		// PendingIntent for the anti cut-off alarm. scheduleAntiCutOffAlarm sets it and
		// cancelAntiCutOffAlarm cancels it by this same object.
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction(actionAlarmSetAntiCutOffWakelock);
		
		alarmIntent = PendingIntent.getBroadcast(
			this, 0, i, 0);
				
		telephonyManager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Registration failures are swallowed, and then calls do not pause playback.
		try {
			if (telephonyManager != null) {
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception ex) {
		}
		
		headsetReceiver = new MediaEventReceiver();
			
		// One receiver handles headset plug, media buttons (direct and forwarded), becoming-noisy
		// (real and forwarded), screen on and off, the idle-release alarm and Bluetooth connects.
		receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		receiverFilter.addAction(actionForwardedMediaButton);
		receiverFilter.addAction(actionFakeAudioBecomingNoisy);
		receiverFilter.addAction(actionAudioBecomingNoisy);
		receiverFilter.addAction(actionMediaButton);
		receiverFilter.addAction(actionScreenOn);
		receiverFilter.addAction(actionScreenOff);
		receiverFilter.addAction(actionAlarm);
		receiverFilter.addAction(actionBluetoothConnected);
		// Maximum priority puts this receiver first for the ordered MEDIA_BUTTON broadcast, so it
		// can abort delivery once a key is handled.
		receiverFilter.setPriority(Integer.MAX_VALUE);
		
		// The receiver ignores plug-state changes within 2 s of startTime, and any broadcast
		// within 250 ms of lastResumeTime, which drops the sticky headset state delivered on
		// registration.
		startTime = System.currentTimeMillis();
		lastResumeTime = System.currentTimeMillis();

		registerMediaEventReceiver();
				
		// Resolves the stored preset name to a preset object if needed, so setupEqualizer has
		// gains to apply.
		if (state.activeEqualizerPreset == null && state.activePresetName != null) {
			state.activeEqualizerPreset = state.findEqualizerPreset(state.activePresetName);
		}
		
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
			shutdownReceiver = new ShutDownReceiver();
			registerReceiver(shutdownReceiver, filter);
		} catch (Exception e) {}
		
		// A KILL_APP broadcast closes the application through closeApplication.
		try {
			IntentFilter filter = new IntentFilter(actionKillPlayer);
			killReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					closeApplication();
				}
				
			};
			registerReceiver(killReceiver, filter);
		} catch (Exception e) {}
	}
	
	/**
	 * From Android 13 on, a runtime receiver must say whether it is exported. Not exported still
	 * receives system broadcasts but none from other apps, and the forwarded actions come from
	 * this app's own sendBroadcast.
	 */
	private void registerMediaEventReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(headsetReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(headsetReceiver, receiverFilter);
		}
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	/**
	 * Tears down the session, progress thread and receivers, and schedules the process to end.
	 */
	@Override
	public void onDestroy() {
				
		super.onDestroy();

		keepAlive = false;
		lastResumeTime = 0;
		
		try {
			if (mediaSession != null) {
				mediaSession.setActive(false);				
				mediaSession.release();
			}
			if (progressThread != null) {
				progressThread.running = false;
			}
		} catch (Exception e) {}
		
		if (headsetReceiver != null) {
			try {
				unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		
		// Ends the whole process 1 s later with System.exit, leaving time for the rest of this
		// method and queued work.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
					System.exit(0);	
				} catch (InterruptedException e) {}
			}
		}.start();
		
		try {
			unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
		}
		
		try {
			unregisterReceiver(killReceiver);
		} catch (Exception e) {}
		
		PlayerService.running = false;
		// No anti cut-off alarm may fire after the service is gone.
		cancelAntiCutOffAlarm();
		
		AlarmReceiver.setHandler(null);
	}
	
	/**
	 * A bound UI cancels a pending idle-stop check and any scheduled wake-lock release.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		handler.removeMessages(AppEvent.MESSAGE_CHECK_SERVICE_SHOULD_STOP.ordinal());
		state.wakeLockReleaseScheduled = false;
		handler.removeMessages(AppEvent.SCHEDULED_WAKELOCK_RELEASE.ordinal());
		return binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		bound = true;
		handler.removeMessages(AppEvent.MESSAGE_CHECK_SERVICE_SHOULD_STOP.ordinal());
		state.wakeLockReleaseScheduled = false;
		handler.removeMessages(AppEvent.SCHEDULED_WAKELOCK_RELEASE.ordinal());
	}
	
	/**
	 * Returns true so the system calls onRebind, not onBind, when a client binds again. The wake
	 * lock is released 3 s after unbinding unless a new bind comes first.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		state.wakeLockReleaseScheduled = true;
		handler.sendEmptyMessageDelayed(
				AppEvent.SCHEDULED_WAKELOCK_RELEASE.ordinal(), 3000);			
		return true;
	}
	
	/**
	 * Use a delayed message to release the wake lock.
	 */
	public void scheduleWakeLockRelease() {
		// The flag and the delayed message both mark the release as pending. acquireWakeLock,
		// onBind and onRebind clear both to cancel it.
		state.wakeLockReleaseScheduled = true;
		handler.sendEmptyMessageDelayed(
				AppEvent.SCHEDULED_WAKELOCK_RELEASE.ordinal(), 3000);			
	}
	
	/**
	 * Stops the media-session progress thread 3 s later. startPlayer removes this message when
	 * playback starts again in time.
	 */
	public void schedulePlaybackUpdateThreadRelease() {
		handler.sendEmptyMessageDelayed(
				AppEvent.SCHEDULED_PLAYBACK_UPDATE_THREAD_RELEASE.ordinal(), 3000);
	}

	/**
	 * Task 0 is the plain refresh. createUndoItem sends task 1 when an undo becomes available, and
	 * UndoTimerTask sends 0 again when it expires.
	 */
	private void updateWidgets() {
		sendWidgetUpdate(Integer.valueOf(0));		
	}
	
	/**
	 * Sends an explicit broadcast to each of the four widget providers, because an explicit
	 * component is needed for each receiver class.
	 */
	private void sendWidgetUpdate(Integer widgetTask) {
		Intent updateIntent = new Intent(this, Widget1.class);
		updateIntent.setAction(actionWidgetUpdate);
		updateIntent.putExtra("WIDGET_TASK", widgetTask);
		sendBroadcast(updateIntent);

		Intent updateIntent2 = new Intent(this, Widget2.class);
		updateIntent2.setAction(actionWidgetUpdate);
		updateIntent2.putExtra("WIDGET_TASK", widgetTask);
		sendBroadcast(updateIntent2);

		Intent updateIntent3 = new Intent(this, Widget3.class);
		updateIntent3.setAction(actionWidgetUpdate);
		updateIntent3.putExtra("WIDGET_TASK", widgetTask);
		sendBroadcast(updateIntent3);

		Intent updateIntent4 = new Intent(this, Widget4.class);
		updateIntent4.setAction(actionWidgetUpdate);
		updateIntent4.putExtra("WIDGET_TASK", widgetTask);
		sendBroadcast(updateIntent4);
	}

	/**
	 * markBound and markUnbound track whether a UI is in the foreground. Going to the background
	 * posts an idle-stop check for 15 s later.
	 */
	public void markBound() {
		bound = true;
		handler.removeMessages(AppEvent.MESSAGE_CHECK_SERVICE_SHOULD_STOP.ordinal());
	}

	public void markUnbound() {
		bound = false;			
		handler.removeMessages(AppEvent.MESSAGE_CHECK_SERVICE_SHOULD_STOP.ordinal());
		handler.sendEmptyMessageDelayed(
				AppEvent.MESSAGE_CHECK_SERVICE_SHOULD_STOP.ordinal(), 15000);
	}
	
	/**
	 * Clears the running flag in AppState before stopping, so the next start is treated as fresh.
	 */
	public void terminate() {
		AppState.clearInstanceRunning();
		keepAlive = false;
		stopSelf();
	}
	
	/**
	 * Every path returns START_STICKY, so the system recreates the service after killing it and
	 * then calls this with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent comes from a sticky restart and carries no command.
		if (intent == null) {
			started = true;
			return START_STICKY;
		}
		
		// A key event is not handled here. It is rebroadcast under the forwarded action so
		// MediaEventReceiver handles it like any media button press.
		if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
			// forward media button events to the registered receiver
			KeyEvent ke = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			
			Intent i = new Intent(actionForwardedMediaButton);
			i.putExtra(Intent.EXTRA_KEY_EVENT, ke);
			sendBroadcast(i);
			
			started = true;
			return START_STICKY;
		}
		
		String action = intent.getAction();
		if (action == null) {
			started = true;
			return START_STICKY;
		}
		
		// Stored first, so it survives when the action cannot run yet. When the service is not yet
		// started in appMode 1, applyLastPlayed restores the last track and runs it. When startup
		// is complete it runs now. Otherwise it waits for STARTUP_COMPLETE.
		pendingAction = action;
		
		if (!started && state.appMode == 1) {
			applyLastPlayed();
		} else if (state.startupComplete) {		
			pendingAction = null;
											
			if (action.equals(actionToggle)) {
				// toggle play/pause
				togglePlayback();
			} else if (action.equals(actionNext)) {
				// forward button
				createUndoItem();
				playNextTrack(false, true);
			} else if (action.equals(actionPrev)) {
				// rewind button
				playPreviousTrack(false);
			} else if (action.equals(actionClose)) {
				closeApplication();
			} else if (action.equals(actionSkip1)) {
				handleSkipButton(1);
			} else if (action.equals(actionSkip2)) {
				handleSkipButton(2);
			} else if (action.equals(actionSkip3)) {
				handleSkipButton(3);
			} else if (action.equals(actionSkip4)) {
				handleSkipButton(4);
			} else if (action.equals(actionFavoriteAdd)) {
				// Adds the current track, although the check is on favoritesEntry.
				if (state != null && state.favoritesEntry != null) {
					state.addToFavorites(state.currentEntry);
				}
			} else if (action.equals(actionFavoriteRemove)
					&& state != null && state.favoritesEntry != null) {
				state.removeFromFavorites(state.favoritesEntry, state.currentEntry);
			}
		}

		started = true;
		return START_STICKY;
	}
	
	/**
	 * Handles the end of a track. It ignores ends caused by shutdown, failed prepares or device
	 * shutdown, then follows the sleep timer, gapless or normal next-track path.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// After a failed prepare (playbackError) the skip is already scheduled by
		// handlePlaybackError, so this completion must not advance too.
		if (shuttingDown || playbackError || state == null) {
			return;
		}
		
		// The flag is consumed by the first completion after it was set.
		if (AppState.deviceShuttingDown) {
			AppLog.info(TAG, "Ignoring onCompletion event because system is shutting down.");
			AppState.deviceShuttingDown = false;
			return;
		}		
		
		// Non-counted, so a second acquire only renews the timeout. The 15 s lock keeps the CPU
		// running while the next track is prepared with the screen off.
		if (completionWakeLock == null) {			
			completionWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
			completionWakeLock.setReferenceCounted(false);
		}
		
		completionWakeLock.acquire(15000);
		
		// Mode 1 ends the timer with the current track, so the next track is not started.
		if (state.sleepTimerActive && state.sleepTimerMode == 1) {
			// sleep timer is finished
			state.sendEvent(AppEvent.HANDLE_SLEEP_TIMER_FINISHED);
			return;
		}
		
		// With gapless playback the platform has already started nextMediaPlayer through
		// setNextMediaPlayer. The finished player is released and the running one becomes
		// mediaPlayer. playTrack is then called with keepCurrentPlayer true, so nothing is
		// prepared or started again.
		if (state.gaplessPlayback && !state.repeatMode && state.nextTrackPrepared 
				&& nextMediaPlayer != null && state.nextTrack != null) {			
			// gapless playback: the prepared next player becomes the current player
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();					
					mediaPlayer = nextMediaPlayer;
					dataSourceSet = true;
				}
			} catch (Exception e) {}							
			// continuePlayback is isEndOfTrackMode(). When that mode is on, playTrack pauses the
			// already running next player instead of letting it play.
			playTrack(state.nextTrack, 0, state.isEndOfTrackMode(), false, true);			
			state.sendEventWithArg(AppEvent.INITIALIZE_SEEK_BAR, 0);
			state.sendEvent(AppEvent.START_PROGRESS_TASK);

			state.sendEvent(AppEvent.UPDATE_CAR_MODE_INFOS);
			state.sendEvent(AppEvent.UPDATE_PLAYING_NOW_INFOS);
			return;
		}

		// forceContinue is true. In repeat mode the same track plays again, and at the end of a
		// folder the end-of-folder setting decides.
		playNextTrack(true, true);
	}			
	
	/**
	 * Shows the notification at once when there is no art. Otherwise artwork loads on a new
	 * thread, which then calls showNotification itself.
	 */
	public void updateNotification(Class activityClass, BrowseEntry browseEntry) {			
		if (browseEntry == null) {
			return;
		}
		BrowseEntry albumArtwork = state.getEntryForNavigation(browseEntry, false);
		
		if (albumArtwork != null && albumArtwork.hasArt()) {
			// album artwork exists, load it in background
			final Class finalActivityClass = activityClass;
			final BrowseEntry finalBe = browseEntry;
			final BrowseEntry finalAw = albumArtwork;
			
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						updateNotificationWithArtwork(finalActivityClass, finalBe, finalAw);
					} catch (Exception e) {}
				}
				
			});							
			
			thread.start();			
		} else {
			showNotification(activityClass, browseEntry, null);
		}				
	}
	
	/**
	 * Loads a bitmap sized to the platform's large notification icon and records its URI in state.
	 * Any failure leaves the bitmap null, and then showNotification falls back to the default
	 * icon.
	 */
	private void updateNotificationWithArtwork(Class activityClass, BrowseEntry browseEntry, BrowseEntry albumArtwork) {
		// load album artwork
		Bitmap bm = null;		
		try {
			
			final Resources res = this.getResources();
					
			final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
			final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
			final ImageLoader imageLoader = ImageLoaderProvider.getImageLoader(this);
					
			// By default the art embedded in the audio file is tried first, through the loader's
			// MediaMetadataRetriever scheme.
			if (!state.preferFolderImageCarMode) {
				// use embedded artwork first
				bm = imageLoader.loadImageSync("MediaMetadataRetriever://" + state.currentEntry.file.getAbsolutePath(),
						new com.nostra13.universalimageloader.core.assist.ImageSize(width, height));
			}
			
			// Only reached when no bitmap is loaded yet and the folder has art. The folder image
			// URI is saved, or an empty one when the entry has none.
			if (bm == null && albumArtwork != null && albumArtwork.hasArt()) {				
				String uri = albumArtwork.getFileUri();			
				if (uri != null) {
					bm = imageLoader.loadImageSync(uri, new com.nostra13.universalimageloader.core.assist.ImageSize(width, height));															
					state.saveCoverUri(uri);
				} else {
					state.saveCoverUri("");
				}
			} else {
				// Reached when a bitmap is already loaded or the folder has no art. With default
				// settings and no folder art, this is a second embedded lookup whose URI is saved
				// only when it returns a bitmap.
				bm = imageLoader.loadImageSync("MediaMetadataRetriever://" + state.currentEntry.file.getAbsolutePath(),
						new com.nostra13.universalimageloader.core.assist.ImageSize(width, height));
				if (bm != null) {
					// we have the embedded artwork
					state.saveCoverUri("MediaMetadataRetriever://" + state.currentEntry.file.getAbsolutePath());
				}
			}									
		} catch (Exception e) {
		}	
						
		showNotification(activityClass, browseEntry, bm);
	}
		
	/**
	 * Builds a custom RemoteViews notification with transport, favorite and seek buttons, and
	 * posts it as the foreground notification with id 1. Each call replaces the one before.
	 */
	public void showNotification(Class activityClass, BrowseEntry browseEntry, Bitmap bm) {
				
		if (state == null) {
			return;
		}
		
		boolean playing = state.playbackState == 2;
		
		String artist = "";
		String album = "";
		
		// Title falls back from the tag title to the file name to the app name. Artist falls back
		// to the containing folder's name.
		String title = 
				(browseEntry.title != null && browseEntry.title.length() > 0) ? 
						browseEntry.title : 
							(
									browseEntry.file != null ?
									browseEntry.file.getName() :
									getString(R.string.app_name)
							);
		if (browseEntry.artist != null && browseEntry.artist.length() > 0) {
			artist = browseEntry.artist;
		} else if (browseEntry.parentFile != null) {
			artist = browseEntry.parentFile.getName();
		}
		if (browseEntry.album != null && browseEntry.album.length() > 0) {			
			album = browseEntry.album;
		}
		String tickerText = browseEntry.file != null ? browseEntry.file.getName() : getString(R.string.app_name);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, new Intent(this, activityClass), 0);

		// The dark layout gets light play and pause icons, and the light layout gets dark ones,
		// for contrast.
		int layoutResId = R.layout.notification_light;
		if (state.colorScheme.equalsIgnoreCase("dark")) {
			layoutResId = R.layout.notification_dark;
		}
		
		RemoteViews contentView = new RemoteViews(getPackageName(), layoutResId);	
		
		if (state.colorScheme.equalsIgnoreCase("dark")) {
			contentView.setImageViewResource(R.id.notification_play_pause,
					playing ? R.drawable.pause_light : R.drawable.play_light);
		} else {
			contentView.setImageViewResource(R.id.notification_play_pause,
					playing ? R.drawable.pause_dark : R.drawable.play_dark);
		}				
		if (bm != null) {
			contentView.setImageViewBitmap(R.id.notification_icon, bm);
		} else {
			contentView.setImageViewResource(R.id.notification_icon,
					R.drawable.notification);
		}
		
		contentView.setViewVisibility(R.id.notification_icon, 
			state.showNotificationIconOrCover ? View.VISIBLE : View.GONE);

		// favorites buttons
		ComponentName serviceName = new ComponentName(this, PlayerService.class);
		// selected is true when the playing file is a favorite. Exactly one of the filled and
		// empty favorite buttons is then shown.
		boolean selected = false;
		
		if (state.favoriteFiles != null) {
			selected = state.favoriteFiles.contains(browseEntry.file);
		}
		
		// Favorite buttons are hidden while the favorites list itself is playing.
		if (state.showNotificationFavoriteButton && !state.favoritesMode) {
			
			// All PendingIntents here use request code 0, but their Intents differ in action, so
			// the platform keeps them apart.
			Intent favoriteRemoveIntent = new Intent(actionFavoriteRemove);
			favoriteRemoveIntent.setComponent(serviceName);
			contentView.setOnClickPendingIntent(R.id.notification_fav_selected,
					PendingIntent.getService(this, 0, favoriteRemoveIntent, 0));
			contentView.setViewVisibility(R.id.notification_fav_selected, 
					selected ? View.VISIBLE : View.GONE);
			
			Intent favoriteAddIntent = new Intent(actionFavoriteAdd);
			favoriteAddIntent.setComponent(serviceName);
			contentView.setOnClickPendingIntent(R.id.notification_fav_unselected,
					PendingIntent.getService(this, 0, favoriteAddIntent, 0));			
			contentView.setViewVisibility(R.id.notification_fav_unselected, 
					selected ? View.GONE : View.VISIBLE);									
		} else {
			contentView.setViewVisibility(R.id.notification_fav_selected, View.GONE);
			contentView.setViewVisibility(R.id.notification_fav_unselected, View.GONE);
		}
		
		Intent intentPrev = new Intent(actionPrev);
		intentPrev.setComponent(serviceName);
		contentView.setOnClickPendingIntent(R.id.notification_prev,
				PendingIntent.getService(this, 0, intentPrev, 0));

		Intent intentToggle = new Intent(actionToggle);
		intentToggle.setComponent(serviceName);
		contentView.setOnClickPendingIntent(R.id.notification_play_pause,
				PendingIntent.getService(this, 0, intentToggle, 0));

		Intent intentNext = new Intent(actionNext);
		intentNext.setComponent(serviceName);
		contentView.setOnClickPendingIntent(R.id.notification_next,
				PendingIntent.getService(this, 0, intentNext, 0));

		Intent intentClose = new Intent(actionClose);
		intentClose.setComponent(serviceName);
		
		contentView.setOnClickPendingIntent(R.id.notification_close,
				PendingIntent.getService(this, 0, intentClose, 0));		
		
		// The seek row needs the expanded view, which is only used from Jelly Bean on.
		boolean showSkipButtons = state.showNotificationSeekButtons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		
		if (showSkipButtons) {
		
			// Each seek button has a forward view and a backward view with the same intent.
			// Visibility shows one, and handleSkipButton reads the direction from state.
			Intent intentSkip1 = new Intent(actionSkip1);
			intentSkip1.setComponent(serviceName);
			
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_1_forward,
					PendingIntent.getService(this, 0, intentSkip1, 0));
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_1_backward,
					PendingIntent.getService(this, 0, intentSkip1, 0));
			
			contentView.setViewVisibility(R.id.notification_seek_button_1_forward, 
					state.seekButton1Forward ? View.VISIBLE : View.GONE);
			contentView.setViewVisibility(R.id.notification_seek_button_1_backward, 
					state.seekButton1Forward ? View.GONE : View.VISIBLE);
			
			// The label is the value plus a unit. Value 30 in seconds shows '30s', and value 10 as
			// a percentage shows '10%'.
			contentView.setTextViewText(R.id.notification_seek_button_1_forward,
					state.seekButton1Value + (state.seekButton1Seconds ? "s" : "%"));
			contentView.setTextViewText(R.id.notification_seek_button_1_backward,
					state.seekButton1Value + (state.seekButton1Seconds ? "s" : "%"));
			
			Intent intentSkip2 = new Intent(actionSkip2);
			intentSkip2.setComponent(serviceName);
			
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_2_forward,
					PendingIntent.getService(this, 0, intentSkip2, 0));
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_2_backward,
					PendingIntent.getService(this, 0, intentSkip2, 0));
			
			contentView.setViewVisibility(R.id.notification_seek_button_2_forward, 
					state.seekButton2Forward ? View.VISIBLE : View.GONE);
			contentView.setViewVisibility(R.id.notification_seek_button_2_backward, 
					state.seekButton2Forward ? View.GONE : View.VISIBLE);

			contentView.setTextViewText(R.id.notification_seek_button_2_forward,
					state.seekButton2Value + (state.seekButton2Seconds ? "s" : "%"));
			contentView.setTextViewText(R.id.notification_seek_button_2_backward,
					state.seekButton2Value + (state.seekButton2Seconds ? "s" : "%"));
			
			Intent intentSkip3 = new Intent(actionSkip3);
			intentSkip3.setComponent(serviceName);
			
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_3_forward,
					PendingIntent.getService(this, 0, intentSkip3, 0));
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_3_backward,
					PendingIntent.getService(this, 0, intentSkip3, 0));
			
			contentView.setViewVisibility(R.id.notification_seek_button_3_forward, 
					state.seekButton3Forward ? View.VISIBLE : View.GONE);
			contentView.setViewVisibility(R.id.notification_seek_button_3_backward, 
					state.seekButton3Forward ? View.GONE : View.VISIBLE);

			contentView.setTextViewText(R.id.notification_seek_button_3_forward,
					state.seekButton3Value + (state.seekButton3Seconds ? "s" : "%"));
			contentView.setTextViewText(R.id.notification_seek_button_3_backward,
					state.seekButton3Value + (state.seekButton3Seconds ? "s" : "%"));
			
			Intent intentSkip4 = new Intent(actionSkip4);
			intentSkip4.setComponent(serviceName);
			
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_4_forward,
					PendingIntent.getService(this, 0, intentSkip4, 0));
			contentView.setOnClickPendingIntent(R.id.notification_seek_button_4_backward,
					PendingIntent.getService(this, 0, intentSkip4, 0));
			
			contentView.setViewVisibility(R.id.notification_seek_button_4_forward, 
					state.seekButton4Forward ? View.VISIBLE : View.GONE);
			contentView.setViewVisibility(R.id.notification_seek_button_4_backward, 
					state.seekButton4Forward ? View.GONE : View.VISIBLE);

			contentView.setTextViewText(R.id.notification_seek_button_4_forward,
					state.seekButton4Value + (state.seekButton4Seconds ? "s" : "%"));
			contentView.setTextViewText(R.id.notification_seek_button_4_backward,
					state.seekButton4Value + (state.seekButton4Seconds ? "s" : "%"));
		} else {						
			contentView.setViewVisibility(R.id.notification_seek_buttons, View.GONE);
		}		
		
		contentView.setTextViewText(R.id.notification_title, title);
		contentView.setViewVisibility(R.id.notification_title, 
			state.showNotificationTrack ? View.VISIBLE : View.GONE);
		
		contentView.setTextViewText(R.id.notification_artist, artist);
		contentView.setViewVisibility(R.id.notification_artist, 
			state.showNotificationArtist ? View.VISIBLE : View.GONE);
				
		// The album row is hidden whenever no album tag exists, whatever the setting says.
		if (album.length() == 0) {
			contentView.setViewVisibility(R.id.notification_album, View.GONE);
		} else {
			contentView.setViewVisibility(R.id.notification_album, 
				state.showNotificationAlbum ? View.VISIBLE : View.GONE);
			contentView.setTextViewText(R.id.notification_album, album);
		}
		
		contentView.setViewVisibility(R.id.notification_close, 
				state.showNotificationCloseButton ? View.VISIBLE : View.GONE);
		contentView.setViewVisibility(R.id.notification_prev, 
				state.showNotificationPreviousTrackButton ? View.VISIBLE : View.GONE);
		contentView.setViewVisibility(R.id.notification_next, 
				state.showNotificationNextTrackButton ? View.VISIBLE : View.GONE);
		contentView.setViewVisibility(R.id.notification_next, 
				(state.showNotificationNextTrackButton) ? View.VISIBLE : View.GONE);
		
		// Android O and later need a channel before a notification can be posted to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
			
		builder.setTicker(tickerText)
				.setSmallIcon(R.drawable.notification_small)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.notification)).setOngoing(true)
				.setContentIntent(pendingIntent)
				.setCustomContentView(contentView)
				.setCustomBigContentView(showSkipButtons ? contentView : null)
				.setChannelId(notificationChannelId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		}
		
		// Each call posts the notification again with id 1 and keeps the service in the
		// foreground, which protects it from being killed while playing.
		startForeground(1, builder.build());		
	}

	/**
	 * Creates the notification channel once, with no sound, so track changes do not chime.
	 * channelCreated is set even when creation fails, so it is not retried.
	 */
	private void createNotificationChannel() {
		
		if (channelCreated) {
			return;
		}
		
		try {
			String name = getString(R.string.notification_channel_name);
			String description = getString(R.string.notification_channel_description);
			NotificationChannel channel = new NotificationChannel(notificationChannelId, name, 
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.setSound(null, null);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		} catch (Exception e) {
			AppLog.errorException(TAG, "Could not create notification controls. ", e);
		}
		
		channelCreated = true;
	}

	/**
	 * true also removes the notification while leaving the foreground state.
	 */
	public void removeNotification() {
		stopForeground(true);
	}

	/**
	 * Fetches the system managers and creates the MediaSession whose callbacks map transport
	 * controls onto the playback methods.
	 */
	private void initMediaSession() {
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
		
		mediaButtonComponent = new ComponentName(this, MusicIntentReceiver.class);

		// MusicIntentReceiver is both the media-button component and, through the PendingIntent
		// below, the session's media-button receiver.
		mediaSession = new MediaSessionCompat(this, appName,
				mediaButtonComponent, null);
				
		Intent mediaButtonIntent = new Intent();
		mediaButtonIntent.setComponent(new ComponentName(getPackageName(),
				MusicIntentReceiver.class.getName()));		
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
		mediaSession.setMediaButtonReceiver(pi);
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
				| MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			
			@Override
			public void onCustomAction(String action, Bundle extras) {
				super.onCustomAction(action, extras);
			}
			
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				// A button intent with a key event goes to handleKeyEvent for click counting and
				// hold-to-seek, so the default dispatch to onPlay, onPause and the rest is
				// bypassed for it.
				KeyEvent event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) {
					handleKeyEvent(event);
					return true;
				}
				return super.onMediaButtonEvent(mediaButtonIntent);
			}

			@Override
			public void onPause() {
				super.onPause();
				pausePlayback();
			}

			@Override
			public void onPlay() {
				super.onPlay();
				startPlayback();
			}

			@Override
			public void onFastForward() {
				super.onFastForward();
				// Fast forward and rewind move by a fixed 5 s through seekBy, which also drops
				// calls within 250 ms of the last seek.
				seekBy(5000);
			}

			@Override
			public void onRewind() {
				super.onRewind();
				seekBy(-5000);
			}

			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
				// While a key is held for seeking, outside seek requests are ignored so they do
				// not fight the stepwise seek.
				if (keySeeking) {
					return;
				}	
				seekTo((int) pos, true, false);
			}

			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				createUndoItem();
				playNextTrack(false, true);
			}

			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				playPreviousTrack(false);
			}

			@Override
			public void onStop() {
				super.onStop();
				// Stop from the session only pauses, so the player and its position are kept.
				pausePlayback();			
			}
			
		});

		mediaSession.setActive(true);
	}

	/**
	 * Returns true when the event is consumed. MediaEventReceiver then aborts the ordered
	 * broadcast so other apps do not handle the key too.
	 */
	private boolean handleKeyEvent(KeyEvent event) {

		if (event == null) {
			return false;
		}
		
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		
		// Any key within 500 ms of a seek request is dropped, and the next skip key is marked to
		// be ignored. The NEXT and PREVIOUS cases clear that mark once the seek is over 1 s old.
		if (System.currentTimeMillis() - state.lastSeekRequestTime < 500) {
			// key event right after a seek request
			state.lastSeekRequestTime = 0;
			state.ignoreNextSkipKey = true; 
			return false;
		}
		
		if (state.playbackState == 0) {
			// stopped: start playback with the last played track
			if (action == KeyEvent.ACTION_UP) {
				// Posting STARTUP_COMPLETE runs applyLastPlayed, which restores the last track and
				// runs this toggle action, so the track starts playing.
				pendingAction = actionToggle;				
				handler.sendEmptyMessage(AppEvent.STARTUP_COMPLETE.ordinal());
				state.sendEventDelayed(AppEvent.UPDATE_BUTTON_PANELS, 500);
				return true;
			} 
			return false;
		}
		
		if (action == KeyEvent.ACTION_UP) {
			
			// Resetting progressPosition makes the next seekBy read the real position again
			// instead of adding to an old sum.
			state.progressPosition = 0;
			keySeeking = false;
			keyDownTime = 0;

			// The release that ends a hold-to-seek is not treated as a click.
			if (keyHeld) {
				keyHeld = false;
				return false;
			}
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:				
			case KeyEvent.KEYCODE_MEDIA_PAUSE: {
				
				if (event.getRepeatCount() == 0) {
					// A MEDIA_PAUSE held under 60 ms pauses directly. Presses of the same key
					// within 500 ms are counted, and the handler runs 500 ms after the last one.
					// Presses at 0, 300 and 600 ms toggle first, then count to 2, and at 1100 ms
					// the handler goes to the previous track.
					if (event.getEventTime() - event.getDownTime() < 60 
							&& keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
						pausePlayback();
					} else if (System.currentTimeMillis() - lastKeyTime < 500
							&& keyCode == lastKeyCode) {
						// multiple clicks with max delay of 0.5 seconds
						headsetClicks++;
						handler.removeMessages(
								AppEvent.HANDLE_MULTIPLE_HEADSET_CLICKS.ordinal());
						handler.sendEmptyMessageDelayed(
								AppEvent.HANDLE_MULTIPLE_HEADSET_CLICKS.ordinal(), 
							500);
					} else {
						headsetClicks = 0;
						togglePlayback();
					}
					
					lastKeyTime = System.currentTimeMillis();
					lastKeyCode = keyCode;
				}
				
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_STOP: {
				if (state.playbackState == 2) {
					pausePlayback();
				}
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT: {
				
				// The skip-ignore mark from a recent seek is dropped once that seek is over 1 s
				// old.
				if (System.currentTimeMillis() - state.lastSeekRequestTime > 1000) {
					state.ignoreNextSkipKey = false;
				}
				
				if (state.ignoreNextSkipKey) {
					state.ignoreNextSkipKey = false;
					return true;
				}									
				
				// The player is paused before the skip, so the old track is silent while the next
				// one is prepared.
				if (isPlaying()) {										
					state.sendEvent(AppEvent.CREATE_UNDO_ITEM);
					pausePlayer();
				}
				createUndoItem();
				playNextTrack(false, true);
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
				
				if (System.currentTimeMillis() - state.lastSeekRequestTime > 1000) {
					state.ignoreNextSkipKey = false;
				}

				if (state.ignoreNextSkipKey) {
					state.ignoreNextSkipKey = false;
					return true;
				}
				
				if (isPlaying()) {
					pausePlayer();
				}

				playPreviousTrack(false);
				break;
			}
			default:
				break;
			}
		} else if (action == KeyEvent.ACTION_DOWN) {

			// handle seeking by holding down keys
			int seekDuration = 5000;
			// Each held step grows with the time since the last step: a repeat 800 ms after the
			// previous one seeks 5000 + 800 = 5800 ms. A gap over 15 s resets the step to 10000.
			// keyDownTime goes back to 0 on key up.
			if (keyDownTime > 0) {
				long diff = System.currentTimeMillis() - keyDownTime;
				seekDuration += (int) diff;
				
				if (diff > 15000) {
					seekDuration = 10000;
				}
			}

			if (isPlaying()) {
				// Play, stop and next keys start seeking only from the second repeat on, so an
				// ordinary press or a short hold still counts as a click. Rewind and fast forward
				// seek from the first press.
				if (event.getRepeatCount() > 1) {
					
					switch (keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_STOP:
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
						keySeeking = true;
						keyHeld = true;
						seekBy(seekDuration);
						keyDownTime = System.currentTimeMillis();				
						break;
					}
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					case KeyEvent.KEYCODE_MEDIA_REWIND: {
						keySeeking = true;
						keyHeld = true;
						seekBy(-seekDuration);
						keyDownTime = System.currentTimeMillis();				
						break;
					}
					default:
						break;
					}
				} else {

					// first key press
					switch (keyCode) {
					case KeyEvent.KEYCODE_MEDIA_REWIND: {
						keySeeking = true;
						keyHeld = true;
						seekBy(-seekDuration);
						keyDownTime = System.currentTimeMillis();				
						break;
					}
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
						keySeeking = true;
						keyHeld = true;
						seekBy(seekDuration);
						keyDownTime = System.currentTimeMillis();
						break;
					}
					default:
						break;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Replaces the playback wake lock with one of the kind chosen by backlightSetting, or releases
	 * it for setting 1. Any call first cancels a scheduled release.
	 */
	public void acquireWakeLock(int backlightSetting, boolean keepAlive) {

		state.wakeLockReleaseScheduled = false;
		handler.removeMessages(AppEvent.SCHEDULED_WAKELOCK_RELEASE.ordinal());			
		
		// Repeated keep-alive requests within 250 ms are ignored. backlightSetting 1 (release) always
		// goes through.
		if (backlightSetting != 1 && keepAlive 
				&& System.currentTimeMillis() - lastWakeLockTime < 250) {
			// ignore multiple invocations
			return;
		}		

		lastWakeLockTime = System.currentTimeMillis();
		
		// Reset so that an unknown setting produces a lock with no level flag.
		wakeLockFlags = 0;
		
		// backlightSetting mapping: 0 dims the screen, 1 releases the lock, 2 keeps the screen on and
		// wakes it, 3 keeps only the CPU awake.
		switch (backlightSetting) {
		case 0:
			wakeLockFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
			break;
		case 1:
			releaseWakeLock(true);
			return;
		case 2:
			wakeLockFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
			break;
		case 3:
			wakeLockFlags = PowerManager.PARTIAL_WAKE_LOCK;
			break;
		default:
			break;
		}
		
		// The new lock is acquired before the old one is released, so there is no moment without a
		// held lock.
		PowerManager.WakeLock oldWakeLock = playbackWakeLock;		

		try {
			playbackWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					wakeLockFlags | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));
			playbackWakeLock.setReferenceCounted(false);
			playbackWakeLock.acquire();
		
			lastWakeLockTime = System.currentTimeMillis();	
			
			if (oldWakeLock != null && oldWakeLock.isHeld() 
					&& playbackWakeLock != null && oldWakeLock != playbackWakeLock) {
				oldWakeLock.release();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Release the currently held wake lock.
	 */
	public void releaseWakeLock(boolean force) {
		// A release while playing with keepCpuRunning swaps the screen lock for a partial lock.
		// Only force true drops every lock, as closeApplication and backlight setting 1 do.
		try {
			// Unless force is true, a release while playing with keepCpuRunning set
			// keeps a partial lock instead. Only force true always releases.
			if (state.keepCpuRunning && !force && state.playbackState == 2) {
				// keep a partial wake lock while playing
				if (wakeLockFlags != PowerManager.PARTIAL_WAKE_LOCK) {
					acquireWakeLock(3, true);
				}
				return;
			}
			if (playbackWakeLock != null) {
				if (playbackWakeLock.isHeld()) {
					playbackWakeLock.release();
				}
				// Set to null so the next acquire builds a new lock.
				playbackWakeLock = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Pause playback.
	 */
	public void pausePlayback() {		
		// pausePlayer runs first so the position is frozen before savePlaybackState reads it. The
		// notification update is outside the lock because it may start an artwork thread.
		synchronized (stateLock) {
			pausePlayer();
			savePlaybackState();		
			state.playbackState = 1;
			updatePlayState();						
		}
		
		if (state != null && state.currentEntry != null) {
			updateNotification(FolderBrowser.class, state.currentEntry);
		}
	}

	/**
	 * Start or continue playback.
	 */
	private void startPlayback() {
		// Resumes playback when not already playing. Rebuilds an idle-released player, skips
		// resumes within 750 ms of a headset unplug and applies the rewind-on-resume setting. Then
		// the notification is refreshed outside the lock.
		synchronized (stateLock) {
			
			if (shuttingDown) {
				return;
			}
			
			// playTrack goes on to preparePlayback with continuePlayback false, which starts the
			// player and sets playbackState to 2, so the check just below returns right after.
			if (releasedForIdle && state != null && state.currentEntry != null && savedPosition != null) {
				// media player was released, recreate it at the saved position
				playTrack(state.currentEntry, savedPosition, false, false, false);
			}
			
			if (state.playbackState == 2) {
				return;
			}
			
			// avoid rapid start / stop events
			if (System.currentTimeMillis() - state.lastHeadsetUnplugTime < 750) {
				return;
			}							
			
			// rewind on resume
			Integer value = getCurrentPosition();
			if (value != null && state.retraceTimeValue > 0) {
				if (value >= state.retraceTimeValue) {
					seekTo(value - state.retraceTimeValue, false, false);
				} else if (value > 0) {
					seekTo(0, false, false);
				}			
				state.progressPosition = value;
				state.sendEvent(AppEvent.UPDATE_PROGRESS_BAR);				
			}

			startPlayer(false, false);		
			
			state.playbackState = 2;
			updatePlayState();
		}
		
		if (state != null && state.currentEntry != null) {
			updateNotification(FolderBrowser.class, state.currentEntry);
		}
	}

	/**
	 * Pause or continue playback depending on current state.
	 */
	public void togglePlayback() {
		// A player released for idle is rebuilt and started. With no player at all, nothing
		// happens.
		synchronized (stateLock) {
			if (releasedForIdle) {
				startPlayback();
				return;
			}
			if (mediaPlayer != null || altPlayer != null) {
				if (isPlaying()) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
		}
	}

	/**
	 * Pause the players.
	 */
	public void pausePlayer() {
		
		// Reports the length of the play session that just ended as a usage event and resets the
		// start time.
		if (playStartTime > 0) {
			long time = System.currentTimeMillis() - playStartTime;
			playStartTime = 0;
			if (time > 0) {
				state.onPlaybackEvent("usage", "Playing", time);
			}
		}
		
		// With no UI bound, the foreground notification is removed so the paused service can leave
		// the foreground.
		if (!bound) {
			removeNotification();
		}
		
		if (mediaPlayer != null || altPlayer != null) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
				if (altPlayer != null) {
					altPlayer.pause();
				}			
				cancelAntiCutOffAlarm();
			} catch (Exception ex) {
			}
			try {
				updateMediaSession(Integer.valueOf(PlaybackStateCompat.STATE_PAUSED), getCurrentPosition(), false, null);
			} catch (Exception e) {}
			state.playbackState = 1;
			lastActivityTime = System.currentTimeMillis();
		} 

		// With the screen off, the wake lock is released after 3 s, since nothing plays.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null && !pm.isScreenOn()) {
			scheduleWakeLockRelease();
		}
	
		// A long pause then ends in stages. The progress thread stops after 3 s, the player is
		// released for idle after 120 s, and the service stops after 3 or 15 minutes.
		scheduleServiceTermination();		
		schedulePlaybackUpdateThreadRelease();
		scheduleMediaPlayerRelease();
	}
	
	/**
	 * Start the players.
	 */
	public void startPlayer(boolean forceUpdate, boolean alreadyStarted) {
		// alreadyStarted is true for a gapless player the platform has already started, so only
		// audio focus, state, the alarm and the session are updated. Starting cancels the pending
		// idle release.
		if (mediaPlayer != null || altPlayer != null) {
			try {
				playStartTime = System.currentTimeMillis();
				if (!alreadyStarted) {
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}
					if (altPlayer != null) {
						altPlayer.start();
					}
					cancelMediaPlayerRelease();
				}
				requestAudioFocus();
			} catch (Exception e) {}
			state.playbackState = 2;
			scheduleAntiCutOffAlarm();
			try {
				updateMediaSession(Integer.valueOf(PlaybackStateCompat.STATE_PLAYING), getCurrentPosition(), true, null);
			} catch (Exception e) {}
			notifyPlayStateChanged(0, forceUpdate);
			lastActivityTime = System.currentTimeMillis();
		}
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// When playing with the screen off and keepCpuRunning set, a partial lock is taken and a
		// release scheduled. The release keeps a partial lock while playing, so the CPU stays
		// awake.
		if (pm != null && !pm.isScreenOn() && state.keepCpuRunning && state.playbackState == 2) {
			acquireWakeLock(3, true);
			scheduleWakeLockRelease();
		}
		// Cancels a pending stop of the progress thread, since playback resumed in time.
		handler.removeMessages(AppEvent.SCHEDULED_PLAYBACK_UPDATE_THREAD_RELEASE.ordinal());
	}

	/**
	 * Stop playback.
	 */
	public void stopPlayback() {
		
		// Stops both players, gives up audio focus, releases all effects and drops the player
		// references, leaving playbackState 0. The next playTrack has to build new players.
		if (mediaPlayer != null || altPlayer != null) {
			
			if (playStartTime > 0) {
				long time = System.currentTimeMillis() - playStartTime;
				playStartTime = 0;
				if (time > 0) {
					state.onPlaybackEvent("usage", "Playing", time);
				}
			}
			
			if (!bound) {
				removeNotification();
			}
			
			try {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				if (altPlayer != null) {
					altPlayer.stop();
				}			
				abandonAudioFocus();
				cancelAntiCutOffAlarm();
			} catch (Exception ex) {}
					
			updateMediaSession(Integer.valueOf(PlaybackStateCompat.STATE_STOPPED), null, true, null);
			
			// Effects are tied to the player's audio session, so they are released with it and
			// rebuilt by applyEffects for the next session.
			if (AppState.equalizerSupported && equalizer != null) {
				try {
					equalizer.setEnabled(false); 
					equalizer.release();
					equalizer = null;
				} catch (Exception e) {}
			}
			
			if (AppState.bassBoostSupported && bassBoost != null) {
				try {
					bassBoost.setEnabled(false); 
					bassBoost.release();
					bassBoost = null;
				} catch (Exception e) {}
			}

			if (AppState.virtualizerSupported && reverb != null) {
				try {
					reverb.setEnabled(false); 
					reverb.release();
					reverb = null;
				} catch (Exception e) {}
			}
			
			state.playbackState = 0;
			notifyPlayStateChanged(3, false);
			mediaPlayer = null;
			mediaPlayerPrepared = false;
			altPlayer = null;
			lastActivityTime = System.currentTimeMillis();
		}
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null && !pm.isScreenOn()) {
			scheduleWakeLockRelease();
		}
					
		schedulePlaybackUpdateThreadRelease();
	}

	/**
	 * reset returns a player to its idle state, which setDataSource needs.
	 */
	public void resetPlayers() {
		if (mediaPlayer != null && dataSourceSet) {
			try {
				mediaPlayer.reset();
			} catch (Exception e) {
			}
		}
		if (altPlayer != null && altPlayerSourceSet) {
			try {
				altPlayer.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The fields are not cleared here, so callers must set them to null afterwards.
	 */
	public void releasePlayers() {
		if (mediaPlayer != null && dataSourceSet) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {}						
		}
		if (altPlayer != null && altPlayerSourceSet) {
			try {
				altPlayer.release();
			} catch (Exception e) {}
		}
	}

	/**
	 * mediaPlayer is asked first. If it throws, altPlayer is asked. With neither present the
	 * answer is false.
	 */
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.isPlaying();
			} catch (Exception ex) {}
		}
		if (altPlayer != null) {
			try {
				return altPlayer.isPlaying();
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no player or the position cannot be read. Callers treat null as
	 * unknown and skip saving, undo points or seeks.
	 */
	public Integer getCurrentPosition() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				// may throw an IllegalStateException on some devices
			}
		}
		if (altPlayer != null) {
			try {
				return altPlayer.getCurrentPosition();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when unknown. handleSkipButton then computes percent skips as 0, and
	 * scheduleAntiCutOffAlarm does nothing.
	 */
	public int getDuration() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getDuration();
			} catch (Exception ex) {}
		}
		if (altPlayer != null) {
			try {
				return altPlayer.getDuration();
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Balance weakens one channel and volume scales both. Balance -30 gives left 1.0 and right
	 * 0.7, and balance 40 gives left 0.6 and right 1.0. At volume 0.2, balance 40 gives 0.12 and
	 * 0.2.
	 */
	public void setVolume(float volume) {
		float volLeft = 1;
		float volRight;
		if (state.balance < 0) {
			// reduce right channel
			volRight = (state.balance + 100.0f) / 100.0f;
		} else {
			if (state.balance > 0) {
				// reduce left channel
				volLeft = (100.0f - state.balance) / 100.0f;
			}
			volRight = 1;
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setVolume(volLeft * volume, volRight * volume);
			} catch (Exception ex) {
			}
		}
		if (altPlayer != null) {
			try {
				altPlayer.setVolume(volLeft * volume, volRight * volume);
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Playback state saving.
	 */

	public void savePlaybackState() {
		
		// Saved before the do_not_save check, so the last played position survives even when
		// folder progress is not written.
		if (state != null) {
			state.saveLastPlayedTrackPosition(this);			
		}
		
		if (state != null && state.folderProgress.equals("do_not_save")) {
			return;
		}
		
		try {
			// ignore repeated saving of the same track
			if (System.currentTimeMillis() - lastSaveTime < 250 
					&& state.currentEntry != null
					&& lastSavedPath.equals(state.currentEntry.file.getAbsolutePath())) {
				return;
			}															
														
			if (state.currentEntry == null 
					|| (mediaPlayer == null && altPlayer == null)) {
				return;
			}
			
			Integer pos = getCurrentPosition();
			File currentFile = state.currentEntry.file;
			if (pos == null || currentFile == null) {
				return;
			}
						
			// Returns the entry used below to decide where the properties file goes.
			BrowseEntry playingAlternativeEntry = state.rememberPlaybackPosition(pos);
			// In appMode 1 a changed list entry is made the last played entry, and preferences are
			// written only when it changed.
			if (state.appMode == 1 && playingAlternativeEntry != null
					&& (state.lastPlayedEntry == null || !playingAlternativeEntry.equals(state.lastPlayedEntry))) {
				state.lastPlayedEntry = playingAlternativeEntry;
				state.savePreferences();						
			}
			
			// A progress record holds the file name, its size, the position in milliseconds and
			// the save time.
			Properties p = new Properties();
			p.setProperty("file", currentFile.getName());
			p.setProperty("filesize", "" + currentFile.length());
			p.setProperty("position", "" + pos);			
			p.setProperty("time", "" + System.currentTimeMillis());
			// Playlists and favorites mix folders, so their record also stores the folder of the
			// current file.
			if (playingAlternativeEntry != null && (playingAlternativeEntry.isPlaylist || playingAlternativeEntry.forceRoot)) {
				p.setProperty("folder", currentFile.getParentFile().getAbsolutePath());
			}						
			
			lastSaveTime = System.currentTimeMillis();
			if (state.currentEntry != null) {
				lastSavedPath = state.currentEntry.file.getAbsolutePath();
			}				
							
			// Once an entry is flagged to use the app folder, later saves go there directly.
			if (playingAlternativeEntry != null && playingAlternativeEntry.saveProgressInAppFolder) {
				saveProgressToAppFolder(p, currentFile, playingAlternativeEntry);
				return;
			}
						
			// When writing next to the music fails, a folder entry switches to the app folder from
			// then on. Playlists do not switch.
			if (!saveProgressFile(p, currentFile, playingAlternativeEntry) 
					&& playingAlternativeEntry != null && !playingAlternativeEntry.isPlaylist) {
				// access to the folder denied, save in the app folder
				playingAlternativeEntry.saveProgressInAppFolder = true;
				saveProgressToAppFolder(p, currentFile, playingAlternativeEntry);
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Favorites keep progress in a preferences file, which is wiped here when the favorites list
	 * reaches its end.
	 */
	private void clearFavoritesPlaybackState() {
		SharedPreferences playbackPrefs =
				getSharedPreferences("favorites_playback_state", Context.MODE_PRIVATE);
		if (playbackPrefs == null) {
			return;
		}
		SharedPreferences.Editor edit = playbackPrefs.edit();
		if (edit == null) {
			return;
		}
		edit.clear();
		edit.commit();
	}

	/**
	 * Writes the record into the app's media folder, initializing that folder on first use.
	 * Returns false when there is no folder or no target file, or the write fails.
	 */
	public boolean saveProgressToAppFolder(Properties p, File currentFile, BrowseEntry playingAlternativeEntry) {
		try {		
			if (state != null && !state.mediaFolderInit) {
				state.initMediaFolder();
			}
			
			if (state.getMediaFolder() == null) {
				return false;
			}
			
			File pf = playingAlternativeEntry.getPropertiesFile(state.getMediaFolder());
			if (pf == null) {
				return false;
			}
			
			p.store(
				new FileOutputStream(pf), 
				"This file was created by Music Folder Player.");
			return true;
		} catch (Exception ex) {
			return false;
		}		
	}
	
	/**
	 * Picks the target file. A playlist writes <playlist name>.properties in playlistsFolder.
	 * Favorites write the favorites name plus .properties in its parent. Anything else writes a
	 * hidden file next to the track, so /music/A/x.mp3 writes
	 * /music/A/.music_folder_player.properties.
	 */
	public boolean saveProgressFile(Properties p, File currentFile, BrowseEntry playingAlternativeEntry) {
		try {										
			File targetPropertyFile;

			if (playingAlternativeEntry != null
					&& playingAlternativeEntry.isPlaylist
					&& state.playlistsFolder != null) {
				targetPropertyFile = new File(state.playlistsFolder, 
						playingAlternativeEntry.file.getName() + ".properties");
			} else if (playingAlternativeEntry != null
					&& playingAlternativeEntry.forceRoot
					&& state.playlistsFolder != null) {
				targetPropertyFile = new File(
						state.playlistsFolder.getParentFile(), AppState.favoritesPlaylistName + ".properties");
			} else {
				targetPropertyFile = new File(
						currentFile.getParent(), ".music_folder_player.properties");
			}
				
			// The folder's timestamp is read before the write, since writing the file changes it.
			long lastModified = -1;
			if (state.currentEntry.parentFile != null && state.currentEntry.parentFile.isDirectory()) {
				lastModified = state.currentEntry.parentFile.lastModified();
			}
			
			p.store(
				new FileOutputStream(targetPropertyFile), 
				"This file was created by Music Folder Player.");
		
			if (lastModified > 0) {
				// restore the folder's modification date to avoid a rescan
				state.currentEntry.parentFile.setLastModified(lastModified);
			}
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/*
	 * Playback initialization.
	 */

	/**
	 * Create a new player object.
	 */
	public void createPlayer() {
		// The alternative path drops mediaPlayer and reuses or builds altPlayer. The standard path
		// drops altPlayer, forgets any chained next player and reuses or builds a MediaPlayer.
		// Either way releasedForIdle ends.
		if (state.useAltPlayer()) {
			if (mediaPlayer != null) {
				state.playbackState = 0;
				resetPlayers();
				mediaPlayer = null;
				mediaPlayerPrepared = false;
			}				
			if (altPlayer != null) {
				state.playbackState = 0;
				resetPlayers();
			} else {				
				altPlayer = new SpeedPitchPlayer(getApplicationContext(), this);
				altPlayerSourceSet = false;
			}
		} else {			
			if (altPlayer != null) {
				state.playbackState = 0;
				resetPlayers();
				altPlayer = null;
			}
			
			// Forgetting the prepared next track keeps onCompletion's gapless branch from adopting
			// an old next player.
			state.nextTrackPrepared = false;
			state.nextTrack = null;
			nextMediaPlayer = null;			
			
			if (mediaPlayer != null) {
				state.playbackState = 0;
			} else {			
				mediaPlayer = new MediaPlayer();
				mediaPlayerPrepared = false;
				dataSourceSet = false;
			}				
		}
		
		releasedForIdle = false;
	}
	
	/**
	 * Release the player while it is idle, keeping the current position.
	 */
	private void releasePlayerForIdle() {
		// The position is read first, and nothing is released when it is null. Players are only
		// released while not playing, and startPlayback rebuilds them at savedPosition.
		synchronized (stateLock) {
			if (mediaPlayer == null && altPlayer == null) {
				return;
			}
			
			savedPosition = getCurrentPosition();
			if (savedPosition == null) {
				return;
			}
			
			if (state != null && state.currentEntry != null && !isPlaying()) {
				try {
					if (mediaPlayer != null) {
						releasePlayers();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					if (altPlayer != null) {
						releasePlayers();
						altPlayer = null;
					}
				} catch (Exception e) {
					return;
				}

				mediaPlayerPrepared = false;
				releasedForIdle = true;
			}
		}
	}

	/**
	 * Seek to a position in the current player.
	 */
	public boolean seekTo(int position, boolean override, boolean callFromAlternative) {
		
		// The request time lets handleKeyEvent drop keys that arrive within 500 ms of a seek.
		state.lastSeekRequestTime = System.currentTimeMillis();
		
		final boolean useWorkaround = state != null && state.mediatekSeekWorkaround;
		
		try {		
			if (mediaPlayer != null) {
				if (useWorkaround) {
					setVolume(0.0f);
					seeking = true;
				}
												
				seekTarget = position;
				// seekTarget is stored even when the player is not prepared yet, and the method
				// still reports success.
				if (mediaPlayer != null && mediaPlayerPrepared) {
					mediaPlayer.seekTo(position);
				}
				
				// With the workaround on, the player is muted while seeking. Each seek-complete
				// compares the actual position with seekTarget, and a gap over 2000 ms runs
				// SeekRetryThread. With a target of 60000 landing at 55000 it seeks again after
				// 333 ms, and this repeats while the gap stays over 2000 ms. Otherwise the volume
				// goes back to full.
				if (useWorkaround) {
					// check the resulting position and retry if it is far off
					mediaPlayer.setOnSeekCompleteListener(new 
							MediaPlayer.OnSeekCompleteListener() {
		
						@Override
						public void onSeekComplete(MediaPlayer player) {
							if (mediaPlayer == null) {
								seeking = false;
								setVolume(1.0f);
								return;
							}
							seekPosition = mediaPlayer.getCurrentPosition();    															
							if (Math.abs(seekPosition - seekTarget) > 2000) {
								state.sendEventWithArg(AppEvent.UPDATE_SEEK_BAR, seekPosition);
								new SeekRetryThread().start();
							} else {	
								seeking = false;
								setVolume(1.0f);
							}
						}							
					});
				}							
				
				// Seeks made for another view skip the seek-bar event.
				if (!callFromAlternative) {
					state.sendEventWithArg(AppEvent.UPDATE_SEEK_BAR, position);
				}				
				updateMediaSession(null, Integer.valueOf(position), false, null);
				return true;
			}
			// The alternative player is seeked directly, without the workaround.
			if (altPlayer != null) {
				altPlayer.seekTo(position);
				updateMediaSession(null, Integer.valueOf(position), false, null);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Initialize the player object with a new file.
	 */
	public void preparePlayback(BrowseEntry entry, int millis,
					boolean continuePlayback,
					boolean keepCurrentPlayer,
					int retryCount) {
		
		// Loads entry into a player, either fresh or the kept gapless one. It then applies
		// effects, starts playback unless continuePlayback, seeks to millis minus the retrace time
		// and tells the UI. Failures go to handlePlaybackError.
		System.currentTimeMillis();
		
		if (shuttingDown || entry == null || entry.file == null) {
			return;
		}
				
		// A retry waits 1 s first.
		if (retryCount > 0) {
			try {				
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		
		state.progressPosition = 0;
		state.updateRootFolder(state.rootFolder);
		state.sendEvent(AppEvent.STOP_PROGRESS_TASK);
		
		// With keepCurrentPlayer true the gapless player already holds this track, so no player is
		// created and nothing is prepared.
		if (!keepCurrentPlayer) {
			createPlayer();
		}
		
		if (mediaPlayer == null && altPlayer == null) {
			return;
		}					
		
		try {
			// continuePlayback loads the track paused (state 1). Otherwise state 2 is set and
			// startPlayer runs further down.
			if (continuePlayback) {
				state.playbackState = 1;
				
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (pm != null && !pm.isScreenOn()) {
					scheduleWakeLockRelease();
				}
			} else {
				state.playbackState = 2;
			}
			
			playbackError = false;
			
			updatePlayState();
			
			if (!keepCurrentPlayer) {				
				
				// Returns a reused player to idle, since setDataSource is not allowed in other
				// states.
				resetPlayers();
				
				if (mediaPlayer != null) {
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(entry.file.toString());
					dataSourceSet = true;
					
					try {										
						// prepare blocks the calling thread until the file is ready.
						mediaPlayer.prepare();
						mediaPlayerPrepared = true;
					} catch (IOException ioe) {
						// fall back to setting a file descriptor as data source
						try {
							FileInputStream fis = new FileInputStream(entry.file.toString());
							mediaPlayer.setDataSource(fis.getFD());
							fis.close();
							mediaPlayer.prepare();
							mediaPlayerPrepared = true;
						} catch (Exception e) {
							AppLog.errorException(TAG, "Exception while starting playback.", ioe);
							handlePlaybackError(ioe, entry);
							return;	
						}												
					} catch (IllegalStateException ise) {
						// An IllegalStateException is retried with a fresh player, up to twice.
						// Retry counts 0 and 1 recurse, and count 2 rethrows to the outer catch
						// and handlePlaybackError.
						AppLog.debugException(TAG, "IllegalStateException ", ise);
												
						if (retryCount >= 2 || mediaPlayer == null) {							
							throw ise;
						}
						mediaPlayerPrepared = false;
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
						// The recursive call passes false for keepCurrentPlayer, and mediaPlayer
						// is now null, so createPlayer builds a new instance.
						preparePlayback(entry, millis, continuePlayback, false, retryCount + 1);
						return;					
					}
				} else if (altPlayer != null) {
					// The pitch is set only when pitch correction is off. The speed is always set.
					altPlayer.setDataSource(entry.file.toString());
					altPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
					PlayerService.altPlayerSourceSet = true;
					altPlayer.prepare();
					altPlayer.setPitchCorrection(state.isPitchCorrectionEnabled());
					if (!state.isPitchCorrectionEnabled()) {
						altPlayer.setPlaybackPitch(state.getPlaybackPitch());
					}
					altPlayer.setPlaybackSpeed(state.getPlaybackSpeed());
				}
			}			

			// Effects go on a MediaPlayer at once. For the alternative player they are posted
			// after 100 ms and again after 200 ms.
			if (mediaPlayer != null) {
				applyEffects();
			} else {
				handler.removeMessages(AppEvent.HANDLE_EFFECTS.ordinal());
				handler.sendEmptyMessageDelayed(AppEvent.HANDLE_EFFECTS.ordinal(), 100);
			}
			if (!continuePlayback) {
				startPlayer(true, keepCurrentPlayer);
			}
			if (altPlayer != null) {
				handler.sendEmptyMessageDelayed(AppEvent.HANDLE_EFFECTS.ordinal(), 200);
			}
			
			// With retraceTimeValue 5000, millis 20000 starts at 15000 and millis 3000 starts at
			// 0.
			int offset = millis;
			if (state.retraceTimeValue > 0) {
				if (offset >= state.retraceTimeValue) {
					offset -= state.retraceTimeValue;
				} else if (offset > 0) {
					offset = 0;
				}
			}
			if (offset > 0) {
				seekTo(offset, false, false);				
				state.progressPosition = offset;
				state.sendEvent(AppEvent.UPDATE_PROGRESS_BAR);				
			}
						
			state.sendEventWithArg(AppEvent.INITIALIZE_SEEK_BAR, offset);
			state.sendEvent(AppEvent.START_PROGRESS_TASK);

			state.sendEvent(AppEvent.UPDATE_CAR_MODE_INFOS);
			state.sendEvent(AppEvent.UPDATE_PLAYING_NOW_INFOS);
		} catch (Exception ex) {
			AppLog.errorException(TAG, "Exception while starting playback.", ex);
			handlePlaybackError(ex, entry);
			return;
		}

		// Reached only on success. It resets the counter handlePlaybackError uses to stop
		// skipping.
		errorCount = 0;
	}

	/**
	 * Attaches equalizer, bass boost and reverb to the current audio session. Each is released and
	 * rebuilt when the session id changed, and otherwise updated in place.
	 */
	private void applyEffects() {
		if (mediaPlayer == null && altPlayer == null) {
			return;
		}
		try {
			int sessionId = EffectSessionHelper.getAudioSessionId(mediaPlayer, altPlayer);
			
			boolean sessionIdChanged = sessionId != lastAudioSessionId;
			
			// set up equalizer
			if (AppState.equalizerSupported) {
				// setupEqualizer runs before lastAudioSessionId is updated below, so it still sees
				// the session change.
				setupEqualizer(sessionId);
			}
			// set up bass boost
			if (AppState.bassBoostSupported) {
				if (bassBoost != null && sessionIdChanged) {
					bassBoost.setEnabled(false);
					bassBoost.release();
					bassBoost = null;
				}				
				// Bass boost is created only for a positive virtualizerValue. An existing one is
				// kept but disabled when the value drops to 0.
				if (state.virtualizerValue > 0 && bassBoost == null) {
					bassBoost = new BassBoost(Integer.MAX_VALUE, sessionId);
				}									
				if (bassBoost != null) {
					bassBoost.setStrength((short) state.virtualizerValue);
					bassBoost.setEnabled(state.virtualizerValue > 0);
				}
			}
			// set up 3D sound effects
			if (AppState.virtualizerSupported) {
				if (reverb != null && sessionIdChanged) {
					reverb.setEnabled(false);
					reverb.release();
					reverb = null;
				}
				if (state.reverbActive && reverb == null) {
					reverb = new ReverbController(Integer.MAX_VALUE, sessionId);
				}
				if (reverb != null) {
					// The reverb preset is 1 when active and 0 when not.
					reverb.setPreset(state.reverbActive ? (short) 1 : (short) 0);
					reverb.setEnabled(state.reverbActive);
				}
			}
			
			// Updated last, after every effect compared against the old value.
			lastAudioSessionId = sessionId;
		} catch (Exception ex) {
			AppLog.errorException(TAG, "Exception while applying effects.", ex);
		}
	}

	/**
	 * Shows why a track failed and may schedule the next one. Storage that is not mounted only
	 * shows a toast. Otherwise a skip comes 3 s later unless every file in the folder has failed
	 * in a row.
	 */
	private void handlePlaybackError(Exception ex, BrowseEntry entry) {
				
		playbackError = true;
		
		String storageState = Environment.getExternalStorageState();

		if (!storageState.equals(Environment.MEDIA_MOUNTED)
				&& !storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

			String msg = getString(R.string.media_not_mounted);
			try {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		} else {
			errorCount++;

			BrowseEntry currentEntry = state.getParentEntry(state.currentEntry);
			
			// errorCount counts consecutive failures. In a folder of 5 files, failures 1 to 4 skip
			// onward, and failure 5 shows the final message and stops skipping.
			if (currentEntry != null && currentEntry.audioFiles != null && errorCount < currentEntry.audioFiles.size()) {
				state.toastMessage = getString(R.string.file_not_playable_toast_1).replace(
					"{%FILENAME}", entry.file.getName());
				
				// A long toast is shown when the last one was over 3.5 s ago, otherwise a short
				// one, so repeated failures do not pile up long toasts.
				if (System.currentTimeMillis() - lastToastTime > 3500) {
					state.cancelEvent(AppEvent.SHOW_LONG_TOAST_MESSAGE);
					state.sendEvent(AppEvent.SHOW_LONG_TOAST_MESSAGE);
				} else {
					state.cancelEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
					state.sendEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
				}
				
				lastToastTime = System.currentTimeMillis();

				// try the next track after a delay
				state.cancelEvent(AppEvent.MEDIA_PLAYER_EXCEPTION_THROWN);
				state.sendEventDelayed(AppEvent.MEDIA_PLAYER_EXCEPTION_THROWN, 3000);
								
				if (altPlayer != null) {					
					// The broken alternative player is dropped, so the next attempt builds a new
					// one.
					resetPlayers(); 
					releasePlayers();
					altPlayer = null;
				}
			} else {
				state.toastMessage = getString(R.string.file_not_playable_toast_2).replace(
					"{%FILENAME}", entry.file.getName());
								
				if (System.currentTimeMillis() - lastToastTime > 3500) {
					state.cancelEvent(AppEvent.SHOW_LONG_TOAST_MESSAGE);
					state.sendEvent(AppEvent.SHOW_LONG_TOAST_MESSAGE);
				} else {
					state.cancelEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
					state.sendEvent(AppEvent.SHOW_SHORT_TOAST_MESSAGE);
				}
				
				lastToastTime = System.currentTimeMillis();
			}
		}
	}

	public void updateEqualizer() {
		setupEqualizer(EffectSessionHelper.getAudioSessionId(mediaPlayer, altPlayer));
	}
	
	/**
	 * When the equalizer is off, an existing one is disabled and nothing else happens. When on, it
	 * is rebuilt on a session change, or created for a valid id (0 or more), and then gets the
	 * active preset's gains.
	 */
	public void setupEqualizer(int sessionId) {
		
		if (!AppState.equalizerSupported) {
			return;
		}
		
		try {
			if (!state.eqEnabled && equalizer != null) {
				// disable equalizer
				equalizer.setEnabled(state.eqEnabled);
				return;
			}
			
			if (!state.eqEnabled) {
				return;
			}
			
			if (sessionId != lastAudioSessionId) {
				if (equalizer != null) {
					equalizer.setEnabled(false);
					equalizer.release();
					equalizer = null;
				}
			} else if (sessionId == lastAudioSessionId && equalizer != null) {
				equalizer.setEnabled(state.eqEnabled);
			}
			
			if (equalizer == null && sessionId >= 0) {
				equalizer = new EqualizerWrapper(Integer.MAX_VALUE, sessionId);
				equalizer.setEnabled(state.eqEnabled);
			}
			
			applyEqualizerPreset(state.activeEqualizerPreset);			
		} catch (Exception ex) {
			AppLog.errorException(TAG, "Exception while handling equalizer.", ex);
		}
	}

	public void applyEqualizerPreset(EqualizerPreset preset) {		
		if (preset != null && preset.gains != null) {
			setEqualizerValues(preset.gains);
		}
	}

	/**
	 * Array index i is the band number, so values[2] sets band 2.
	 */
	public void setEqualizerValues(short[] values) {
		try {
			for (short i = 0; i < values.length; i++) {
				if (equalizer != null) {
					equalizer.setBandLevel(i, values[i]);
				} 
			}
		} catch (Exception ex) {
			AppLog.errorException(TAG, "Exception while setEqValues", ex);
		}
	}

	public void setEqualizerBand(short band, short dB) {
		if (equalizer != null) {
			equalizer.setBandLevel(band, dB);
		}
	}
	
	/**
	 * Strength is clamped to 0 through 1000 and applied only when it changed. -50 becomes 0, and
	 * 1500 becomes 1000.
	 */
	public void setBassBoostStrength(int strength) {
		if (strength < 0) {
			strength = 0;
		}
		if (strength > 1000) {
			strength = 1000;
		}
		if (strength != state.virtualizerValue) {
			state.virtualizerValue = strength;
			applyEffects();
		}
	}
	
	/**
	 * Stores the flag and rebuilds the effects, which creates, enables or disables the reverb.
	 */
	public void setReverbEnabled(boolean enabled) {
		state.reverbActive = enabled;
		applyEffects();
	}	

	/**
	 * Move the playback position by the given offset.
	 */
	public void seekBy(int offset) {
		
		// Calls within 250 ms of the last seek are dropped.
		if (System.currentTimeMillis() - lastSeekTime < 250) {
			return;
		}
		
		// During rapid seeking the offsets add up in progressPosition instead of being read back
		// from the player. From 30000, +5000 gives 35000, and a +5300 step 300 ms later gives
		// 40300. The player is read again when progressPosition is 0 or the last seek is over 1 s
		// old.
		Integer pos = getCurrentPosition();
		if ((state.progressPosition == 0 || System.currentTimeMillis() - lastSeekTime > 1000) 
				&& pos != null) {
			state.progressPosition = pos;
		}			
		
		lastSeekTime = System.currentTimeMillis();
		
		state.progressPosition += offset;
		
		// A target past the end is not seeked, though progressPosition keeps the sum.
		if (state.progressPosition > getDuration()) {
			return;
		}
		
		if (state.progressPosition < 0) {
			state.progressPosition = 0;
		}

		seekTo(state.progressPosition, false, false);
		state.sendEvent(AppEvent.UPDATE_PROGRESS_BAR);			
	}

	/**
	 * Goes back by this order: a fresh undo point, then restarting a track past 4 s, then the
	 * shuffle history, then the file before the current one in the playing list, wrapping to the
	 * last.
	 */
	public void playPreviousTrack(boolean alwaysGoBack) {

		if (state.currentEntry == null || state.currentEntry.parentFile == null || state.currentEntry.file == null) {
			return;
		}
		
		// The leaving track's progress is saved before anything moves.
		savePlaybackState();		
		
		if (undoTime > 0 && state.undoStack.size() > 0 
				&& System.currentTimeMillis() - undoTime < 10000) {
			// undo button visible, undo the last skip first
			PlayHistoryEntry undoItem = state.undoStack.pop();
			if (state.undoStack.size() == 0) {
				state.undoButtonVisible = false;
				state.sendEvent(AppEvent.REMOVE_UNDO_BUTTON);
			}
			
			// When the undo point cannot be applied, the normal 'previous' rules run.
			if (undoItem != null && applyUndo(undoItem)) {
				return;
			}
		}
		
		Integer pos = getCurrentPosition();		
		
		// More than 4 s into the track, 'previous' restarts it. alwaysGoBack true skips this rule.
		if (pos != null && !alwaysGoBack && pos > 4000) {
			// restart the current track
			playTrack(state.currentEntry, 0, false, true, false);
			state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
			return;
		}						
		
		BrowseEntry currentEntry;
		
		// The list walked is favorites, a playlist, or the folder containing the track.
		if (state.favoritesMode) {
			currentEntry = state.favoritesEntry;
		} else if (state.playlistMode && state.playlistEntry != null) {
			currentEntry = state.playlistEntry;
		} else {
			currentEntry = state.findEntry(state.currentEntry.parentFile, false);
		}
		if (currentEntry == null) {
			return;
		}			
		
		int playingIndex = currentEntry.audioFiles.indexOf(state.currentEntry.file);
		int currentIndex;
		
		if (state.playHistory != null 
				&& state.playHistory.size() > 0 
				&& state.getShuffleMode() != 0) {
			// shuffle mode: play the previous track from the play history
			PlayHistoryEntry undoItem = null;
				
			try {
				undoItem = state.playHistory.pop();	    			
			} catch (Exception e) {}
						
			if (undoItem != null) {
				
				if (state.favoritesMode && !state.listEntry.forceRoot) {
					state.folderToShow = state.favoritesEntry;
					state.showFolderOverview = false;
					state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
				} else if (!state.favoritesMode 
						&& undoItem.listEntity.parentFile != null 
						&& !undoItem.listEntity.parentFile.equals(state.currentEntry.parentFile)) {
					BrowseEntry plRef = state.findEntry(undoItem.listEntity.parentFile, false);
					if (plRef != null) {
						state.folderToShow = plRef;
						state.showFolderOverview = false;
						state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
					}
				}
											
				playTrack(undoItem.listEntity, undoItem.filePosition, false, true, false);										
				state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);								
				return;
			}
			
			// An empty or failed history pop falls back to the track before the current one.
			currentIndex = playingIndex - 1;									
		} else {
			currentIndex = playingIndex - 1;
		}		
		
		// At index 0 of a 5-file list, -1 wraps to index 4.
		if (currentIndex < 0) {
			// wrap around to the last track
			currentIndex = currentEntry.audioFiles.size() - 1;
		}				
		
		if (currentIndex > currentEntry.audioFiles.size()) {
			playTrack(state.currentEntry, 0, false, true, false);
			return;
		}
		
		// With one file, 0 - 1 wraps back to 0, which equals the playing index, so the track
		// restarts.
		if (currentIndex == playingIndex) {
			// only one track in folder - start from beginning
			playTrack(state.currentEntry, 0, false, true, false);
			return;	
		}
		
		File nextFile = currentEntry.audioFiles.get(currentIndex);
		if (nextFile == null) {
			playTrack(state.currentEntry, 0, false, true, false);
			return;
		}
		
		BrowseEntry nextTrack = state.findEntry(nextFile, false);
		if (nextTrack == null) {
			playTrack(state.currentEntry, 0, false, true, false);
			return;
		}
		
		playTrack(nextTrack, 0, false, true, false);
				
		if (currentEntry != null 
				&& state.listEntry != null 
				&& state.listEntry.equals(currentEntry)) {
			state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
		}
	}

	/**
	 * forceContinue is true for a natural track end and false for a user skip. addToHistory
	 * controls whether the current track goes into the shuffle history.
	 */
	public void playNextTrack(boolean forceContinue, boolean addToHistory) {
		
		if (state.currentEntry == null || state.currentEntry.parentFile == null || state.currentEntry.file == null) {
			return;
		}
		
		BrowseEntry currentEntry;
		
		if (state.favoritesMode) {
			currentEntry = state.favoritesEntry;
		} else if (state.playlistMode) {			
			currentEntry = state.playlistEntry;
		} else {
			currentEntry = state.findEntry(state.currentEntry.parentFile, false);
		}
		if (currentEntry == null) {
			return;
		}
		
		int currentIndex = currentEntry.audioFiles.indexOf(state.currentEntry.file);

		// disableGaplessPlayback goes to playTrack as continuePlayback, so after a natural end in
		// end-of-track mode the next track is loaded paused.
		boolean disableGaplessPlayback = 
				state.isEndOfTrackMode() && forceContinue;
		
		// A natural end in repeat mode skips this block, and currentIndex stays on the same track,
		// which then plays again.
		if (!forceContinue || !state.repeatMode) {
			if (state.getShuffleMode() != 0) {
				// shuffle mode
				if (forceContinue) {
					deleteProgress(state.currentEntry);
				} else {
					savePlaybackState();
				}
				// addToHistory true records the current track in playHistory, which playPreviousTrack
				// pops in shuffle mode.
				if (state.currentEntry != null && addToHistory) {
					PlayHistoryEntry pushItem = new PlayHistoryEntry();
					pushItem.listEntity = state.currentEntry;
					state.playHistory.push(pushItem);
				}
				BrowseEntry nextTrack = state.getNextShuffleEntry();
				if (nextTrack == null) {
					return;
				}
				if (state.currentEntry == null || !state.currentEntry.parentFile.equals(nextTrack.parentFile)) {
					BrowseEntry folderEntry = state.getParentEntry(nextTrack);
					state.selectFolder(folderEntry);
					state.folderToShow = folderEntry;
					state.showFolderOverview = false;
					state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
				}
				playTrack(nextTrack, 0, disableGaplessPlayback, false, false);
				state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_FORCE);
				return;
			}
			
			// Moves one index on. The folder-end check below uses the current track, not the
			// index.
			currentIndex++;
			
			if (currentEntry.endsWithEntry(state.currentEntry)) {
				// end of the folder reached
				deleteProgress(state.currentEntry);
								
				// With pause_playback the next track is loaded paused.
				if (forceContinue && state.endOfFolderBehavior.equals("pause_playback")) {
					disableGaplessPlayback = true;
				}

				if (state.endOfFolderBehavior.equals("exit_player")) {
					state.sendEvent(AppEvent.EXIT_AT_END_OF_FOLDER);
					return;
				}	
				
				// Moves to the next folder only when it has audio files and its viewMode is not 2.
				// Otherwise the current list starts again from its first file.
				if (state.endOfFolderBehavior.equals("next_folder")) {
					BrowseEntry nextFolder = state.getNextFolderEntry();
					if (nextFolder != null 
							&& nextFolder.viewMode != 2
							&& nextFolder.audioFiles != null
							&& nextFolder.audioFiles.size() != 0) {
						state.listEntry = nextFolder;
					} else {
						// next folder does not contain tracks, restart the current list
						state.listEntry = currentEntry;
						if (state.listEntry.audioFiles.size() == 0) {
							return;
						}
						nextFolder = currentEntry;
					}
					state.favoritesMode = nextFolder.forceRoot;
					state.playlistMode = nextFolder.isPlaylist;
					state.listEntry.favorite = false;
					if (nextFolder.isPlaylist) {
						state.playlistEntry = nextFolder;
					}
					playTrack(state.findEntry(state.listEntry.audioFiles.get(0), false), 0, 
							disableGaplessPlayback, false, false);
					state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
					state.selectFolder(state.listEntry);					
					state.folderToShow = state.listEntry;
					state.showFolderOverview = false;
					state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_FORCE);
					return;
				}
				
				// loop: start with the first track
				currentIndex = 0;
			}
		}
		
		if (currentIndex >= 0 && currentIndex < currentEntry.audioFiles.size()) {
			BrowseEntry nextTrack = state.findEntry(currentEntry.audioFiles.get(currentIndex), false);
			if (nextTrack == null || nextTrack.file == null) {
				return;
			}
			
			// saveProgress is !forceContinue, so a user skip saves the old track's position and a
			// natural end does not.
			playTrack(nextTrack, 0, disableGaplessPlayback, !forceContinue, false);
			
			if (state.listEntry != null 
					&& nextTrack.file.getParentFile() != null 
					&& nextTrack.file.getParentFile().equals(state.listEntry.file)) {
				state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
			}
		}
	}

	/**
	 * Seeks by the configured amount of one of the four seek buttons, in its direction, after
	 * recording an undo point. Targets are clamped to 0, and targets at or past the end are
	 * ignored.
	 */
	private void handleSkipButton(int skipButton) {
		
		if (state.playbackState == 0 || (mediaPlayer == null && altPlayer == null)) {
			return;
		}
		
		createUndoItem();

		Integer position = getCurrentPosition();
		if (position == null) {
			return;
		}
		int maxPlayDuration = getDuration();
		
		boolean forward = true;
		int duration;
		boolean skipDurationInSeconds;
		
		switch (skipButton) {
		case 1:
			duration = state.seekButton1Value;
			forward = state.seekButton1Forward;
			skipDurationInSeconds = state.seekButton1Seconds;
			break;
		case 2:
			duration = state.seekButton2Value;
			forward = state.seekButton2Forward;
			skipDurationInSeconds = state.seekButton2Seconds;
			break;
		case 3:
			duration = state.seekButton3Value;
			forward = state.seekButton3Forward;
			skipDurationInSeconds = state.seekButton3Seconds;
			break;
		case 4:
			duration = state.seekButton4Value;
			forward = state.seekButton4Forward;
			skipDurationInSeconds = state.seekButton4Seconds;
			break;
		default:
			duration = 0;
			skipDurationInSeconds = true;
			break;
		}

		int skipMillis;
		if (skipDurationInSeconds) {
			skipMillis = duration * 1000;
		} else {
			// percentage of the track duration
			skipMillis = duration * maxPlayDuration / 100;
		}

		int target;
		if (forward) {
			target = position + skipMillis;
		} else {
			target = position - skipMillis;
		}

		// At 5000 ms, a 30 s backward skip gives -25000, which becomes 0.
		if (target < 0) {
			target = 0;
		}

		if (target < maxPlayDuration && target >= 0) {
			try {
				seekTo(target, false, false);
			} catch (Exception e) {}
		}
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	private boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	/*
	 * Audio focus.
	 */

	public void requestAudioFocus() {
		// Created lazily in case initMediaSession has not run yet.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {						
			requestAudioFocusApi26();
			return;
		}
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * setWillPauseWhenDucked(true) stops the system from ducking on its own. A can-duck loss
	 * reaches onAudioFocusChange, and the audioFocus setting decides between volume 0.2 and a
	 * pause.
	 */
	private void requestAudioFocusApi26() {
		AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();

		// Stored so abandonAudioFocusApi26 can give up this same request.
		focusRequest =
			new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(mPlaybackAttributes)
				.setAcceptsDelayedFocusGain(false)
				.setOnAudioFocusChangeListener(this)
				.setWillPauseWhenDucked(true)
				.build();

		audioManager.requestAudioFocus(focusRequest);
	}

	/**
	 * Gives up focus by the API matching the platform level. A null audioManager means focus was
	 * never requested.
	 */
	public void abandonAudioFocus() {
		if (audioManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {						
				abandonAudioFocusApi26();
				return;
			}
			audioManager.abandonAudioFocus(this);
		}
	}
	
	private void abandonAudioFocusApi26() {
		if (focusRequest != null) {
			audioManager.abandonAudioFocusRequest(focusRequest);
		}
	}

	/**
	 * The audioFocus setting 'ignore' disables all reactions. 'duck' lowers the volume to 0.2 for
	 * can-duck losses. Any other loss while playing pauses and marks the pause for resuming.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS: {
				boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
				pausedByFocus = false;
				if (state != null && state.playbackState == 2 && !state.audioFocus.equals("ignore")) {
					if (canDuck && state.audioFocus.equals("duck")) {
						setVolume(0.2f);
						break;
					}
					resumeOnFocus = true;
					pausePlayback();
					focusLostTime = System.currentTimeMillis();
					pausedByFocus = true;
					break;
				}
				// No pause happened, so pausedByFocus stays false and gaining focus will not
				// resume anything.
				return;
			}
			default:
				break;
			}
		} else {
			if (state.audioFocus.equals("ignore")) {
				return;
			}
			// Gaining focus always restores full volume, undoing a duck.
			setVolume(1.0f);

			if (pausedByFocus && resumeOnFocus && state.playbackState == 1) {
				// resume playback paused due to the focus loss
				resumeOnFocus = false;
				pausedByFocus = false;
				startPlayback();
			}
		}
	}

	/*
	 * Media session.
	 */

	private void updateMediaSession(Integer mediaPlayerState,
			Integer playbackPositionMillis, boolean updateMetadata, Bitmap preloadedAlbumArtBitmap) {
		
		// Publishes the playback state and, when updateMetadata is set, title, album, artist,
		// duration and cover to the MediaSession. It does nothing unless the lockscreen-widget
		// setting is on and a track is current.
		if (state == null || !state.useSystemLockscreenWidget || state.currentEntry == null) {
			return;
		}
		
		boolean activeState = true;
		
		// A null state is derived from playbackState: 0 is stopped and makes the session inactive,
		// 1 paused, 2 playing.
		if (mediaPlayerState == null) {
			mediaPlayerState = PlaybackStateCompat.STATE_NONE;
			if (state != null) {
				switch (state.playbackState) {
				case 0:
					mediaPlayerState = PlaybackStateCompat.STATE_STOPPED;
					activeState = false;
					break;
				case 1:
					mediaPlayerState = PlaybackStateCompat.STATE_PAUSED;
					break;
				case 2:
					mediaPlayerState = PlaybackStateCompat.STATE_PLAYING;
					break;
				default:
					break;
				}
			}
		}
			
		try {
			if (mediaSession != null) {
				if (playbackPositionMillis == null) {
					playbackPositionMillis = getCurrentPosition();
				}
				// An unknown position is reported as 0, at playback speed 1.0.
				Integer currentPosition = playbackPositionMillis == null ? Integer.valueOf(0) : playbackPositionMillis;
				
				mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
						.setState(mediaPlayerState.intValue(), currentPosition.intValue(), 1.0f)
						.setActions(
								PlaybackStateCompat.ACTION_STOP
								| PlaybackStateCompat.ACTION_PAUSE
								| PlaybackStateCompat.ACTION_PLAY
								| PlaybackStateCompat.ACTION_REWIND
								| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
								| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
								| PlaybackStateCompat.ACTION_FAST_FORWARD
								| PlaybackStateCompat.ACTION_SEEK_TO
								| PlaybackStateCompat.ACTION_PLAY_PAUSE
						)
						.build());
			}
			
			// With updateMetadata false only the playback state is pushed. Metadata and artwork are
			// left unchanged, which is what the once-per-second progress thread relies on.
			if (!updateMetadata || state.currentEntry == null) {
				if (mediaSession != null) {
					mediaSession.setActive(activeState);
				}
				return;
			}
				
			if (state.getEntryForNavigation(state.currentEntry, false) == null) {
				return;
			}
			
			// Without a usable preloaded bitmap the cover loads on a thread. loadMediaSessionCover
			// posts UPDATE_MEDIA_SESSION_COVER, and the handler calls back here with the bitmap,
			// which skips this load.
			if (state.forwardCoverImages 
					&& (preloadedAlbumArtBitmap == null || preloadedAlbumArtBitmap.isRecycled())) {
				// load the album art in background
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {									
							loadMediaSessionCover();
						} catch (Exception e) {}								
					}
					
				}, "updateMediaSessionCoverAsyncThread").start();
			}
			
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
			
			// Title falls back to the file name, album to the folder name, and a missing artist
			// becomes an empty string.
			if (state.currentEntry.title != null && state.currentEntry.title.length() > 0) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, 
					state.currentEntry.title);
			} else {
				builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, 
					state.currentEntry.file.getName());
			}
			
			if (state.currentEntry.album != null && state.currentEntry.album.length() > 0) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, 
					state.currentEntry.album);
			} else {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, 
					state.currentEntry.parentFile.getName());
			}
			
			if (state.currentEntry.artist != null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, 
					state.currentEntry.artist);
			} else {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, 
					"");
			}
			
			builder.putLong(
				MediaMetadataCompat.METADATA_KEY_DURATION, 
				state.currentEntry.durationMs
			);
			
			if (preloadedAlbumArtBitmap != null && !preloadedAlbumArtBitmap.isRecycled()) {
				builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, 
						preloadedAlbumArtBitmap);
			}
			
			if (mediaSession != null) {
				mediaSession.setMetadata(builder.build());
			}
		} catch (Exception e) {
		}
		
		if (mediaSession != null) {
			mediaSession.setActive(activeState);
		}
	}
	
	/**
	 * Reached from the handler with the bitmap loadMediaSessionCover posted. A recycled bitmap is
	 * ignored.
	 */
	private void updateMediaSessionCover(Object obj) {
		if (obj != null && state != null && obj instanceof Bitmap) {
			Bitmap albumArtBitmap = (Bitmap) obj;
			if (albumArtBitmap.isRecycled()) {
				return;
			}			
			updateMediaSession(null, getCurrentPosition(), true, albumArtBitmap);
		}
	}
	
	/**
	 * Picks the folder image first when preferFolderImageCarMode is set and art exists, otherwise
	 * the embedded art and then the folder image. It records the chosen URI, or an empty one, and
	 * posts the bitmap to the handler.
	 */
	private void loadMediaSessionCover() {
		
		if (state == null) {
			return;
		}
		
		BrowseEntry currentTrack = state.currentEntry;
		if (currentTrack == null) {
			return;
		}			
		
		BrowseEntry albumArt = state.getEntryForNavigation(currentTrack, false);			
		if (albumArt == null) {
			return;
		}
		
		Bitmap bm = null;
		String uri = null;
		
		boolean useMediaMetadataRetriever = true;
		if (state.preferFolderImageCarMode && albumArt.hasArt()) {
			useMediaMetadataRetriever = false;
			uri = albumArt.getDataSource(state.preferFolderImageCarMode);
			bm = ImageLoader.getInstance().loadImageSync(uri);
		}
		
		if (bm == null) {
			try {
				ImageLoader imageLoader = ImageLoaderProvider.getImageLoader(this);
				uri = "MediaMetadataRetriever://" + state.currentEntry.file.getAbsolutePath();
				bm = imageLoader.loadImageSync(uri);
				// When the folder image was already tried first, it is not loaded a second time.
				if (bm == null && albumArt != null && useMediaMetadataRetriever) {
					// fall back to the folder artwork
					uri = albumArt.getDataSource(state.preferFolderImageCarMode);
					bm = imageLoader.loadImageSync(uri);
				}
			} catch (Exception e) {}
		}
		
		if (bm != null) {
			state.saveCoverUri(uri);
		} else {
			state.saveCoverUri("");
		}
						
		if (bm != null) {
			try {
				// Only the newest cover is delivered. An older queued one is removed.
				handler.removeMessages(AppEvent.UPDATE_MEDIA_SESSION_COVER.ordinal());	
				Message msg = Message.obtain();
				msg.what = AppEvent.UPDATE_MEDIA_SESSION_COVER.ordinal();
				msg.obj = bm;
				handler.sendMessage(msg);
			} catch (Exception e) {}				
		}			
	}

	/**
	 * Notify other apps about the play state when enabled.
	 */
	public void notifyPlayStateChanged(int playState, boolean forceUpdate) {
		// Broadcasts go out only for a current entry with viewMode 2 and only when
		// emulateAndroidPlayerBroadcasts is on.
		if (lastPlayState != playState
				&& state.currentEntry != null 
				&& state.currentEntry.viewMode == 2) {
			try {
				if (state.emulateAndroidPlayerBroadcasts) {					
					sendMusicBroadcasts(forceUpdate);					
				}				
			} catch (Exception e) {}
		}
	}

	/**
	 * Send intents to inform the system that a new song
	 * has started or that playback status has changed.
	 */
	private void sendMusicBroadcasts(boolean complete) {
		// Sends metachanged, then playbackcomplete when stopped or playstatechanged otherwise.
		// Both carry the same extras.
		Intent i = new Intent("com.android.music.metachanged");
		fillMusicIntent(i);
		sendBroadcast(i);
		
		Intent stateIntent;
		if (state.playbackState == 0) {
			stateIntent = new Intent("com.android.music.playbackcomplete");
		} else {
			stateIntent = new Intent("com.android.music.playstatechanged");
		}
		fillMusicIntent(stateIntent);
		sendBroadcast(stateIntent);
	}

	/**
	 * Fills the extras other apps read from these broadcasts. The track number is sent as both
	 * song and id, and position and list position are fixed values.
	 */
	private void fillMusicIntent(Intent i) {
		i.putExtra("playing", state.playbackState == 2);
		i.putExtra("playstate", state.playbackState == 2);
		if (state.currentEntry.title != null && state.currentEntry.title.length() > 0) {
			i.putExtra("track", state.currentEntry.title);
		} else {
			i.putExtra("track", state.currentEntry.file.getName());
		}
		if (state.currentEntry.album != null && state.currentEntry.album.length() > 0) {			
			i.putExtra("album", state.currentEntry.album);
		} else {
			i.putExtra("album", state.currentEntry.parentFile.getName());
		}
		if (state.currentEntry.artist != null) {
			i.putExtra("artist", state.currentEntry.artist);
		} else {
			i.putExtra("artist", "");
		}
		i.putExtra("songid", state.currentEntry.trackNumber);
		i.putExtra("id", state.currentEntry.trackNumber);
		i.putExtra("duration", state.currentEntry.durationMs);
		i.putExtra("local", true);
		i.putExtra("streaming", false);
		i.putExtra("position", -1);
		i.putExtra("listpos", 1);
	}	

	/**
	 * Store the current play position to enable the undo option. 
	 */
	public void createUndoItem() {

		// Pushes the current track and position onto the undo stack, shows the undo button and
		// starts the expiry timer. Nothing is pushed when stopped or at position 0 or unknown,
		// since there is nothing to go back to.
		if (state.playbackState == 0 || state.currentEntry == null) {
			return;
		}
		
		PlayHistoryEntry pushItem = new PlayHistoryEntry();			
		Integer currentPosition = getCurrentPosition();
		if (currentPosition == null) {
			return;
		}
		pushItem.filePosition = currentPosition;			
		if (pushItem.filePosition == 0) {
			return;
		}
		pushItem.listEntity = state.currentEntry;
		pushItem.timestamp = System.currentTimeMillis();
		
		pushItem.favoritesPlaying = state.favoritesMode;
		pushItem.playlistPlaying = state.playlistMode;
		pushItem.playingPlaylist = state.playlistEntry;			
		
		undoTime = pushItem.timestamp;
		state.undoStack.push(pushItem);
		
		state.undoButtonVisible = true;				
		state.sendEvent(AppEvent.SET_UNDO_BUTTON);
		
		sendWidgetUpdate(Integer.valueOf(1));
		
		// A new timer starts only when none is running. A running one sees the newer undoTime and
		// keeps polling.
		if (undoTask == null || undoTask.finished) {
			undoTask = new UndoTimerTask();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				undoTask.execute((Void[]) null);
			} else {
				// On Honeycomb and later, execute() uses a serial executor. The thread pool keeps
				// this timer from waiting behind other tasks.
				AsyncTaskCompat.executeOnThreadPool(undoTask);
			}
		}							
	}
	
	/**
	 * @return True if the undo has been applied or false
	 * if it has expired.
	 */
	private boolean applyUndo(PlayHistoryEntry undoItem) {
		// Items older than 10 s clear the whole stack. An item for the current track only seeks
		// back and starts. An item for another track replays it at the saved position and shows
		// the list it was played from.
		if (System.currentTimeMillis() - undoItem.timestamp > 10000) {
			// clear old undo items
			state.undoStack.clear();
			return false;
		}
		
		if (undoItem.listEntity.equals(state.currentEntry)) {
			if (seekTo(undoItem.filePosition, false, false)) {
				state.sendEventWithArg(AppEvent.UPDATE_SEEK_BAR, undoItem.filePosition);					
				startPlayer(false, false);
				return true;
			}
			return false;
		}
		
		playTrack(undoItem.listEntity, undoItem.filePosition, false, true, false);
		
		BrowseEntry currentEntry;
		if (undoItem.favoritesPlaying) {
			currentEntry = state.favoritesEntry;
		} else if (undoItem.playlistPlaying && undoItem.playingPlaylist != null) {
			currentEntry = undoItem.playingPlaylist;
		} else {
			currentEntry = state.getParentEntry(undoItem.listEntity);
		}
		
		// Compared by reference, so the list is shown again unless the very same entry object is
		// listed.
		if (state.listEntry == currentEntry) {
			state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
		} else {
			state.folderToShow = currentEntry;
			state.showFolderOverview = false;
			state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
			state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
		}
		
		return true;
	}	
	
	/**
	 * Start playback for the given entry and store it as currently
	 * playing.
	 */
	public void playTrack(BrowseEntry playEntry, int playOffset, 
			boolean continuePlayback, 
			boolean saveProgress,
			boolean keepCurrentPlayer) {

		// Makes playEntry the current track and records it as the resume point of its list. It
		// prepares and starts it, or with keepCurrentPlayer adopts the running gapless player,
		// then refreshes the UI, loads metadata and may chain the next track.
		if (playEntry == null || state == null) {
			return;
		}
		
		// Cleared so onCompletion will not adopt an old next player before prepareNextMediaPlayer
		// succeeds for this track.
		state.nextTrackPrepared = false;

		if (state != null) {
			state.cancelEvent(AppEvent.MEDIA_PLAYER_EXCEPTION_THROWN);
			state.onPreferenceChanged("app", "playTrack");
		}
		
		// The old track's progress must be saved before currentEntry changes.
		if (saveProgress) {
			savePlaybackState();
		}
		
		int playerState = PlaybackStateCompat.STATE_PLAYING;
		notifyPlayStateChanged(3, false);
		
		state.updateCurrentAudioRoot(playEntry);
		
		// The list entry is the playlist, favorites, or the track's folder.
		BrowseEntry currentEntry;
		if (state.playlistMode) {
			currentEntry = state.playlistEntry;
		} else if (state.favoritesMode) {
			currentEntry = state.favoritesEntry;
		} else {
			currentEntry = null;
		}					
		
		if (currentEntry == null) {
			currentEntry = state.getParentFolderEntry(playEntry.file);
		}
		if (currentEntry == null) {
			return;
		}
		
		state.lastPlayedEntry = currentEntry;
		currentEntry.resumeFile = playEntry.file;
		currentEntry.favorite = true;
		currentEntry.resumePosition = playOffset;
			
		// Set before preparePlayback, because error handling there reads state.currentEntry.
		state.setCurrentEntry(playEntry);
										
		// notify about a changed root folder
		if (rootFolder == null 
				|| (rootFolder != null
					&& state.rootFolder != null
					&& !rootFolder.equals(state.rootFolder))) {
			rootFolder = state.rootFolder;
			state.sendEvent(AppEvent.ROOT_FOLDER_CHANGED);
		} else {
			rootFolder = state.rootFolder;
		}
					
		// keepCurrentPlayer keeps the current (gapless) player without preparing. With
		// continuePlayback it is paused and the session reports PAUSED instead of PLAYING.
		if (!keepCurrentPlayer) {
			preparePlayback(playEntry, playOffset, continuePlayback, keepCurrentPlayer, 0);
		} else {
			// keep the current (gapless) player
			if (continuePlayback) {
				pausePlayer();
				playerState = PlaybackStateCompat.STATE_PAUSED;
			}
			
			updatePlayState();
			updateMediaSession(Integer.valueOf(playerState), 
					Integer.valueOf(playOffset), true, null);
			notifyPlayStateChanged(0, true);
		}
		
		state.saveLastPlayedFolder(playEntry.file.getParentFile(), this);
		state.sendEvent(AppEvent.REFRESH_VISIBLE_LIST_ITEMS);
		state.sendEvent(AppEvent.UPDATE_BUTTON_PANELS);
		state.sendEvent(AppEvent.UPDATE_SHUFFLE_STATE);
		state.sendEvent(AppEvent.UPDATE_FAVORITES_BUTTONS);
		state.sendEvent(AppEvent.UPDATE_NOTIFICATION);
		if (keepCurrentPlayer) {
			state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
		}
		
		if (state.favoritesMode && state.favoritesEntry != null) {
			state.favoritesEntry.resumeFile = playEntry.file;
		} else if (state.playlistMode && state.playlistEntry != null) {
			state.playlistEntry.resumeFile = playEntry.file;
		}
		
		// Tracks without tag info start a low-priority scan of their folder.
		if (!playEntry.hasTrackInfo) {
			BrowseEntry folderEntry = state.getParentFolderEntry(playEntry.file);
			if (folderEntry != null) {
				Thread thread = new FolderScanThread(folderEntry, state);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}
		
		loadMetadata(playEntry);
		
		// The next track is chained only for the MediaPlayer path with repeat and shuffle off.
		// prepare blocks, so this runs on its own thread.
		if (altPlayer == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && state.gaplessPlayback 
				&& !state.repeatMode && state.getShuffleMode() == 0) {
			// prepare the next track for gapless playback
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						prepareNextMediaPlayer();
					} catch (Exception e) {}
				}
			}).start();
		}
	}
	
	private void updatePlayState() {
		state.sendEvent(AppEvent.UPDATE_PLAY_STATE);			
		updateWidgets();
	}

	/**
	 * Deletes the saved progress of playEntry's list and clears its resume fields. It returns the
	 * file it failed to delete, otherwise null. The favorites list only wipes its preferences.
	 */
	public File deleteProgress(BrowseEntry playEntry) {
		
		if (playEntry != null && state != null) {
			
			if (state.listEntry != null && state.listEntry.forceRoot) {
				clearFavoritesPlaybackState();
				state.listEntry.favorite = false;
				state.sendEvent(AppEvent.REFRESH_ALL_LIST_ITEMS);
				return null;
			}
			
			if (state.getMediaFolder() != null) {
				File propertyFile = playEntry.getPropertiesFile(state.getMediaFolder());
				if (propertyFile.exists()) {
					propertyFile.delete();
				}
			}						
			
			// A viewMode 2 entry with a parent uses the parent folder's hidden file. /m/A/x.mp3
			// maps to /m/A/.music_folder_player.properties, and any other entry uses its own path
			// as the folder.
			String absolutePath = playEntry.file.getAbsolutePath();
			String folderPath = playEntry.viewMode == 2 && playEntry.parentFile != null 
					? playEntry.parentFile.getAbsolutePath() : absolutePath;
			
			File propertyFile = new File(folderPath, ".music_folder_player.properties");

			if (propertyFile.exists() && !propertyFile.delete()) {
				AppLog.warn(TAG, "Could not delete progress file: " + propertyFile.getAbsolutePath());
				return propertyFile;
			} 
			
			// For a viewMode 2 entry the resume fields cleared below are those of its parent
			// entry.
			if (playEntry.viewMode == 2 && playEntry.parentFile != null) {
				playEntry = state.getParentEntry(playEntry);
			} else if (playEntry.forceRoot) {
				new File(state.playlistsFolder.getParentFile(), 
						AppState.favoritesPlaylistName + ".properties").delete();								
			} else if (playEntry.viewMode == 3 && state.playlistsFolder != null) {
				new File(state.playlistsFolder, 
						playEntry.file.getName() + ".properties").delete();								
			}
			
			if (playEntry != null) {												
				playEntry.resumeFile = null;
				playEntry.favorite = false;
				playEntry.resumePosition = 0;			
			}
			
			state.sendEvent(AppEvent.REFRESH_ALL_LIST_ITEMS);
			return null;
		}
		return null;
	}
	
	/**
	 * Restore the last played track and execute the pending action.
	 */
	private void applyLastPlayed() {
		
		// Restores the track recorded in the last_played_song_info preferences as the current one,
		// picking favorites, a playlist or its folder, plus a resume position. Then it runs
		// pendingAction on it.
		started = true;
		keepAlive = true;
		
		if (pendingAction != null && state != null) {
			
			SharedPreferences preferences = getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
			if (preferences == null) {
				pendingAction = null;
				return;
			}
			
			boolean usingFavorites = preferences.getBoolean("last_played_track_is_from_favorites", false);
			boolean playingAlternative = preferences.getBoolean("last_played_track_is_from_playlist", false);				
			String playlistFileName = preferences.getString("last_played_playlist", null);
			String filename = preferences.getString("last_played_track_file", null);

			if (filename == null) {
				// no previous song played
				pendingAction = null;
				return;
			}
			
			File trackFile = new File(filename);
			BrowseEntry be = null;
			// When the folder of a still existing track is not known yet, it is loaded and the
			// lookup repeated.
			if (trackFile.exists()) {
				be = state.findEntry(trackFile, false);
				if (be == null) {
					// folder not known yet, add it and try again
					state.getFolderEntry(trackFile.getParentFile());
					be = state.findEntry(trackFile, false);
				}
			}
			
			// Favorites are restored only when the track is still a favorite.
			if (be != null && usingFavorites) {
				if (state.isFavoriteEntry(be)) {
					state.lastPlayedEntry = state.favoritesEntry;
					state.favoritesMode = true;
					state.playlistMode = false;
				}
			} else if (playingAlternative && playlistFileName != null 
					&& state.playlistsEntry != null && state.playlistsEntry.playlists != null) {
				BrowseEntry track = state.findEntry(new File(filename), false);
				BrowseEntry playlist = state.findEntry(new File(playlistFileName), false);
				
				if (playlist != null && state.containsEntryFile(track, playlist)) {
					state.lastPlayedEntry = playlist;
					state.playlistMode = true;
					state.favoritesMode = false;
					state.playlistEntry = playlist;
					be = track;
				}
			} else if (state.lastPlayedEntry != null && state.lastPlayedEntry.resumeFile != null 
					&& state.lastPlayedEntry.resumeFile.isFile()) {
				be = state.findEntry(state.lastPlayedEntry.resumeFile, false);
			}
			
			if (be == null && trackFile.exists()) {
				be = state.findEntry(trackFile, false);
			}
			
			if (be == null) {
				return;
			}
			
			if (state.lastPlayedEntry == null) {
				state.lastPlayedEntry = state.getOrLoadFolderEntry(be.file.getParentFile(), false);
			}
			state.lastPlayedFolderPath = state.lastPlayedEntry.file.getAbsolutePath();					
			state.setCurrentEntry(be);
			state.listEntry = state.lastPlayedEntry;						
			state.sendEvent(AppEvent.NOTIFY_DATASET_CHANGED);
			
			int position;
			
			// With do_not_save, the position comes from preferences instead of a progress file.
			if (state.folderProgress.equals("do_not_save")
					&& state.lastPlayedEntry.resumeFile == null && be.file != null) {
				// use the position stored in the preferences
				state.lastPlayedEntry.resumeFile = be.file;
				if (preferences.contains("last_played_track_position")) {
					position = preferences.getInt("last_played_track_position", -1);
					state.lastPlayedEntry.resumePosition = position;
				} else {
					position = 0;
				}
				if (position == -1) {
					position = state.lastPlayedEntry.resumePosition;
				}
			} else if (state.lastPlayedEntry.resumeFile != null 
					&& state.lastPlayedEntry.resumeFile.equals(be.file)) {
				position = state.lastPlayedEntry.resumePosition;				
			} else {
				position = 0;
			}
			
			if (pendingAction.equals(actionToggle)
				|| pendingAction.equals(actionNext)
				|| pendingAction.equals(actionPrev)
				|| pendingAction.equals(actionSkip1)
				|| pendingAction.equals(actionSkip2)
				|| pendingAction.equals(actionSkip3)
				|| pendingAction.equals(actionSkip4)) {
				
				// Next and previous first load the restored track paused (continuePlayback true),
				// then skip from it. The seek buttons load it playing and then seek.
				if (pendingAction.equals(actionToggle)) {
					playTrack(be, position, false, false, false);
					state.startedByAction = true;
				} else if (pendingAction.equals(actionNext)) {
					playTrack(be, position, true, false, false);		
					playNextTrack(false, true);
				} else if (pendingAction.equals(actionPrev)) {
					playTrack(be, position, true, false, false);					
					playPreviousTrack(true);
				} else if (pendingAction.equals(actionSkip1)) {
					playTrack(be, position, false, false, false);
					handleSkipButton(1);
				} else if (pendingAction.equals(actionSkip2)) {
					playTrack(be, position, false, false, false);
					handleSkipButton(2);
				} else if (pendingAction.equals(actionSkip3)) {
					playTrack(be, position, false, false, false);
					handleSkipButton(3);
				} else if (pendingAction.equals(actionSkip4)) {
					playTrack(be, position, false, false, false);
					handleSkipButton(4);
				}
				
				state.sendEvent(AppEvent.SHOW_FOLDER_CONTENT);
				state.sendEvent(AppEvent.SCROLL_TO_PLAYING_INDEX_NO_FORCE);
				state.sendEvent(AppEvent.NOTIFY_DATASET_CHANGED);
			}
						
			// Without a UI bound, the restored folder's details are scanned at low priority.
			if (!bound && !state.lastPlayedEntry.detailsLoaded) {
				Thread thread = new FolderScanThread(state.lastPlayedEntry, state);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		} else {
			// no last played track
			updateWidgets();
		}
		pendingAction = null;				
	}
	
	/**
	 * Schedule a check that terminates the service when it is not used.
	 */
	private void scheduleServiceTermination() {
		// Idle stop comes after 3 minutes in appMode 1 and 15 minutes otherwise. The earlier
		// pending check is cancelled so only the newest counts.
		if (bound) {
			return;
		}
		
		int timeoutMs = state.appMode == 1 ? 180000 : 900000;
		state.cancelPendingEvent(AppEvent.CHECK_SERVICE_TERMINATION);
		state.sendEventDelayed(AppEvent.CHECK_SERVICE_TERMINATION, timeoutMs);
	}			
	
	/**
	 * RTC alarms do not wake the device. FLAG_UPDATE_CURRENT with the fixed request code means a
	 * new schedule replaces the pending one. MediaEventReceiver answers the broadcast with
	 * releasePlayerForIdle.
	 */
	private void scheduleMediaPlayerRelease() {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
				RQS_RELEASE_MEDIA_PLAYER,
				new Intent(actionAlarm),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.set(AlarmManager.RTC, 
				System.currentTimeMillis() + 120000, 
				pendingIntent);				
		}
	}
	
	/**
	 * Builds an equal PendingIntent so the cancel matches the alarm that
	 * scheduleMediaPlayerRelease set.
	 */
	public synchronized void cancelMediaPlayerRelease() {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
				RQS_RELEASE_MEDIA_PLAYER,
				new Intent(actionAlarm),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.cancel(pendingIntent);
		}
	}

	/**
	 * Stops the service when no UI is bound, nothing plays and the last player activity is older
	 * than the timeout. Handler timing is not exact, so 500 ms less counts: 179600 ms idle in
	 * appMode 1 already stops.
	 */
	private void checkServiceTermination() {
		if (bound || state.playbackState == 2) {
			return;
		}
		int timeoutMs = state.appMode == 1 ? 180000 : 900000;
		long diff = System.currentTimeMillis() - lastActivityTime;
		
		// handler delays may be inexact, allow a small error
		if (diff > (timeoutMs - 500)) {
			stopSelf();
		} 
	} 

	public void setInBackground(boolean inBackground) {
		if (inBackground) {
			markUnbound();
		} else {
			markBound();
		}
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Update the sleep timer from the current state of the media player.
	 */
	public void updateSleepTimer() {
		// Computes the time left, fades the volume during the last 15 s and stops playback when a
		// timed sleep ends without a UI. Mode 2 counts from sleepTimerStartTime. Mode 1 uses the
		// rest of the current track.
		state.sleepTimeLeft = 0;
		
		if (state.sleepTimerMode == 0) {
			// no sleep timer set
			state.sendEvent(AppEvent.UPDATE_SLEEP_TIMER);
			return;
		}
		
		if (state.sleepTimerMode == 2) {
			// 600 s of timer after 590000 ms gives 600000 - 590000 + 500 = 10500 ms.
			state.sleepTimeLeft = (int) (state.sleepTimerSeconds * 1000 - (
				System.currentTimeMillis() - state.sleepTimerStartTime) + 500L);
		} else if (state.sleepTimerMode == 1 && state.playbackState != 0) {
			// sleep timer ends with the current track
			Integer pos = getCurrentPosition();
			if (pos != null) {
				int dur = getDuration();
				state.sleepTimeLeft = dur - pos;
			}
		}
		
		if (state.sleepTimeLeft < 15000) {
			// fade out
			float volume = state.sleepTimeLeft / 15000f * (state.sleepTimeLeft / 15000f);
			AppLog.info(TAG, "Setting volume: " + volume);						
			setVolume(volume);

			if (state.gaplessPlayback && state.nextTrackPrepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The chained next player is removed so the timer does not roll over into the next
				// track.
				clearNextMediaPlayer();
			}
		}
		
		AppLog.debug(TAG, String.format("timeLeft: %d, sleepTimerMode: %d", 
			Integer.valueOf(state.sleepTimeLeft), Integer.valueOf(state.sleepTimerMode)));
		
		// Under 1 s counts as finished.
		if (state.sleepTimeLeft < 1000) {
			state.sleepTimeLeft = 0;
		}

		state.sendEvent(AppEvent.UPDATE_SLEEP_TIMER);
		
		if (state.sleepTimeLeft == 0 && state.sleepTimerMode == 2) {
			state.sendEvent(AppEvent.SLEEP_TIMER_FINISHED);
			if (!bound) {
				stopPlayback();						
				updateWidgets();									
			}
		}
	}

	/*
	 * State information for widgets and notifications.
	 */

	/**
	 * Currently playing display name.
	 */
	public String getDisplayName() {
		// With no tags at all, the file name is shown. Otherwise the display title, falling back
		// to the file name.
		if (state.currentEntry == null || state.currentEntry.file == null) {
			return "";
		}
		
		if (isEmpty(state.currentEntry.title) && isEmpty(state.currentEntry.album) && isEmpty(state.currentEntry.artist)) {
			return state.currentEntry.file.getName();
		} else if (state.currentEntry.displayTitle != null && state.currentEntry.displayTitle.length() > 0) {
			return state.currentEntry.displayTitle;
		} else {
			return state.currentEntry.file.getName();
		}
	}

	/**
	 * Currently playing artist.
	 */
	public String getArtist() {
		// A missing artist tag falls back to the folder artist of the parent entry, then to an
		// empty string.
		if (state.currentEntry == null || state.currentEntry.file == null) {
			return "";
		}
		
		if (!isEmpty(state.currentEntry.artist)) {
			return state.currentEntry.artist;
		} else {
			BrowseEntry entry = state.getParentEntry(state.currentEntry);
			if (entry != null && entry.folderArtist != null) {
				return entry.folderArtist;
			} else {
				return "";
			}
		}
	}

	/**
	 * Currently playing title.
	 */
	public String getTitle() {
		if (state.currentEntry == null || state.currentEntry.file == null) {
			return "";
		}
		
		if (!isEmpty(state.currentEntry.title)) {
			return state.currentEntry.title;
		} else {
			return state.currentEntry.file.getName();
		}
	}

	/**
	 * Currently playing album.
	 */
	public String getAlbum() {
		if (state.currentEntry == null || state.currentEntry.file == null) {
			return "";
		}
		
		if (!isEmpty(state.currentEntry.album)) {
			return state.currentEntry.album;
		} else {
			return "";
		}
	}

	/**
	 * Currently playing track details.
	 */
	public List<String> getTrackDetails() {
		// With no tags the list is the file name and folder path. Otherwise it is the title,
		// prefixed with the duration when known, then album and artist when present, as in '(3:25)
		// - Song', 'Album', 'Artist'.
		List<String> list = new ArrayList<String>();

		if (state.currentEntry == null || state.currentEntry.file == null) {
			return list;
		}

		if (isEmpty(state.currentEntry.title) && isEmpty(state.currentEntry.album) && isEmpty(state.currentEntry.artist)) {
			list.add(state.currentEntry.file.getName());
			if (state.currentEntry.parentFile != null) {
				list.add(state.currentEntry.parentFile.getAbsolutePath());
			}
			return list;
		} else if (!isEmpty(state.currentEntry.title)) {			
			if (state.currentEntry.durationMs > 0) {
				list.add(String.format("(%s) - %s", 
						AppState.formatDuration(state.currentEntry.durationMs), state.currentEntry.title));
			} else {
				list.add(state.currentEntry.title);
			}
		} 
				
		if (!isEmpty(state.currentEntry.album)) {
			list.add(state.currentEntry.album);
		} 
		if (!isEmpty(state.currentEntry.artist)) {
			list.add(state.currentEntry.artist);
		}
		
		return list;
	}

	/**
	 * Close the player application.
	 */
	private void closeApplication() {		
		// With a UI bound, the UI is asked to close. Otherwise the service saves progress first,
		// because stopPlayback drops the players. It sets shuttingDown before stopping so
		// completions and starts are ignored, and ends the process 1 s after stopSelf.
		if (bound) {
			state.sendEvent(AppEvent.CLOSE_APPLICATION);
		} else {
			savePlaybackState();
			setShuttingDown(true);
			stopPlayback();
			updateWidgets();
			removeNotification();
			releaseWakeLock(true);
			terminate();
			keepAlive = false;
			cancelMediaPlayerRelease();
			stopSelf();
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
						System.exit(0);
					} catch (Throwable e) {}
				}
			}.start();
		}		
	}
	
	/**
	 * A folder that is null, missing or not a directory is ignored. Otherwise it loads on a
	 * low-priority thread that reports through handler.
	 */
	public void loadFolder(BrowseEntry entry) {
		if (entry == null 
				|| entry.file == null 
				|| !entry.file.exists()
				|| !entry.file.isDirectory()) {
			return;
		}
		
		Thread thread = new FolderLoaderThread(state, handler, entry.file);
		thread.setPriority(Thread.MIN_PRIORITY);		
		thread.start();
	}

	public void setPlaybackPitch(float value) {
		try {
			if (altPlayer != null) {
				altPlayer.setPlaybackPitch(value);
			}
		} catch (Exception e) {}
	}
	
	public void setPlaybackSpeed(float value) {
		try {
			if (altPlayer != null) {
				altPlayer.setPlaybackSpeed(value);
			}
		} catch (Exception e) {}
	}	
	
	/**
	 * Passes no exception, since handlePlaybackError only needs the entry.
	 */
	public void showPlaybackError() {
		handlePlaybackError(null, state.currentEntry);
	}
	
	/**
	 * Applies the given channel volumes as they are, with no balance, to mediaPlayer or else
	 * altPlayer.
	 */
	public static void setPlayerVolume(float left, float right) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(left, right);
			} else if (altPlayer != null) {
				altPlayer.setVolume(left, right);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Restart the current track at the current position.
	 */
	public void restartPlayback(boolean reinitialize) {
		// Replays the current track from its position through playTrack, where createPlayer picks
		// the player type again. The retrace setting applies on the way, so the position moves
		// back by retraceTimeValue.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		if (state.playbackState != 0 && state.currentEntry != null) {
			Integer pos = getCurrentPosition();
			Integer position = pos == null ? Integer.valueOf(0) : pos;
			stopPlayback();
			resetPlayers();
			playTrack(state.currentEntry, position.intValue(), false, false, false);
		}
	}
	
	public void setPitchCorrection(boolean enabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		// With pitch correction on, pitch is held at 1.0. Off, the stored pitch applies. The track
		// is then reloaded at the same position.
		if (state.playbackState != 0 && state.currentEntry != null && altPlayer != null) {
			altPlayer.setPitchCorrection(enabled);
			if (enabled) {
				altPlayer.setPlaybackPitch(1.0f);
			} else {
				altPlayer.setPlaybackPitch(state.getPlaybackPitch());
			}
			Integer pos = getCurrentPosition();
			Integer position = pos == null ? Integer.valueOf(0) : pos;
			stopPlayback();
			resetPlayers();
			playTrack(state.currentEntry, position.intValue(), false, false, false);
		}
	}
	
	/**
	 * Set an alarm shortly before the end of the track to avoid that playback is cut off.
	 */
	private void scheduleAntiCutOffAlarm() {
		// Sets an ELAPSED_REALTIME alarm 12 s before the track ends, or 1 s from now when under 12
		// s remain, and none under 2 s. With 60000 ms left it fires after 48000. The handler then
		// takes a 13 s partial wake lock through acquireAntiCutOffWakeLock.
		if (alarmManager != null && alarmIntent != null && state != null && state.playbackState == 2) {
			try {
				int duration = getDuration();
				if (duration == 0) {
					return;
				}
				Integer pos = getCurrentPosition();
				long remaining = (long) duration - (pos == null ? Integer.valueOf(0) : pos).intValue();
				if (remaining < 2000) {
					return;
				}
				if (remaining > 12000) {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
							SystemClock.elapsedRealtime() + remaining - 12000, alarmIntent);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
							SystemClock.elapsedRealtime() + 1000, alarmIntent);
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Only while playing. The lock times out by itself after 13 s.
	 */
	private void acquireAntiCutOffWakeLock() {
		if (state != null && state.playbackState == 2) {
			try {
				if (completionWakeLock == null) {
					completionWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
					completionWakeLock.setReferenceCounted(false);
				}
				completionWakeLock.acquire(13000);
			} catch (Exception e) {}
		}
	}
	
	private void cancelAntiCutOffAlarm() {
		try {
			if (alarmManager != null && alarmIntent != null) {
				alarmManager.cancel(alarmIntent);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Prepare the next track in a second media player for gapless playback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void prepareNextMediaPlayer() {
		// Runs on a worker thread. It finds the next track in the playing list, prepares a second
		// MediaPlayer on the same audio session so effects carry over, and chains it with
		// setNextMediaPlayer. Any failure clears nextMediaPlayer and nextTrackPrepared.
		try {
			state.nextTrack = findNextTrack();
			if (state.nextTrack == null || state.nextTrack.file == null || mediaPlayer == null) {
				return;
			}
			nextMediaPlayer = new MediaPlayer();
			nextMediaPlayer.setOnCompletionListener(this);
			nextMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			nextMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				if (nextMediaPlayer != null && mediaPlayer != null) {
					nextMediaPlayer.setAudioSessionId(mediaPlayer.getAudioSessionId());
				}
			} catch (Exception e) {}
			try {
				nextMediaPlayer.setDataSource(state.nextTrack.file.toString());
				nextMediaPlayer.prepare();
				mediaPlayerPrepared = true;
			} catch (IOException ioe) {
				FileInputStream fis = new FileInputStream(state.nextTrack.file.toString());
				nextMediaPlayer.setDataSource(fis.getFD());
				fis.close();
				nextMediaPlayer.prepare();
				mediaPlayerPrepared = true;
			}
			try {
				if (nextMediaPlayer != null && mediaPlayer != null) {
					mediaPlayer.setNextMediaPlayer(nextMediaPlayer);
				}
			} catch (Exception e) {}
			state.nextTrackPrepared = true;
		} catch (Exception ex) {
			nextMediaPlayer = null;
			state.nextTrackPrepared = false;
		}
	}
	
	/**
	 * Returns the next file in the playing list, or null at its end, so the last track is never
	 * chained and its completion takes the normal next-track path.
	 */
	private BrowseEntry findNextTrack() {
		if (state.currentEntry == null || state.currentEntry.parentFile == null || state.currentEntry.file == null) {
			return null;
		}
		BrowseEntry currentEntry;
		if (state.favoritesMode && state.favoritesEntry != null) {
			currentEntry = state.favoritesEntry;
		} else if (state.playlistMode && state.playlistEntry != null) {
			currentEntry = state.playlistEntry;
		} else {
			currentEntry = state.findEntry(state.currentEntry.parentFile, false);
		}
		if (currentEntry == null) {
			return null;
		}
		int currentIndex = currentEntry.audioFiles.indexOf(state.currentEntry.file);
		if (currentIndex >= 0 && currentIndex + 1 < currentEntry.audioFiles.size()) {
			currentIndex++;
			BrowseEntry nextTrack = state.findEntry(currentEntry.audioFiles.get(currentIndex), false);
			if (nextTrack != null && nextTrack.file != null) {
				return nextTrack;
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Preferences are written only on a change, and turning repeat on drops the chained next player.
	 */
	public void setRepeatMode(boolean repeatMode) {
		// Turning repeat on drops the chained player, because the platform would otherwise start
		// it at the end of the track.
		if (state == null) {
			return;
		}
		boolean changed = state.repeatMode != repeatMode;
		state.repeatMode = repeatMode;
		if (repeatMode) {
			state.nextTrackPrepared = false;
			state.nextTrack = null;
			nextMediaPlayer = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				clearNextMediaPlayer();
			}
		}
		if (changed) {
			state.savePreferences();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void clearNextMediaPlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setNextMediaPlayer(null);
				nextMediaPlayer = null;
				state.nextTrackPrepared = false;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Skips the file already loaded, then loads tags and lyrics on a low-priority thread.
	 */
	private void loadMetadata(BrowseEntry entry) {
		try {
			if (entry == null || entry.file == null || state == null 
					|| state.metadataFile != null && entry.file.equals(state.metadataFile)) {
				return;
			}
			MetadataLoaderThread thread = new MetadataLoaderThread(entry.file, state);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} catch (Exception e) {}
	}
	
	/**
	 * Returns null when the tag has no usable value for the field.
	 */
	private String getTagField(Tag tag, FieldKey field) {
		try {
			return tag.getFirst(field);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Looks for a lyrics file with the track's base name. For /m/a/song.mp3 it tries song.lrc,
	 * song.Lrc and song.LRC, then song.txt, song.Txt and song.TXT. A path without a dot gives
	 * null.
	 */
	private String loadLyrics(File f) {
		
		if (f == null) {
			return null;
		}
				
		int pos = f.getAbsolutePath().lastIndexOf('.');
		if (pos <= 0) {
			return null;
		}
		
		String b = f.getAbsolutePath().substring(0, pos);
		
		// first check if a synchronized lrc file exists
		File sf = new File(b + ".lrc");
		if (!sf.exists()) {
			sf = new File(b + ".Lrc");
			if (!sf.exists()) {
				sf = new File(b + ".LRC");
			}
		}
		
		if (sf.exists()) {
			return readLrcFile(sf);
		}
		
		// then check if a text file exists
		File tf = new File(b + ".txt");
		if (!tf.exists()) {
			tf = new File(b + ".Txt");
			if (!tf.exists()) {
				tf = new File(b + ".TXT");
			}
		}
		
		if (tf.exists()) {
			return readTextFile(tf);
		}
		
		return null;
	}
	
	private String readLrcFile(File f) {
		try {
			// support a maximum lyrics file size of 2 MB
			if (f.length() != 0 && f.length() <= 2 * 1024 * 1024) {
				LrcFile lyricsFile = LrcParser.parse(new BufferedReader(new FileReader(f)));
				if (lyricsFile != null && lyricsFile.getLines() != null) {
					ArrayList<LrcLine> lyrics = lyricsFile.getLines();
					
					StringBuilder bd = new StringBuilder();
					
					for (LrcLine line : lyrics) {
						if (line != null && line.getText() != null) {
							// remove word time tags
							bd.append(line.getText().replaceAll("<\\d\\d:\\d\\d\\.\\d\\d>", ""));
							bd.append('\n');
						}
					}				
					return bd.toString();
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads every line and ends each with a newline. Any error gives null.
	 */
	private String readTextFile(File f) {
		try {
			BufferedReader fileReader = new BufferedReader(
					new FileReader(f));
			StringBuilder bd = new StringBuilder();
			while (true) {
				String line = fileReader.readLine();
				if (line == null) {
					break;
				}
				bd.append(line);
				bd.append('\n');
			}
			fileReader.close();
			return bd.toString();
		} catch (Exception e) {
			return null;
		}		
	}
	
	public void refreshNotification() {
		if (state != null && state.currentEntry != null) {
			updateNotification(FolderBrowser.class, state.currentEntry);
		}
	}

	/**
	 * Does nothing.
	 */
	public void requestStateSave() {
	}
	
	/**
	 * Reads composer, lyricist, genre, track, year, lyrics and bitrate from the file's tags into
	 * AppState, falling back to a lyrics file. It sends METADATA_UPDATED even when reading failed.
	 */
	private class MetadataLoaderThread extends Thread {
		private File file;
		private AppState appState;
		
		public MetadataLoaderThread(File file, AppState appState) {
			this.file = file;
			this.appState = appState;
		}
		
		@Override
		public void run() {
			try {
				if (file == null || appState == null 
						|| appState.metadataFile != null && appState.metadataFile.equals(file)) {
					// metadata already loaded
					return;
				}
				
				// Marked before reading, so a second request for the same file is skipped while
				// this one runs.
				appState.metadataFile = file;
				
				try {
					AudioFile audioFile = AudioFileIO.read(file);
					if (audioFile != null) {
						Tag tag = audioFile.getTag();
						if (tag != null) {
							appState.composer = getTagField(tag, FieldKey.COMPOSER);
							appState.lyricist = getTagField(tag, FieldKey.LYRICIST);
							appState.genre = getTagField(tag, FieldKey.GENRE);
							appState.trackNumber = getTagField(tag, FieldKey.TRACK);
							appState.year = getTagField(tag, FieldKey.YEAR);
							appState.lyrics = getTagField(tag, FieldKey.LYRICS);
							
							AudioHeader audioHeader = audioFile.getAudioHeader();
							if (audioHeader != null) {
								appState.bitrate = audioHeader.getBitRate();
								if (!TextUtils.isEmpty(appState.bitrate)) {
									// A bitrate such as 320 becomes '320 kbit/s'.
									appState.bitrate = appState.bitrate + " kbit/s";
								}
							}
							
							// look for a lyrics file
							if (TextUtils.isEmpty(appState.lyrics)) {
								appState.lyrics = loadLyrics(file);
							}
							if (!TextUtils.isEmpty(appState.lyrics)) {
								// normalize line breaks
								appState.lyrics = appState.lyrics.replace("\r\n", "\n");
								appState.lyrics = appState.lyrics.replace("\r", "\n");
							}
						}
					}
				} catch (Exception e) {
					// error loading tag information
				}

				appState.sendEvent(AppEvent.METADATA_UPDATED);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * While playing, pushes the position to the media session once per second without touching
	 * metadata. It stops when running is cleared or state is gone.
	 */
	private class ProgressUpdateThread extends Thread {
		
		public boolean running;
		PlayerService service;

		@Override
		public void run() {
			super.run();
			running = true;

			try {				
				while (running) {
					sleep(1000);
					if (service.state == null) {
						return;
					}
					if (service.state.playbackState == 2) {
						service.updateMediaSession(Integer.valueOf(PlaybackStateCompat.STATE_PLAYING), null, false, null);	
					} 
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * abortBroadcast is only allowed during an ordered broadcast, so it is called only for those.
	 */
	static class BroadcastCompat {
		static void abortOrderedBroadcast(BroadcastReceiver broadcastReceiver) {
			if (broadcastReceiver.isOrderedBroadcast()) {
				broadcastReceiver.abortBroadcast();
			}
		}
	}
	
	/**
	 * Removes the undo option after it has expired.
	 */
	private class UndoTimerTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Read by createUndoItem to decide whether a new timer is needed.
		 */
		public boolean finished = false;

		@Override
		protected Integer doInBackground(Void... params) {
			// Polls every 500 ms and ends on shutdown, an empty stack, undoTime reset to 0, or 9.5
			// s after the newest undo point.
			do {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				if (shuttingDown) {
					finished = true;
					return 1;
				}
			} while (undoTime > 0 && state.undoStack.size() > 0 
					&& System.currentTimeMillis() - undoTime < 9500);
			
			finished = true;
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onUndoExpired(result);
		}
		
		/**
		 * Runs on the main thread after doInBackground. It hides the button, refreshes widgets
		 * with task 0 and empties the stack.
		 */
		protected void onUndoExpired(Integer result) {
			finished = true;
			state.undoButtonVisible = false;
			state.sendEvent(AppEvent.REMOVE_UNDO_BUTTON);
			sendWidgetUpdate(Integer.valueOf(0));
			undoTime = 0;
			state.undoStack.clear();
		}
	}
	
	/**
	 * Repeats a seek whose resulting position was far off the target.
	 */
	private class SeekRetryThread extends Thread {

		/**
		 * Waits 333 ms, then repeats the seek to seekTarget, unless shutdown began, the player is
		 * gone or another track started.
		 */
		@Override
		public void run() {
			if (shuttingDown || mediaPlayer == null 
					|| state == null || state.currentEntry == null || state.currentEntry.file == null) {
				return;
			}
			
			File initialFile = state.currentEntry.file;
				
			try {
				Thread.sleep(333);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (shuttingDown || mediaPlayer == null 
					|| state == null || state.currentEntry == null || state.currentEntry.file == null) {
				return;
			}
			
			if (!initialFile.equals(state.currentEntry.file)) {
				// another track has been selected
				return;
			}
			
			if (mediaPlayer != null && mediaPlayerPrepared) {
				mediaPlayer.seekTo(seekTarget);
			}						
		}
	}
	
	/**
	 * Handles plug and unplug, becoming-noisy, Bluetooth audio connects, screen changes, the
	 * idle-release alarm and media buttons. newState is 1 for connected, 0 for disconnected and -1
	 * for no change in connection.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts within 250 ms of registering are ignored.
			if (intent == null
					|| intent.getAction() == null
					|| System.currentTimeMillis() - lastResumeTime < 250) {
				return;
			}

			String action = intent.getAction() == null ? "" : intent.getAction();
			int newState;
			boolean bluetoothConnected;
			
			if (action.equals(actionAudioBecomingNoisy)
					|| action.equals(actionFakeAudioBecomingNoisy)) {
				// Becoming-noisy counts as an unplug, so besides this pause the unplug handling
				// below runs too.
				if (!state.headphoneUnplugBehavior.equals("nothing")) {
					resumeOnFocus = false;
				}
				if (state.playbackState == 2 && !state.headphoneUnplugBehavior.equals("nothing")) {
					pausePlayback();
				}
				newState = 0;
				bluetoothConnected = false;
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				newState = intent.getIntExtra("state", 0);
				bluetoothConnected = false;
			} else if (action.equals(actionBluetoothConnected)) {
				// Only Bluetooth devices of the audio-video major class count as a connected
				// headset.
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null
						&& device.getBluetoothClass() != null
						&& device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
					newState = 1;
					bluetoothConnected = true;
				} else {
					newState = -1;
					bluetoothConnected = false;
				}
			} else {
				if (action.equals(actionScreenOff)) {
					// When the screen goes off while playing with keepCpuRunning, a partial lock
					// is taken and a release scheduled, which keeps the partial lock while
					// playing.
					if (state.keepCpuRunning && state.playbackState == 2) {
						acquireWakeLock(3, true);
						scheduleWakeLockRelease(); 
					}
				} else if (!action.equals(actionScreenOn)) {
					if (action.equals(actionMillennialAdOpened1)) {
						state.sendEvent(AppEvent.MILLENNIALMEDIA_AD_CLICKED);
					} else if (action.equals(actionMillennialAdOpened2)) {
						state.sendEvent(AppEvent.MILLENNIALMEDIA_AD_CLICKED);
					} else if (action.equals(actionMillennialAdClosed)) {
						state.sendEvent(AppEvent.MILLENNIALMEDIA_AD_CLOSED);				
					} else if (action.equals(actionAlarm)) {
						// release media player resources while idle
						releasePlayerForIdle();
					} else if (action.equals(actionKillPlayer)) {
						closeApplication();
					}
				}
				newState = -1;
				bluetoothConnected = false;
			}
			
			if (newState != -1) {
				
				// Plug changes within 2 s of service start are ignored.
				if (System.currentTimeMillis() - startTime < 2000) {
					// service just started
					return;
				}
				
				if (newState == 0) {
					// disconnected
					state.lastHeadsetUnplugTime = System.currentTimeMillis();
					
					if (!state.headphoneUnplugBehavior.equals("nothing")) {
						resumeOnFocus = false;
						pausePlayback();
					}
					
					if (state.headphoneUnplugBehavior.equals("exit_player")) {
						state.sendEvent(AppEvent.EXIT_AT_AFTER_HEADSET_UNPLUG);
					} 
				} else if (newState == 1) {
					// connected
					if (state.resumeAfterHeadsetPlug && !bluetoothConnected) {
						if (state.playbackState == 1) {
							startPlayback();
						}
					} else if (state.resumeAfterBluetoothConnect && bluetoothConnected 
							&& state.playbackState == 1) {
						startPlayback();
					}
					
					if (bluetoothConnected && state.autoSwitchToCarSportsModeBluetooth) {
						state.sendEvent(AppEvent.SWITCH_TO_CAR_SPORTS_MODE);
					} else if (!bluetoothConnected && state.autoSwitchToCarSportsModeWired) {
						state.sendEvent(AppEvent.SWITCH_TO_CAR_SPORTS_MODE);						
					}						
				}
			}									
			
			// Only media-button actions carry a key event to handle.
			if (!action.equals(actionMediaButton) 
					&& !action.equals(actionForwardedMediaButton)) {
				return;
			}
				
			if (handleKeyEvent((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT))
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				// the key press has been handled, don't let others handle it
				BroadcastCompat.abortOrderedBroadcast(this);
			}
		}
	}
	
	/**
	 * Returned by onBind. Clients in this process reach the service object directly through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	/**
	 * executeOnExecutor needs API 11, which createUndoItem checks before calling this.
	 */
	static class AsyncTaskCompat {
		@SuppressLint("NewApi")
		static void executeOnThreadPool(AsyncTask<Void, Void, Integer> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}
}
