/*
 * Sends each log message to logcat and, while debugEnabled is on, also appends it as a
 * timestamped, comma-separated line to logFile. writeEntry opens the file writer on the first file
 * write, and a failed open or write turns debugEnabled off so later calls go only to logcat. After
 * a write, flushAndScan flushes at most once per 500 ms and then asks the media scanner, built on
 * the Context given to init, to index logFile. close flushes and closes the writer.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Always logs to logcat. When debugEnabled is set it also writes to logWriter, which the first such
 * write opens on logFile for appending; if logFile is null or cannot be opened, that write turns
 * debugEnabled off.
 */
public class AppLog {
	
    /**
     * Stays null until writeEntry opens it in append mode, and close does not reset it.
     */
    private static BufferedWriter logWriter;
    
    public static boolean debugEnabled;

    private static Context appContext;
	private static MediaScannerConnection mediaScanner;
	/**
	 * Time of the last flush, checked by flushAndScan. It starts at 0, so the first call always
	 * passes the 500 ms check.
	 */
	private static long lastFlushMillis;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern gives
     * year-month-day, then hours, minutes and seconds joined by underscores, then milliseconds.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>()
        {
    		 @Override
    		    protected SimpleDateFormat initialValue()
    		    {
    		        return createFormat();
    		    }
    		 
    		 @Override
    		 public SimpleDateFormat get()
    		    {
    		        return currentFormat();  
    		    }
    		 
    		 @Override
    		 public void remove()
    		    {
    		        super.remove();
    		    }
    		 
    		 @Override
    		 public void set(SimpleDateFormat format)
    		    {
    		        storeFormat(format);
    		    }
             
     		   public SimpleDateFormat currentFormat()
     		    {
     		        return super.get();
     		    }
     		 
     		   protected SimpleDateFormat createFormat() {
                    return new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss.SSS");
     		   }
     		   
     		  public void storeFormat(SimpleDateFormat format)
     		    {
     		        super.set(format);
     		    }
        };
    
    public static void init(Context context) {
    	appContext = context;
    }
    
	public static void close() {
		try {
            if (logWriter!=null)  {
                flushAndScan();
            	logWriter.close();
            }
        } catch (Exception e) {
        }
	}

	public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        if (debugEnabled) writeEntry ("DEBUG", tag, msg, null);
    }
    
    public static void debugException(String tag, String msg, Throwable e) {
    	Log.d(tag, msg, e);
        if (debugEnabled) writeEntry ("DEBUG", tag,  msg, e);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        if (debugEnabled) writeEntry ("INFO ", tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        if (debugEnabled) writeEntry ("ERROR", tag, msg, null);
    }

    public static void errorException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
        if (debugEnabled) writeEntry ("ERROR", tag, msg, e);
    }
    
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        if (debugEnabled) writeEntry ("WARN ", tag, msg, null);
    }
    
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        if (debugEnabled) writeEntry ("VERB ", tag, msg, null);
    }

	/**
	 * Writes one line in the form "timestamp, prefix, tag, msg stacktrace". The callers pad
	 * prefixes to five characters ("INFO ", "WARN ", "VERB ") so the columns line up, and a space
	 * follows msg even when there is no stack trace.
	 */
	public static void writeEntry(String prefix, String tag, String msg, Throwable e) {
		// Retries the open on each call while logWriter is null. An IOException is ignored here,
		// and the check below then turns logging off.
		if (logWriter == null && logFile != null) {
			try {
				logWriter = new BufferedWriter(new FileWriter(logFile, true));
			} catch (IOException ex) {
			}
		}
		// With no writer, debugEnabled goes false, so the level methods stop calling in until
		// something sets it again.
		if (logWriter == null) {
			debugEnabled = false;
			return;
		}
    	
        String stacktrace = "";
        
        if (e != null) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        stacktrace = sw.toString();	
        }
        
        String timeStamp = dateFormat.get().format(new Date());
        
        try {	
            logWriter.write(timeStamp + ", " + prefix + ", " + tag + ", " + msg + " " + stacktrace + "\n");
            flushAndScan();
        } catch (IOException ex) {
	    	debugEnabled=false;
	    }
    }
	
	public static File logFile;
	/**
	 * Entries that fall inside the 500 ms window stay buffered until a later flush, or until
	 * close, because BufferedWriter.close flushes.
	 */
	public static void flushAndScan() {
		if (System.currentTimeMillis() - lastFlushMillis > 500) {
			// The timestamp is updated before the null check, so a call with no writer still
			// starts a new 500 ms window.
			lastFlushMillis = System.currentTimeMillis();
	        try {
	        	if (logWriter == null) return;					
				logWriter.flush();
				// the callbacks use this connection, not the field that a later flush replaces
				final MediaScannerConnection[] connection = new MediaScannerConnection[1];
				// Each flush builds a new connection, and mediaScanner keeps only the latest one.
				mediaScanner = connection[0] = new MediaScannerConnection(appContext, new MediaScannerConnection.MediaScannerConnectionClient() {
					
					@Override
					public void onMediaScannerConnected() {
						try {
							connection[0].scanFile(logFile.getAbsolutePath(), null);
						} catch (Exception x) {							
						}
					}
					
					@Override
					public void onScanCompleted(String path, Uri uri) {
						try {
							// Disconnects only when the completed scan is for logFile itself.
							if (path.equals(AppLog.logFile.getAbsolutePath())) {
								connection[0].disconnect();
							}
						} catch (Exception x) {
							
						}
					}
				});
				mediaScanner.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
}
