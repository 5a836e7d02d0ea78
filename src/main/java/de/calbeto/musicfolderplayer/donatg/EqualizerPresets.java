/*
 * Builds the equalizer preset list: four user-editable custom slots, then eight fixed presets
 * derived from gain tables. Each fixed table is first scaled to the device's level range by
 * scaleGains. A GainCurve is then built over the seven table frequencies and sampled at every
 * frequency in freqs. Each sample is multiplied by 100 and stored as a short. The list order is
 * fixed by the sequence of calls here, so each preset keeps the same index as long as that
 * sequence stays the same.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class EqualizerPresets {
	
	/**
	 * Frequency points shared by every gain table. Each table below has one entry per point, seven
	 * in all. In every table the outer 0 and 20000 points repeat the gain of their neighbour.
	 */
	private static float[] bandFrequencies = new float[]{0, 62, 250,1000,4000,16000,20000};
	
	private static float[] flatGains = new float[]{0, 0, 0,0,0,0,0};
	private static float[] bassBoosterGains = new float[]{7.5f, 7.5f, 5.0f,0,0,0,0};
	private static float[] bassReducerGains = new float[]{-7.5f, -7.5f, -5.0f,0,0,0,0};
	private static float[] trebleBoosterGains = new float[]{0, 0, 0,0,5,7.5f,7.5f};
	private static float[] trebleReducerGains = new float[]{0, 0, 0,0,-5,-7.5f,-7.5f};
	private static float[] vocalBoosterGains = new float[]{-2.5f, -2.5f, 0,4.5f,2.5f,-2.5f,-2.5f};
	private static float[] vocalReducerGains = new float[]{2.5f, 2.5f, 0,-4.5f,-2.5f,2.5f,2.5f};	
	private static float[] volumeBoosterGains = new float[]{7f, 7f, 7f,7f,7f,7f, 7f};
	private static float[] partyGains = new float[]{7f, 7f, 4f,-1f ,3.5f, 6f, 6f};
	private static float[] electronicGains = new float[]{-2f, -2f,3.5f, 5f, -2f, -3f, -3f};
	private static float[] rockGains = new float[]{6f, 6f, 3.5f, -1f, 3.5f, 6f, 6f};
	private static float[] classicalGains = new float[]{0f, 0f, 0f, -3.5f, 4f,1f, 1f};
	
	
	/**
	 * A custom slot uses the given array itself when one is passed. Otherwise it gets a clone of
	 * defaultCustomLevels, so editing one defaulted slot does not change the others.
	 * defaultCustomLevels must be non-null whenever any custom array is null.
	 */
	public static List<EqualizerPreset> getEqualizerPresets(Context context, int[] freqs, short minimumLevel, short maximumLevel,
										short[] defaultCustomLevels, 
										short[] customLevels1,
										short[] customLevels2,
										short[] customLevels3,
										short[] customLevels4){
		List<EqualizerPreset> result = new ArrayList<EqualizerPreset>();
		EqualizerPreset p1 = new EqualizerPreset();
		p1.title = context.getString(R.string.eq_preset_custom_1);
		p1.name = "Custom1";
		if (customLevels1 == null){
			p1.gains = defaultCustomLevels.clone();
		} else {
			p1.gains = customLevels1;
		}
		p1.custom = true;
		result.add(p1);
		
		EqualizerPreset p2 = new EqualizerPreset();
		p2.title = context.getString(R.string.eq_preset_custom_2);
		p2.name = "Custom2";
		p2.gains = customLevels2;
		if (customLevels2 == null){
			p2.gains = defaultCustomLevels.clone();
		} else {
			p2.gains = customLevels2;
		}
		p2.custom = true;
		result.add(p2);
		
		EqualizerPreset p3 = new EqualizerPreset();
		p3.title = context.getString(R.string.eq_preset_custom_3);
		p3.name = "Custom3";
		if (customLevels3 == null){
			p3.gains = defaultCustomLevels.clone();
		} else {
			p3.gains = customLevels3;
		}
		p3.custom = true;
		result.add(p3);
		
		EqualizerPreset p4 = new EqualizerPreset();
		p4.title = context.getString(R.string.eq_preset_custom_4);
		p4.name = "Custom4";
		if (customLevels4 == null){
			p4.gains = defaultCustomLevels.clone();
		} else {
			p4.gains = customLevels4;
		}
		p4.custom = true;
		result.add(p4);
		
		addPreset("VolumeBooster", context.getString(R.string.eq_preset_volume_booster), 
					volumeBoosterGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("Party", context.getString(R.string.eq_preset_party), 
				partyGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("BassBooster", context.getString(R.string.eq_preset_bass_booster), 
				bassBoosterGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("VocalBooster", context.getString(R.string.eq_preset_vocal_booster), 
				vocalBoosterGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("TrebleBooster", context.getString(R.string.eq_preset_treble_booster), 
				trebleBoosterGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("BassReducer", context.getString(R.string.eq_preset_bass_reducer), 
				bassReducerGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("VocalReducer", context.getString(R.string.eq_preset_vocal_reducer), 
				vocalReducerGains , minimumLevel, maximumLevel, freqs, result);
		
		addPreset("TrebleReducer", context.getString(R.string.eq_preset_treble_reducer), 
				trebleReducerGains , minimumLevel, maximumLevel, freqs, result);
		
		return result;
	}
	
	
	/**
	 * Turns one gain table into levels, one per entry in freqs. The static table is never
	 * modified, since scaleGains either returns it unchanged or returns a new array.
	 */
	private static void addPreset(String presetName, String presetTitle, float[] bandGains, 
												short minimumLevel, short maximumLevel,
												int[] freqs, List<EqualizerPreset> list){
		
		bandGains = scaleGains(bandGains, minimumLevel, maximumLevel);
		
		GainCurve curve = new GainCurve(bandFrequencies, bandGains);		
		short[] presetGains = new short[freqs.length];
		for (int i = 0; i < freqs.length; i++){
			float freq = freqs[i];
			float gain = curve.gainAt(freq);
			// The cast truncates toward zero: a curve gain of 3.75 gives 375, and -2.499 gives
			// -249.
			presetGains[i] = (short) (gain * 100);
		}
		
		EqualizerPreset p = new EqualizerPreset();
		p.name = presetName;
		p.title = presetTitle;
		p.gains = presetGains;
		list.add(p);
	}
	
	/**
	 * Devices whose range reaches at least -1000 and +1000 use the tables as they are. Otherwise
	 * positive values are multiplied by maximumLevel/1000 and negative ones by -minimumLevel/1000, so
	 * boosts and cuts each follow their own limit. Zero stays zero.
	 */
	private static float[] scaleGains(float[] input, short minimumLevel, short maximumLevel){
		// Example: a range of -1500..1500 passes this check, so 7.5 stays 7.5. A range of
		// -500..500 fails it, giving upFactor 0.5, so 7.5 becomes 3.75.
		if (minimumLevel <= -1000 && maximumLevel >= 1000){
			return input;
		}
		float upFactor = maximumLevel / 1000f; 
		float downFactor = minimumLevel / 1000f; 
		// minimumLevel is negative, so the negation gives a positive factor and cuts stay
		// negative: with -500, -7.5 becomes -7.5 * 0.5 = -3.75.
		downFactor *= -1f;
		float[] result = new float[input.length];
		for (int i = 0; i < input.length; i++){
			if (input[i] > 0){
				result[i] = input[i] * upFactor; 
			} else if (input[i] < 0){
				result[i] = input[i] * downFactor;
			} else {
				result[i] = 0;
			}
		}
		return result;
		
	}

}
