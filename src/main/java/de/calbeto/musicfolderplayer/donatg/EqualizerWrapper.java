/*
 * Wraps an Android Equalizer so that failing calls are caught: setters log the error and continue,
 * and getters return fallback values. The static block makes class initialization fail when the
 * platform Equalizer class cannot be loaded. initialize() exists to trigger that check at a chosen
 * point.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.media.audiofx.Equalizer;

public class EqualizerWrapper {
	
	static {
		try {
			Class.forName("android.media.audiofx.Equalizer");			
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		
	}
	
	private Equalizer equalizer;
		
	public EqualizerWrapper(int priority, int audioSession) {		
		equalizer = new Equalizer(priority, audioSession);			
	}
	
	
	public void release(){
		try {
			equalizer.release();
			// Cleared only after a successful release. Later calls then fail inside their try
			// blocks and take the logging or fallback paths.
			equalizer = null;
		} catch (Exception e){}
	}
	
	public void setBandLevel(short band, short level){
		try {
			equalizer.setBandLevel(band, level);
		} catch (Exception e) {
			AppLog.errorException("MFP.EqualizerWrapper", "Error while setting band level", e);
		}		
	}
	
	public void setEnabled(boolean enabled){
		try {
			equalizer.setEnabled(enabled);
		} catch (Exception e) {
			AppLog.errorException("MFP.EqualizerWrapper", "Error while enabling equalizer", e);
		}
	}
	
	public short getNumberOfBands(){
		try {
			 return equalizer.getNumberOfBands();
		} catch (Exception e){
			AppLog.errorException("MFP.EqualizerWrapper", "Error while invoking getNumberOfBands()", e);
			// fallback band count
			return 5;
		}
	}
	
	public int getCenterFreq(short band){
		try {
			return equalizer.getCenterFreq(band);
		} catch (Exception e){
			return 0;
		}
	}
	
	public short[] getBandLevelRange(){
		try {
			 return equalizer.getBandLevelRange();
		} catch (Exception e){
			AppLog.errorException("MFP.EqualizerWrapper", "Error while invoking getBandLevelRange()", e);
			// An empty array stands for an unknown range, so callers must check the length before
			// reading the minimum and maximum.
			return new short[0]; 
		}
	}
	
	/**
	 * Empty on purpose: calling it forces class initialization, so the static check runs and any
	 * failure surfaces at this call.
	 */
	public static void initialize(){}
	
		
}
