package de.calbeto.musicfolderplayer.donatg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import com.mikepenz.materialdrawer.c_2;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.Slider;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class FolderBrowser extends AppCompatActivity implements ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener, c_2.a_2, Slider.a_2, Slider.b, MoveListener {

	public static final Set openFolders = new HashSet<>();

	private PlayerService playerService;

	private boolean folderLoaded;

	private Slider seekSlider, seekSlider2;

	private Button playButton, prevButton, nextButton;

	private FolderModel adapter;

	private ImageButton shuffleButton;

	private CheckBox checkBoxMain, advancedEffectsCheckbox, hz432Checkbox;

	private CheckBox shuffleCheckBox;

    private boolean dragSortEnabled;

    private int carModeTextColor, carModeStrokeColor;

	private MenuItem menuItemSleep, addItem, searchMenuItem;

	private AppState browserState;

	private ImageView albumArtView;

	private TextView currentTimeView, carModeTotalTime;

	private TextView activePresetLabel, titleText2, artistLabel, albumLabel, emptyText, bitrateTitleText;

    private TextView messageText, effectsLabel, bitrateText, albumText;

	private Slider preampSlider, balanceSlider;

	private LinearLayout playingNowLayout, bottomBar2;

	public int pageLimit = 18;

	private TableLayout eqPresetTable;

	private OutlineTextView titleText;

	private MyViewFlipper viewFlipper;
	
	private boolean isPaused = false;
	
	/**
	 * Holds the activity only weakly, so queued messages don't keep a finished activity in memory.
	 * Messages that arrive after it is collected or destroyed are dropped.
	 */
	private static class BrowserHandler extends Handler {

		private final WeakReference<FolderBrowser> browserRef;

		public BrowserHandler(FolderBrowser m) {
			browserRef = new WeakReference<FolderBrowser>(m);
		}

		@Override
		public void handleMessage(Message msg) {			
			FolderBrowser m = browserRef.get();
			if (m != null && ! m.destroyed) {
				m.processMessage(msg);
			}
		}
	};

	/**
	 * Runs the task on the shared thread pool instead of the default serial executor, so it
	 * doesn't wait behind other AsyncTasks.
	 */
	static class ServiceTaskRunner {

		@SuppressLint("NewApi")
		static void executeOnPool(final AsyncTask<PlayerService, Integer, Void> task, final PlayerService srvc) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PlayerService[]{srvc});
		}
	}

	static class VoidTaskRunner {

		@SuppressLint("NewApi")
		static void execute(final AsyncTask<Void, Void, Void> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

    private enum ViewMode {
        PLAYING_NOW_VIEW, LIST_VIEW, EQUALIZER_VIEW, CAR_SPORTS_VIEW
    }

	private enum FabState {		
		INVISIBLE, ADD_ROOT_FOLDER, ADD_PLAYLIST, FINISH_DRAG_SORT
	}

	/**
	 * Wires the equalizer, effects, speed and preamp controls from the current AppState. Each
	 * block runs only when the matching AppState support flag is set.
	 */
	private void initEqualizerViews() {
		if (AppState.equalizerSupported) {
			bottomBar2 = (LinearLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.equalizer_panel);
			activePresetLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_title);
			eqPresetTable = (TableLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_preset_table);
		}
		if (AppState.equalizerSupported) {
			checkBoxMain = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.eq_enabled_checkbox);
			checkBoxMain
					.setText(browserState.eqEnabled ? de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_on
							: de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_off);
			checkBoxMain.setChecked(browserState.eqEnabled);
			checkBoxMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    checkBoxMain
							.setText(isChecked ? de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_on
									: de.calbeto.musicfolderplayer.donatg.R.string.equalizer_checkbox_off);

					browserState.eqEnabled = isChecked;

					if (playerService != null) {
						playerService.refreshAudioSession();
					}
					applySettings();
				}
			});

		}
		// If the layout has no effects label, virtualizer and reverb support are switched off in
		// the static AppState flags. Later checks, including the ones below, then skip those
		// controls.
		if (AppState.equalizerSupported
				&& (AppState.virtualizerSupported || AppState.presetReverbSupported)) {
			effectsLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.effects_label);
			if (effectsLabel == null) {
				AppState.virtualizerSupported = false;
				AppState.presetReverbSupported = false;
			} else {
				effectsLabel.setVisibility(View.VISIBLE);
			}
		}

		if (AppState.equalizerSupported && AppState.virtualizerSupported) {
			final TextView virtualizerLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_label);
			if (virtualizerLabel != null) {
				// The stored virtualizer value is 100 times the slider position. For example, a
				// stored 1000 is shown as 10.
				virtualizerLabel.setText(getString(de.calbeto.musicfolderplayer.donatg.R.string.virtualizer_checkbox)
						+ ": " + browserState.virtualizerValue / 100);
			}
			virtualizerLabel.setVisibility(View.VISIBLE);
			final LinearLayout virtualizerLayout = (LinearLayout) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_panel);
			if (virtualizerLayout != null) {
				virtualizerLayout.setVisibility(View.VISIBLE);
			}

			final Slider virtualizerSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.virtualizer_slider);
			if (virtualizerSlider != null) {
				virtualizerSlider.setValue(browserState.virtualizerValue / 100, false);
				virtualizerSlider.setOnThumbPressedListener(new Slider.b() {

					@Override
					public void b_() {
						// store the settings once the thumb is released after a change
						if (browserState != null && browserState.virtualizerChanged) {
							applySettings();
						}

						browserState.virtualizerChanged = false;
					}

					@Override
					public void a_() {
					}
				});
				virtualizerSlider.setOnPositionChangeListener(new Slider.a_2() {

					@Override
					public void a(Slider slider, boolean p1, float p2, float p3, int p4, int newValue) {
						// Reacts only to user moves that change the position. Updates made by
						// setValue don't set the changed flag.
						if (p1 && p4 != newValue) {

							browserState.virtualizerChanged = true;

							if (playerService != null) {
								if (virtualizerLabel != null) {
									virtualizerLabel
											.setText(getString(de.calbeto.musicfolderplayer.donatg.R.string.virtualizer_checkbox) + ": "
													+ newValue);
								}
								// Scales back to the stored unit: slider position 10 sends 1000.
								playerService.setBassBoostStrength(newValue * 100);
							}
						}
					}
				});
			}
		}
		if (AppState.equalizerSupported && AppState.presetReverbSupported) {
			// This field holds the reverb checkbox. Its state is saved as reverbActive.
			shuffleCheckBox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.reverb_checkbox);

			if (shuffleCheckBox != null) {

				shuffleCheckBox.setVisibility(View.VISIBLE);
				shuffleCheckBox.setChecked(browserState.reverbActive);
				shuffleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if (playerService != null) {
							playerService.setVirtualizerEnabled(arg1);
						}
						browserState.reverbActive = arg1;
						applySettings();
					}
				});
			}
		}

		if (AppState.equalizerSupported) {
			buildPresetButtons();
		}

        // Below Jelly Bean the advanced-effects, speed and preamp controls are never looked up and
        // their fields stay null. The helpers below check the SDK level or null fields before
        // using them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

		final TextView requirementsLabel = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.advanced_requirements_label);
		if (requirementsLabel != null) {
			requirementsLabel.setVisibility(View.GONE);
		}

		advancedEffectsCheckbox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.advanced_effects_checkbox);
		advancedEffectsCheckbox.setVisibility(View.VISIBLE);
		advancedEffectsCheckbox.setChecked(browserState.isAdvancedEffectsEnabled());
		advancedEffectsCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (playerService != null) {
					// The warning is shown at most once. The flag is set before the dialog opens.
					if (! browserState.advancedEffectsWarningShown) {
						browserState.advancedEffectsWarningShown = true;
						showAdvancedEffectsWarning();
					}
					final boolean isChecked = ((CheckBox) view).isChecked();
					setAdvancedControlsEnabled(isChecked);
					browserState.setAdvancedEffectsEnabled(isChecked);
					// Reopens the current track so that the player picks up the changed setting.
					playerService.reopenCurrentTrack(isChecked);
				}
			}
		});
		
		hz432Checkbox = (CheckBox) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.checkbox_432hz_mode);
		hz432Checkbox.setVisibility(View.VISIBLE);
		hz432Checkbox.setChecked(browserState.is432HzEnabled());
		hz432Checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (playerService != null) {					
					boolean isChecked = ((CheckBox) view).isChecked();
					// Turning 432 Hz mode on disables the speed controls, because the parameter
					// here means "disabled".
					setSpeedControlsEnabled(isChecked);
					browserState.set432HzEnabled(isChecked);
					playerService.reopenWithAltPlayer(isChecked);
				}
			}
		});

		final LinearLayout immediateLayout = (LinearLayout) findViewById(R.id.speed_panel);

		immediateLayout.setVisibility(View.VISIBLE);

		final float speed = browserState.getPlaybackSpeed();

		final TextView speedLeft = (TextView) findViewById(R.id.speed_label_left);
		
		speedLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Each button press changes the speed by 0.1. Presses that would go below 0.3 are
				// ignored.
				float newSpeed = browserState.getPlaybackSpeed() - 0.1f;
				if (newSpeed < 0.3f) {
					return;
				}
				setPlaybackSpeed(newSpeed);				
            }
        });
		
		final TextView speedRight = (TextView) findViewById(R.id.speed_label_right);
		
		speedRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// simply ignore if too big:
				float newSpeed = browserState.getPlaybackSpeed() + 0.1f;
				// Presses that would go above 2.0 are ignored.
				if (newSpeed > 2.0f) {
					return;
				}
				setPlaybackSpeed(newSpeed);
            }
        });

		emptyText = (TextView) findViewById(R.id.speed_label);
		emptyText.setVisibility(View.VISIBLE);

		emptyText.setText(String.format("%s %.1f X",
										getString(R.string.advanced_effects_speed_label),
                speed));

		balanceSlider = (Slider) findViewById(R.id.speed_slider);
		// slider positions 0..175 stand for speeds from 0.3 upwards in steps of 0.01
		balanceSlider.setValueRange(0, 175, false);
		balanceSlider.setVisibility(View.VISIBLE);
		
		// Converts speed to slider position, truncating toward zero. For example, a speed of 1.0
		// gives about position 70, and 1.5 gives about 120.
		int segment = (int)((speed - 0.3f) * 100);
		balanceSlider.setValue(segment, false);

		balanceSlider.setOnPositionChangeListener(new Slider.a_2() {

			@Override
			public void a(Slider slider, boolean fromUser, float oldValue,
						  float newValue, int oldPos, int newPos) {

				// Skips changes made through setValue, so syncing the slider from code doesn't
				// feed back into setPlaybackSpeed.
				if (!fromUser) {
					return;
				}

                // Position 70 is 1.0, and position 175 is 2.05. Speeds strictly between 0.9 and
                // 1.1 are snapped to exactly 1.0.
                float speed = 0.3f + (newPos / 100f);
				// snap to normal speed close to 1.0
				if (speed > 0.9 && speed < 1.1f) {
					speed = 1.0f;
				}

				setPlaybackSpeed(speed);
			}
		});
		
		balanceSlider.setOnThumbPressedListener(new Slider.b() {

			@Override
			public void b_() {
				// Applies the same mapping and snap on release, so the final speed matches what
				// was shown during the drag.
				final float speed = 0.3f + balanceSlider.getValue() / 100f;
				setPlaybackSpeed(speed > 0.9 && speed < 1.1f ? 1.0f : speed);
			}

			@Override
			public void a_() {
			}
		});

		final float preampFactor = browserState.getPreampFactor();

		messageText = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.preamp_label);
		messageText.setVisibility(View.VISIBLE);

		messageText.setText(String.format("%s %.2f",
				getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label),
				preampFactor));

		preampSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.preamp_slider);
		// Slider positions 0..200 stand for preamp factors 1.00..3.00. For example, position 50 is
		// a factor of 1.50.
		preampSlider.setValueRange(0, 200, false);
		preampSlider.setVisibility(View.VISIBLE);

		int segment2 = (int)((preampFactor * 100f) - 100);
		preampSlider.setValue(segment2, false);

		preampSlider.setOnPositionChangeListener(new Slider.a_2() {

			@Override
			public void a(Slider slider, boolean fromUser, float oldValue,
						  float newValue, int oldPos, int newPos) {

				if (!fromUser) {
					return;
				}

                // While dragging, the new factor only goes to the service. It is saved on release.
                float preamp = (100 + newPos) / 100f;

				// als text anzeigen:
				messageText.setText(String.format("%s %.2f",
						getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));

				if (playerService != null) {

					playerService.setAltVolumeRight(preamp);
				}
			}
		});
		
		preampSlider.setOnThumbPressedListener(new Slider.b() {

			@Override
			public void b_() {
				
				float preamp = (preampSlider.getValue() + 100f) / 100f;				

				messageText.setText(String.format("%s %.2f",
						getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));
				
				// Saves the factor only when it differs from the stored one.
				if (preamp != browserState.getPreampFactor()) {

					if (playerService != null) {
						playerService.setAltVolumeRight(preamp);
					}
					browserState.setPreampFactor(preamp);
				}
			}

			@Override
			public void a_() {
			}
		});
		
		final LinearLayout boostLayout = (LinearLayout) findViewById(R.id.volume_boost_panel);

		boostLayout.setVisibility(View.VISIBLE);

		// Brings the checkbox and the enabled state of the advanced controls in line with the
		// stored setting.
		setAdvancedEffectsChecked(browserState.isAdvancedEffectsEnabled());
	}
	
	/**
	 * Sends the speed to the service when one is bound and saves it if it changed. It then updates
	 * the label and moves the slider without triggering its user listener.
	 */
	private void setPlaybackSpeed (float newSpeed) {

        if (playerService != null) {
			playerService.setAltVolumeLeft(newSpeed);
        }
		if (newSpeed != browserState.getPlaybackSpeed()) {
			browserState.setPlaybackSpeed(newSpeed);
		}
		// als text anzeigen:
		emptyText.setText(String.format("%s %.1f X",
				getString(R.string.advanced_effects_speed_label), newSpeed));

		int segment = (int)((newSpeed - 0.3f) * 100);
		balanceSlider.setValue(segment, false);
	}

	private void setAdvancedEffectsChecked (boolean isChecked) {
        // Returns silently when the advanced controls were never set up, for example below Jelly
        // Bean.
        if (advancedEffectsCheckbox == null || emptyText == null || balanceSlider == null) {
            return;
        }
		advancedEffectsCheckbox.setChecked(isChecked);
		setAdvancedControlsEnabled(isChecked);
	}
	
	private void set432HzChecked (boolean isChecked) {
        if (hz432Checkbox == null || emptyText == null || balanceSlider == null) {
            return;
        }
		hz432Checkbox.setChecked(isChecked);
	}
	
	private void updateSpeedLabel(float speed) {

        if (emptyText == null || balanceSlider == null) {
            return;
        }

		emptyText.setText(String.format("%s %.1f X", getString(R.string.advanced_effects_speed_label),speed));

		int segment = (int)((speed - 0.3f) * 100);
		balanceSlider.setValue(segment, false);
	}

	private void updatePreampLabel (float preamp) {
        if (messageText == null || preampSlider == null) {
            return;
        }

		messageText.setText(String.format("%s %.2f",
				getString(de.calbeto.musicfolderplayer.donatg.R.string.advanced_effects_preamp_label), preamp));

		int segment = (int)((preamp * 100f) - 100);
		preampSlider.setValue(segment, false);
	}
	
	/**
	 * The speed label and slider stay disabled while 432 Hz mode is on, even when advanced effects
	 * are enabled. The preamp controls follow only isEnabled.
	 */
	private void setAdvancedControlsEnabled (boolean isEnabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

		hz432Checkbox.setEnabled(isEnabled);
		
		boolean is432Enabled = browserState.is432HzEnabled();

		emptyText.setEnabled(isEnabled && !is432Enabled);
		balanceSlider.setEnabled(isEnabled && !is432Enabled);
		messageText.setEnabled(isEnabled);
		preampSlider.setEnabled(isEnabled);

	}
	
	/**
	 * Passing true disables the speed controls, and passing false enables them.
	 */
	private void setSpeedControlsEnabled (boolean isDisabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }


		emptyText.setEnabled(!isDisabled);
		balanceSlider.setEnabled(!isDisabled);

	}

	/**
	 * Binds the car-mode views to the current track: cover, title, times, seek bar and buttons.
	 */
	private void initCarModeViews() {

		albumArtView = (ImageView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_image);
		if (albumArtView != null) {
			loadCoverArt(albumArtView, true);
		}

		seekSlider = (Slider) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_progress_bar);
		// The seek range covers the current track duration, so slider positions share the unit of
		// that value.
		seekSlider.setValueRange(0, getPlayerDuration(), false);

		titleText = (OutlineTextView) findViewById(R.id.car_mode_title_text_scroller);

		if (titleText != null) {
			// Keeps the outline stroke at least 1 pixel, even when 2 dp converts to less.
			int strokeWidth = dpToPx(2.0F, this);
			if (strokeWidth < 1) {
				strokeWidth = 1;
			}

			titleText.setTextColor(getResources().getColor(carModeTextColor));
			titleText.setStrokeColor(getResources().getColor(carModeStrokeColor));
			titleText.setStrokeWidth(strokeWidth);
			titleText.outlineEnabled = true;
			titleText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the initial touch switches to the list view and consumes the event. All
					// other actions are passed on.
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					showListView();
					return true;
				}
			});
        }

		viewFlipper = (MyViewFlipper) findViewById(R.id.car_mode_title_text_roller);

		if (viewFlipper != null) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_up_out));
	
			viewFlipper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					showListView();
					return true;
				}
			});
		}

		updateTrackDisplay();

		albumText = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_current_time);
		carModeTotalTime = (TextView) findViewById(de.calbeto.musicfolderplayer.donatg.R.id.car_mode_total_time);

		if (carModeTotalTime != null) {
			// A trackDuration of 0 means no duration is known. The total time stays blank and the
			// seek panel is hidden.
			if (browserState.trackDuration != 0) {
				carModeTotalTime.setText(FolderModel.formatDuration(getPlayerDuration()));
			} else {
				carModeTotalTime.setText("");
			}
		}

		// The adapter is given both seek sliders and both time views so it can update them during
		// playback. It can still be null at this point.
		if (adapter != null) {
			adapter.setProgressViews(seekSlider2, seekSlider, currentTimeView, albumText);
		}

		playingNowLayout = (LinearLayout) findViewById(R.id.car_mode_seekbar_panel);

		if (playingNowLayout != null) {
			if (browserState.trackDuration != 0) {
				playingNowLayout.setVisibility(View.VISIBLE);
			}
			else {
				playingNowLayout.setVisibility(View.GONE);
			}
		}

		// Runs after the slider and time views are bound, so the current position is shown in
		// them.
		setPlaybackPosition(getPlayerPosition(), false);

		setupCarModeButtons();
		setupCarModeSeekButtons();
	}

}
