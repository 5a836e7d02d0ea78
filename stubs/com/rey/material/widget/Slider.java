// Stand-in for rey material's Slider (left out of the unpacked AAR): a SeekBar with rey's value range and position listener, plus the thumb pressed/released listener no rey version has.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class Slider extends SeekBar {
	public interface OnPositionChangeListener {
		void onPositionChanged(Slider view, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue);
	}

	/** Thumb listener: told when the thumb is pressed and when it is released. */
	public interface OnThumbPressedListener {
		void onThumbPressed();

		void onThumbReleased();
	}

	private int min;
	private int lastValue;
	private OnPositionChangeListener positionListener;
	private OnThumbPressedListener thumbListener;

	public Slider(Context context) {
		this(context, null);
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int old = lastValue;
				lastValue = min + progress;
				if (positionListener != null && old != lastValue) {
					float range = Math.max(1, getMax());
					positionListener.onPositionChanged(Slider.this, fromUser, (old - min) / range, progress / range, old, lastValue);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (thumbListener != null) thumbListener.onThumbPressed();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (thumbListener != null) thumbListener.onThumbReleased();
			}
		});
	}

	public void setOnPositionChangeListener(OnPositionChangeListener listener) {
		positionListener = listener;
	}

	public void setOnThumbPressedListener(OnThumbPressedListener listener) {
		thumbListener = listener;
	}

	public void setValueRange(int min, int max, boolean animation) {
		int value = getValue();
		this.min = min;
		setMax(max - min);
		setValue(value, animation);
	}

	public int getValue() {
		return min + getProgress();
	}

	public void setValue(float value, boolean animation) {
		// The animation flag is ignored here and the progress jumps at once; rey's Slider can
		// animate the thumb to the new value.
		setProgress(Math.round(value) - min);
	}
}
