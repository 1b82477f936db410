/*
 * Runs the Preferences activity and checks that the summaries show stored values and that edits
 * reach the matching App getters. It also checks that the shortcut-key dialog records a pressed
 * key only when a hardware keyboard is present. Values are changed through the Preference objects
 * themselves, and the summaries update in response. Each call to screen() builds a new activity,
 * which is how the tests show that a value outlasts one screen.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@SuppressWarnings("deprecation")
	private static PreferenceScreen screen()
	{
		// getPreferenceScreen is deprecated on PreferenceActivity, hence the suppression.
		return Robolectric.buildActivity(Preferences.class).setup().get().getPreferenceScreen();
	}

	@Test
	public void everySettingIsShownAndStored()
	{
		App app = (App) RuntimeEnvironment.getApplication();
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		@SuppressWarnings("deprecation")
		PreferenceScreen screen = controller.get().getPreferenceScreen();
		// The default summaries are the version, an empty-value label for the unset host, port
		// 57201 and font scale 1.0.
		assertEquals("1.0", screen.findPreference("versionPref").getSummary());
		assertEquals(app.getString(R.string.prefs_empty_value), screen.findPreference("syncHost").getSummary());
		assertEquals("57201", screen.findPreference("syncPort").getSummary());
		assertEquals("1.0", screen.findPreference("scaleFontSize").getSummary());

		((EditTextPreference) screen.findPreference("syncHost")).setText("sync.example");
		((EditTextPreference) screen.findPreference("syncPort")).setText("6000");
		((EditTextPreference) screen.findPreference("syncUser")).setText("ann");
		((EditTextPreference) screen.findPreference("syncPass")).setText("secret");
		((EditTextPreference) screen.findPreference("scaleFontSize")).setText("1.5");
		// setText stores each value at once, and App reads it back: the port as an int and the
		// scale as a float.
		assertEquals("sync.example", app.getSyncServer());
		assertEquals(6000, app.getSyncPort());
		assertEquals("ann", app.getSyncUser());
		assertEquals("secret", app.getSyncPass());
		assertEquals(1.5f, app.getFontSizeScaleFactorPref(), 0.001);
		assertEquals("6000", screen.findPreference("syncPort").getSummary());
		// The password summary shows a hidden-value label instead of the text.
		assertEquals(app.getString(R.string.prefs_hidden_value), screen.findPreference("syncPass").getSummary());

		String[] checks = { "createDebugLog", "confirmDocumentClose", "confirmSavingNoteChanges", "fontTreeViewSmall",
				"textResizeImages", "textStretchImages", "cameraQualPref", "showRecentFilesNameOnly", "fontRecentFilesSmall" };
		for (String strKey : checks)
		{
			CheckBoxPreference check = (CheckBoxPreference) screen.findPreference(strKey);
			// Every box is flipped from its default. The first three read false afterwards, so
			// they default to on, and the rest read true, so they default to off.
			check.setChecked(!check.isChecked());
		}
		assertFalse(app.getCreateDebugLogPref() || app.getConfirmDocumentClosePref() || app.getConfirmSavingNoteChangesPref());
		// After the pause, a log write must not create the debug log file, because createDebugLog
		// is now off.
		controller.pause();
		LogBuffer.getInstance().Log("PreferencesTest", "debug log is off");
		assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "nc_pro_debug.log").exists());
		assertTrue(app.getFontTreeViewSmallPref() && app.getTextViewResizeImages() && app.getTextViewStretchImages()
				&& app.getHighQualityCameraPref() && app.getShowRecentFilesNameOnlyPref() && app.getFontRecentFilesSmallPref());
	}

	private static AlertDialog openShortcutDialog(PreferenceScreen screen)
	{
		Preference key = screen.findPreference("keyDeleteNote");
		// Finds the row of keyDeleteNote in the root adapter and clicks it there, which opens the
		// shortcut dialog. The loop keeps going after the match, but only one row matches.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
		{
			if (screen.getRootAdapter().getItem(i) == key)
				screen.onItemClick(null, null, i, 0);
		}
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	@Config(qualifiers = "qwerty")
	public void shortcutKeyDialogStoresThePressedKey()
	{
		// The qwerty qualifier gives the device a hardware keyboard, so the field is enabled and
		// no warning is shown.
		PreferenceScreen screen = screen();
		AlertDialog dialog = openShortcutDialog(screen);
		EditText field = (EditText) dialog.findViewById(R.id.txtShortcutKey);
		assertEquals(View.GONE, dialog.findViewById(R.id.textWarning).getVisibility());
		// Ctrl with X is shown and stored as "Ctrl + X".
		field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
		assertEquals("Ctrl + X", field.getText().toString());
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ctrl + X", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyDeleteNote", ""));
		assertEquals("Ctrl + X", screen.findPreference("keyDeleteNote").getSummary());
		// Reopening the dialog on a fresh screen and confirming without pressing a key keeps the
		// stored shortcut.
		openShortcutDialog(screen());
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ctrl + X", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("keyDeleteNote", ""));
	}

	@Test
	public void shortcutKeyNeedsAHardwareKeyboard()
	{
		AlertDialog dialog = openShortcutDialog(screen());
		// Without the qualifier there is no hardware keyboard, so the field is disabled and the
		// warning text says why.
		assertFalse(dialog.findViewById(R.id.txtShortcutKey).isEnabled());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_no_hardware_keyboard),
				((TextView) dialog.findViewById(R.id.textWarning)).getText().toString());
	}
}
