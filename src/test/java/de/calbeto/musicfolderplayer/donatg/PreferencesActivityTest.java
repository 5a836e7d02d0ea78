/*
 * Drives the settings screen under Robolectric the way a user would and checks that each change
 * reaches the stored preferences AppState reads. setUp builds a fresh AppState over the emulated
 * storage first and only then starts PreferencesActivity, so the screen meets a new singleton.
 * Each test clicks preference rows through ScreensTestSupport and answers the dialog that opens.
 * Where the click's work is posted, the test idles the main looper. It then calls loadPreferences,
 * so the assertion sees what was written to storage rather than what is held in memory.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Made before the activity is built, so the singleton the screen meets is the new one from
     * freshState.
     */
    private AppState state;
    private PreferencesActivity activity;

    @Before
    public void setUp() throws Exception {
        state = ScreensTestSupport.freshState();
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    @Test
    public void changedSettingIsReadBackByAppState() {
        // One click must turn the option on, so the test expects it to start off.
        ScreensTestSupport.clickPreference(activity, "hideFileExtension");
        state.loadPreferences();
        assertTrue(state.hideFileExtension);
    }

    @Test
    public void exportThenImportRestoresChangedSetting() {
        ScreensTestSupport.clickPreference(activity, "hideFileExtension");
        ScreensTestSupport.clickPreference(activity, "exportPreferences");
        // The export dialog is the newest dialog Robolectric has recorded; it asks for a file
        // name.
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("mfp-backup");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The typed name gets ".json" added, and the file is expected at the root of the emulated
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mfp-backup.json").isFile());

        // The second click turns the option off again, so only the import can make it true before
        // the final check.
        ScreensTestSupport.clickPreference(activity, "hideFileExtension");
        ScreensTestSupport.clickPreference(activity, "importPreferences");
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's first content child is the list of backup files found in storage.
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ScreensTestSupport.clickRow(files, android.R.id.text1, "mfp-backup.json");
        // Closes the dialog the import left open last, then idles the looper so the screen's
        // finish has run before it is checked.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        state.loadPreferences();
        assertTrue(state.hideFileExtension);
    }

    @Test
    public void sliderValueIsSavedAsAppStateReadsIt() {
        ScreensTestSupport.clickPreference(activity, "fontSize");
        SeekBarPreference fontSize = (SeekBarPreference) activity.findPreference("fontSize");
        // Progress is offset from the stored value by the slider's minimum: with a minimum of 10,
        // progress 21 - 10 = 11 stands for a font size of 21.
        fontSize.onProgressChanged(null, 21 - 10, true);
        ((AlertDialog) fontSize.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive click run before the preferences are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        state.loadPreferences();
        assertEquals(21, state.fontSize);
    }

    @Test
    public void emptyExportNameIsRefused() {
        ScreensTestSupport.clickPreference(activity, "exportPreferences");
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("");
        // With an empty name the positive button stays disabled, so no export can start.
        assertFalse(nameDialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void secondsSliderKeepsItsRangeAfterACancelledSwitchToPercent() {
        ScreensTestSupport.clickPreference(activity, "seekButton2"); // stored: 5 seconds back
        SeekBarPreference seekButton = (SeekBarPreference) activity.findPreference("seekButton2");
        ((ViewGroup) dialogRows(seekButton).getChildAt(0)).getChildAt(1).performClick(); // percent
        ((AlertDialog) seekButton.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels the dialog, so the switch to percent must not be kept.
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTestSupport.clickPreference(activity, "seekButton2");
        // The slider's max is the width of its range: seconds from 1 to 99 give 99 - 1 = 98, and
        // the test expects it unchanged after reopening.
        assertEquals(99 - 1, ((SeekBar) dialogRows(seekButton).getChildAt(3)).getMax());
    }

    /** The rows of the slider dialog: unit buttons, direction buttons, value, slider. */
    private static ViewGroup dialogRows(SeekBarPreference preference) {
        // The custom area holds one wrapper whose first child holds the rows; the tests use index
        // 0 for the unit buttons and 3 for the slider.
        ViewGroup custom = (ViewGroup) preference.getDialog().findViewById(android.R.id.custom);
        return (ViewGroup) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
    }
}
