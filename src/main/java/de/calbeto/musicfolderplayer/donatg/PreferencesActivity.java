/*
 * Builds the settings screen from R.xml.preferences and wires listeners that enable or disable
 * dependent options as their controlling values change: the dark file icon follows the color
 * scheme, the two autoplay options follow folder progress, and the folder options follow the view
 * mode and the two audio-folder checkboxes. It also opens RootFoldersActivity to edit root
 * folders, and exports or imports preferences through a name dialog or a file chooser, reporting
 * the outcome in an info dialog. Everything relies on the AppState instance fetched in onCreate;
 * if there is none, setup stops right after the XML is loaded and change events are ignored. While
 * the screen is visible it listens for shared preference changes and asks AppState to reload
 * preferences and refresh the notification when a notification key changes.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared app state; when no instance existed at creation this stays null, no click or change
     * listeners get registered, and onSharedPreferenceChanged does nothing.
     */
    private AppState settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);

        settings = AppState.getExistingInstance();
        // Returning here leaves the preferences editable but without any of the enabling rules or
        // buttons wired below.
        if (settings == null)
            return;
        // define action for browse folder button
        Preference browse_button = findPreference(
                "choose_root_folder_preference");
        browse_button
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // This activity does not override onActivityResult, so the result code is
                        // not read; RootFoldersActivity stores its edited list in
                        // AppState.pendingRootFolders instead.
                        PreferencesActivity.this.startActivityForResult(
                                new Intent(PreferencesActivity.this,
                                        RootFoldersActivity.class), 0);
                        return true;
                    }
                });

        final Preference darkFileIconPreference = findPreference(
                "darkFileIcon");
        // Initial state comes from the stored scheme; the listener below keeps it in step when the
        // user picks another scheme.
        darkFileIconPreference.setEnabled(settings.colorScheme.equals("dark"));
        Preference colorScheme = findPreference(
                "colorScheme");
        colorScheme
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        // Any value other than "dark", including null, disables the icon option.
                        if (newValue != null
                                && newValue.toString().equals("dark")) {
                            darkFileIconPreference.setEnabled(true);
                        } else
                            darkFileIconPreference.setEnabled(false);
                        // Returning true lets the new value be saved; false would reject the
                        // change.
                        return true;
                    }
                });
        // Below Jelly Bean (API 16), gapless playback is disabled and the notification seek-button
        // option is removed from its sub-screen; each lookup is null-checked so a missing key is
        // skipped.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Preference gaplessPreference = findPreference("gaplessPlayback");
            if (gaplessPreference != null)
                gaplessPreference.setEnabled(false);
            Preference seekButtonsPreference = findPreference("showNotificationSeekButtons");
            if (seekButtonsPreference != null) {
                PreferenceScreen ps = (PreferenceScreen) findPreference("notification_preferences");
                if (ps != null)
                    ps.removePreference(seekButtonsPreference);
            }
        }
        
        final CheckBoxPreference autoplayFolderPreference = (CheckBoxPreference) findPreference("autoplayFolder");
        final CheckBoxPreference autoplayFilePreference = (CheckBoxPreference) findPreference("autoplayFile");
        // With progress saving set to "do_not_save", both autoplay options start greyed out.
        if (autoplayFolderPreference != null &&
        		settings.folderProgress.equals("do_not_save")) {
        	autoplayFolderPreference.setEnabled(false);
        	autoplayFilePreference.setEnabled(false);
        }
        ListPreference folderProgressPreference = (ListPreference) findPreference("folderProgress");
        folderProgressPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		// For example, choosing "do_not_save" disables both autoplay checkboxes and any
        		// other value enables them again.
        		boolean doNotSave = newValue.toString().equals("do_not_save");
        		if (autoplayFolderPreference != null) autoplayFolderPreference.setEnabled(!doNotSave);
        		if (autoplayFilePreference != null) autoplayFilePreference.setEnabled(!doNotSave);
        		return true;
        	}
        });

		final CheckBoxPreference useCustomFoldersPreference = (CheckBoxPreference) findPreference("useCustomAudioFolders");
		final CheckBoxPreference groupByFoldersPreference = (CheckBoxPreference) findPreference("groupByAudioFolders");

		final ListPreference viewModePreference = (ListPreference) findPreference("viewMode2");
		viewModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		// The change listener runs before the new value is stored, so the changed value
        		// comes from newValue while the other two are read from the widgets' current
        		// state.
        		updateFolderPreferences(newValue.toString(), useCustomFoldersPreference.isChecked(), groupByFoldersPreference.isChecked());
        		return true;
        	}
        });
		
		useCustomFoldersPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		// getValue still returns the stored view mode, which is right because only this
        		// checkbox is changing.
        		updateFolderPreferences(viewModePreference.getValue().toString(), (Boolean)newValue, groupByFoldersPreference.isChecked());
        		return true;
        	}
        });
		
		groupByFoldersPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		updateFolderPreferences(viewModePreference.getValue().toString(), useCustomFoldersPreference.isChecked(), (Boolean)newValue);
        		return true;
        	}
        });
		
		// Applies the same enabling rules once at startup from the stored values.
		updateFolderPreferences(viewModePreference.getValue(), useCustomFoldersPreference.isChecked(), groupByFoldersPreference.isChecked());
		
        Preference exportPreferences = findPreference("exportPreferences");
		exportPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Prefills the name entered last time; before any export it falls back to
				// AppState.getAppFolderName(false).
				String exportFileName = null;
				if (settings.exportFileName != null)
					exportFileName = settings.exportFileName;
				else
					exportFileName = AppState.getAppFolderName(false);
				// Input is limited to 1 to 50 characters of plain text; the callback runs when the
				// user confirms.
				MaterialDialog dialog = new MaterialDialog.Builder(PreferencesActivity.this)
					.title(R.string.preferences_file_name_title)
					.content(R.string.preferences_file_name_description)
					.inputType(InputType.TYPE_CLASS_TEXT)
					.inputRange(1, 50, R.color.material_error_color)
					.contentGravity(GravityEnum.CENTER)
					.input("", exportFileName, false, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							// The name is kept in AppState before exporting, so the next export
							// prefills it even if this one fails.
							settings.exportFileName = input.toString();
							if (settings.exportFileName != null && settings.exportFileName.length() != 0) {
								// AppState maps the name to a file; on success its absolute path
								// replaces {%EXPORTFILE} in the message.
								File exportFile = AppState.getPreferencesFile(settings.exportFileName);
								boolean success = AppState.exportPreferences(PreferencesActivity.this, exportFile);
								String message = null;
								if (success)
									message = getString(R.string.export_success_message).replace("{%EXPORTFILE}", exportFile.getAbsolutePath());
								else
									message = getString(R.string.export_failed_message);
								showInfoDialog(message).show();
							}
						}
					})
					.negativeText(R.string.cancel)
					.build();
				dialog.show();
				return true;
			}
		});

        Preference importPreferences = findPreference("importPreferences");
		importPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The chooser offers .prefs and .json files.
				FileChooserDialog dialog = new FileChooserDialog(PreferencesActivity.this);
				dialog.addExtension(".prefs");
				dialog.addExtension(".json");
				dialog.setFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
				   @Override
				   public void onFileSelected(File file) {
					   // Directories or files that no longer exist are ignored without any
					   // message.
					   if (file.exists() && file.isFile()) {
						   boolean success = settings.importPreferences(file);
						   String message = null;
						   // Both messages use the {%EXPORTFILE} placeholder, replaced by the
						   // chosen file's path.
						   int messageId = success ? R.string.import_success_message : R.string.import_failed_message;
						   message = getString(messageId).replace("{%EXPORTFILE}", file.getAbsolutePath());
						   AlertDialog alert = showInfoDialog(message);
						   // After a successful import, dismissing the info dialog sends
						   // CLOSE_APPLICATION with a 250 ms delay and finishes this activity; a
						   // failed import only shows the message.
						   if (success) {
							   alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
						        	settings.sendEventDelayed(AppEvent.CLOSE_APPLICATION, 250);
						        	finish();
								}
							   });
						   }
						   alert.show();
					   }
				   }
				});
				dialog.show();
				return true;
			}
		});
    }

	/**
	 * Builds the dialog without showing it, so the import path can attach a dismiss listener
	 * before calling show().
	 */
	private AlertDialog showInfoDialog(String message) {
		return new AlertDialog.Builder(PreferencesActivity.this)
			.setTitle(R.string.info)
			.setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(android.R.string.ok), null)
			.setMessage(message)
			.create();
		
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only keys starting with "showNotification" act; reload is scheduled at 700 ms and the
        // notification update at 1000 ms, so the update comes after the reload.
        if (key != null && settings != null &&
        		key.startsWith("showNotification")) {
        	settings.sendEventDelayed(
            		AppEvent.RELOAD_PREFERENCES, 700);
            		settings
            		.sendEventDelayed(AppEvent.UPDATE_NOTIFICATION, 1000);
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception while reaching the screen's preferences is swallowed so resuming does not
        // fail.
        try {
            // Listen for preference changes while visible
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while paused are not delivered
        // here.
        try {
            // Stop listening for preference changes
            getPreferenceScreen()
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * In "explorer" mode the root-folder button, save-shuffle and detect-new are enabled while
     * group-by and custom-folders are disabled; in any other mode the button follows custom
     * folders and save-shuffle needs both checkboxes, e.g. custom on and group-by off enables the
     * button but not save-shuffle.
     */
    private void updateFolderPreferences(String viewMode, boolean useCustomAudioFolders, boolean groupByAudioFolders) {
        CheckBoxPreference groupByPreference = (CheckBoxPreference) findPreference("groupByAudioFolders");
        CheckBoxPreference useCustomPreference = (CheckBoxPreference) findPreference("useCustomAudioFolders");
        CheckBoxPreference detectNewPreference = (CheckBoxPreference) findPreference("detectNewAudioRootFolders");
        CheckBoxPreference saveShuffleModePreference = (CheckBoxPreference) findPreference("saveShuffleModeOfAudioFolders");
		PreferenceScreen browse_button = (PreferenceScreen) findPreference(
            "choose_root_folder_preference");
		boolean isExplorer = "explorer".equals(viewMode);
		if (isExplorer) {
			browse_button.setEnabled(true);
			saveShuffleModePreference.setEnabled(true);
		} else {
			browse_button.setEnabled(useCustomAudioFolders);
			saveShuffleModePreference.setEnabled(useCustomAudioFolders && groupByAudioFolders);
		}
		groupByPreference.setEnabled(!isExplorer);
		useCustomPreference.setEnabled(!isExplorer);
		detectNewPreference.setEnabled(isExplorer);
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    }
}
