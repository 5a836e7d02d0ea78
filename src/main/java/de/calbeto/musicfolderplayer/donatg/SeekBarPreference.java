/*
 * Shows a slider dialog for an integer preference and stores either a plain int or, when
 * showPercentageAndDirection is set, a "direction;value;unit" string. The constructor reads flags,
 * labels, the default and the min/max range from the XML attributes. onSetInitialValue and
 * onCreateDialogView load the stored value, and onCreateDialogView then builds the scrollable
 * layout. From then on the seek bar listener keeps currentValue and the label in step, and
 * onDialogClosed writes the result or restores the value loaded at open. The bar uses an offset
 * scale: progress is value minus minValue. For balance preferences each slider move is applied to
 * the player volume at once.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private TextView messageView, valueView;
	private SeekBar seekBar;
	private Context context;
	private String secondsSuffix,percentSuffix,forwardLabel,backwardLabel, messageText,valueSuffix,fontExampleText,persistedString,defaultString,directionPrefix = "+ ";
	/**
	 * savedValue is the int loaded when the dialog opens, kept so a cancel can restore it.
	 * currentValue is the live value shown on the slider.
	 */
	private int savedValue = 0, currentValue, defaultIntValue, maxValue, minValue;
	private boolean useValueAsFontSize = false, showPercentageAndDirection = false, isBalancePreference = false, forwardDirection = true, secondsMode = true;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.secondsSuffix = " " + context.getString(R.string.preferences_seek_button_seconds);
		this.percentSuffix = " " + context.getString(R.string.preferences_seek_button_percent);
		this.forwardLabel = context.getString(R.string.preferences_seek_button_forward);
		this.backwardLabel = context.getString(R.string.preferences_seek_button_backward);
		// Flags come from the app's own attribute namespace. Message, suffix, default and max come
		// from the android namespace.
		showPercentageAndDirection = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/de.calbeto.musicfolderplayer.donatg", "showPercentageAndDirection", false);
		isBalancePreference = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/de.calbeto.musicfolderplayer.donatg", "isBalancePreference", false);
		messageText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
		valueSuffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		fontExampleText = context.getString(R.string.font_size_dialog_example);
		// In direction mode the default is a string parsed the same way as the stored one.
		// Otherwise it is an int that falls back to 5.
		if (showPercentageAndDirection)
			defaultString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		else
			defaultIntValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 5);
		useValueAsFontSize = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/de.calbeto.musicfolderplayer.donatg", "useSliderValueAsFontsize", false);
		// Without attributes the range is 1..99, so the bar runs from 0 to 98.
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 99);
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/de.calbeto.musicfolderplayer.donatg", "min", 1);
	}
	
	@Override
	protected View onCreateDialogView() {
		ScrollView sv = new ScrollView(context);
		String[] valSplit;		
		if (showPercentageAndDirection){
			// The string is read again each time the dialog opens, so the dialog always starts
			// from the stored value.
			persistedString = getPersistedString(this.defaultString);
			valSplit = persistedString.split(";");
			// Only a three-part string is applied; any other shape keeps the previous direction,
			// unit and value. For example, "-;5;p" gives backward, percent, a max of 9 and a value
			// of 5.
			if (valSplit.length == 3){
				if (valSplit[0].equals("-")){
					forwardDirection = false;
					directionPrefix = "- ";
				} else {
					forwardDirection = true;
					directionPrefix = "+ ";
				}
				if (valSplit[2].equals("p")){
					this.secondsMode = false;
					this.valueSuffix = this.percentSuffix;
					this.maxValue =9;
				} else {
					this.secondsMode = true;
					this.valueSuffix = this.secondsSuffix;
					this.maxValue = 99;
				}
				// A non-numeric middle part leaves currentValue as it was.
				try {
					this.currentValue = Integer.parseInt(valSplit[1]);
				} catch (NumberFormatException nfe) {
				}				
			}
		} else {
			savedValue = getPersistedInt(this.defaultIntValue);
			currentValue = savedValue;
		}
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);
		messageView = new TextView(context);
		if (this.messageText != null){
			messageView.setText(this.messageText);
			layout.addView(messageView);
		}
		if (showPercentageAndDirection){
			
			RadioGroup radioGroup =  new RadioGroup(context);
			radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			radioGroup.setOrientation(RadioGroup.HORIZONTAL);
			RadioButton secs = new RadioButton(context);
			secs.setTextSize(14);
			secs.setText(this.secondsSuffix);
			radioGroup.addView(secs);
			RadioButton percent = new RadioButton(context);
			percent.setTextSize(14);
			percent.setText(this.percentSuffix);
			radioGroup.addView(percent);	
			layout.addView(radioGroup);
			if (this.secondsMode){
				secs.setChecked(true);
				percent.setChecked(false);
			} else {
				secs.setChecked(false);
				percent.setChecked(true);
			}
			// The listener is detached while setMax and setProgress run, so these programmatic
			// changes don't reach onProgressChanged. The label is then set explicitly instead.
			secs.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					secondsMode = true;
					valueSuffix = secondsSuffix;
					maxValue = 99;
					seekBar.setOnSeekBarChangeListener(null);
					seekBar.setMax(maxValue - minValue);
					seekBar.setProgress(currentValue - minValue);
					seekBar.setOnSeekBarChangeListener(SeekBarPreference.this);
					valueView.setText(currentValue + valueSuffix);
				}
			});
			
			percent.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					secondsMode = false;
					valueSuffix = percentSuffix;
					maxValue = 9;
					seekBar.setOnSeekBarChangeListener(null);
					seekBar.setMax(maxValue - minValue);
					// The value is clamped into the percent range, so 30 seconds becomes 9 percent
					// before the bar is repositioned.
					if (currentValue > 9)
						currentValue = 9;
					seekBar.setProgress(currentValue - minValue);
					seekBar.setOnSeekBarChangeListener(SeekBarPreference.this);
					valueView.setText(currentValue + valueSuffix);
				}
			});
			
			RadioGroup radioGroup2 =  new RadioGroup(context);
			radioGroup2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			radioGroup2.setOrientation(RadioGroup.HORIZONTAL);
			RadioButton backward = new RadioButton(context);
			backward.setTextSize(14);		
			backward.setText(backwardLabel);
			radioGroup2.addView(backward);
			RadioButton forward = new RadioButton(context);
			forward.setTextSize(14);
			forward.setText(forwardLabel);
			radioGroup2.addView(forward);
			if (forwardDirection){
				forward.setChecked(true);
				backward.setChecked(false);
			} else {
				forward.setChecked(false);
				backward.setChecked(true);
			}
			// The direction buttons only flip the flag and redraw the label; the direction is
			// written to storage in onDialogClosed.
			forward.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					forwardDirection= true;
					directionPrefix = "+ ";
					valueView.setText(valueSuffix == null?currentValue + "":currentValue + valueSuffix);
				}
			});
			
			backward.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					forwardDirection= false;
					directionPrefix = "- ";
					valueView.setText(valueSuffix == null?currentValue + "":currentValue + valueSuffix);
				}
			});
			layout.addView(radioGroup2);
		}
		
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);
		
		seekBar = new SeekBar(context);
		// Worked example: with min 1 and max 99 the bar spans 0..98, and a value of 5 sits at
		// progress 4.
		seekBar.setMax(this.maxValue - this.minValue);
		seekBar.setProgress(currentValue - this.minValue);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (showPercentageAndDirection){
			valueView.setText(valueSuffix == null?currentValue + "":currentValue + valueSuffix);
		} else if (useValueAsFontSize){
			valueView.setText(fontExampleText + " " + currentValue);
		} else {
			valueView.setText(valueSuffix == null?currentValue + "":currentValue + valueSuffix);
		}
		
		sv.addView(layout);
		return sv;
	}

	protected void onDialogClosed(boolean positiveResult) {
		
		if (showPercentageAndDirection){
			// On cancel the string loaded at open is written back unchanged, but the change
			// listener is still called.
			String valToSave = this.persistedString;
			if (positiveResult && shouldPersist()){
				// stored as "direction;value;unit", e.g. "+;5;s"
				StringBuilder sb = new StringBuilder();
				// A forward move of 5 seconds is stored as "+;5;s", and a backward move of 3
				// percent as "-;3;p".
				sb.append(this.forwardDirection?"+":"-").append(";").append(currentValue).append(";").append(this.secondsMode? "s":"p");
				valToSave = sb.toString();
			}
			persistString(valToSave);
			callChangeListener(valToSave);
		} else {
			if (shouldPersist()) {
				if (positiveResult) {
					persistInt(currentValue);
					callChangeListener(currentValue);
				} else {
					// Cancel restores the value loaded at open. For balance this also reapplies it
					// to the player, since slider moves already changed the volume live.
					persistInt(savedValue);
					callChangeListener(savedValue);
					if (isBalancePreference){
						setBalance(savedValue);
					}
				}
			}
		}
	}

	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	/**
	 * When not restoring, defaultValue is cast to String in direction mode and to Integer
	 * otherwise, so it must match the mode. When restoring without persistence, the int value
	 * becomes 0.
	 */
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (showPercentageAndDirection){
			if (restore)
				persistedString = getPersistedString(this.defaultString);
			else
				persistedString = (String) defaultValue;
		} else {
			if (restore)
			{
				savedValue = shouldPersist() ? getPersistedInt(this.defaultIntValue) : 0;
				currentValue = savedValue; 
			}
			else {
				savedValue = (Integer) defaultValue;
				currentValue = savedValue;
			}
		}	
	}	

	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
				
		// Progress is converted back to a value, for example progress 4 plus min 1 gives 5.
		newValue += this.minValue;
		String stringVal = String.valueOf(newValue);
		if (isBalancePreference){
			setBalance(newValue);
			valueView.setText(valueSuffix != null?stringVal + valueSuffix:stringVal);				
		} else if (showPercentageAndDirection){
			valueView.setText(valueSuffix == null?""+stringVal:stringVal + valueSuffix);				
		} else if (useValueAsFontSize){
			valueView.setText(fontExampleText + " " + newValue);
			// In font-size mode the label's own text size also follows the value.
			valueView.setTextSize(newValue);
		} else {
			valueView.setText(valueSuffix != null?stringVal + valueSuffix:stringVal);
		}
		currentValue = newValue;
	}

	public void onStartTrackingTouch(SeekBar seek) {
		
	}

	public void onStopTrackingTouch(SeekBar seek) {
		
	}
	
	/**
	 * A negative balance lowers only the right channel and a positive one lowers only the left.
	 * For example, -30 gives right 0.70 and left 1, and 25 gives left 0.75 and right 1.
	 */
	private void setBalance(int balance){
		float rVolume=1;
		float lVolume=1;
		if (balance < 0){
			rVolume = 100f + balance;
			rVolume = rVolume / 100f;
		}else if (balance > 0){
			lVolume = 100f - balance;
			lVolume = lVolume / 100f;		
		}
		PlayerService.setPlayerVolume(lVolume,rVolume);
	}

}
