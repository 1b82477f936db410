/*
 * Drives the FileDialog activity under Robolectric against a temporary folder tree, in both open
 * mode and save mode. Each test builds the activity through start(), reads the visible rows
 * through the list adapter, and acts through item clicks, context and options menu items, the back
 * key or the latest alert dialog. Results are checked in the activity's result intent, on disk and
 * in the shared preferences. Every test gets a fresh tree from setUp, so renames and deletes in
 * one test do not affect another.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String strRoot;

	/**
	 * Builds a root holding one visible subfolder with a single .ncdb file inside, one hidden
	 * folder, and four files: two with the filtered extensions, a .txt file the filter must drop,
	 * and a hidden .ncdb file. The open-mode listing expects the hidden file but not the hidden
	 * folder while hidden folders are switched off.
	 */
	@Before
	public void setUp() throws Exception
	{
		strRoot = tmp.getRoot().getPath();
		tmp.newFolder("docs");
		tmp.newFile("docs/inner.ncdb");
		tmp.newFolder(".hidden");
		for (String strName : new String[] { "a.ncdb", "b.ncde", "c.txt", ".h.ncdb" })
			tmp.newFile(strName);
	}

	private ActivityController<FileDialog> start(boolean bOpen, String strNoOverwrite)
	{
		// The filter string lists both document extensions separated by commas. A null
		// no-overwrite path means no file is protected in save mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
				.putExtra(FileDialog.START_PATH, strRoot).putExtra(FileDialog.MODE_OPEN, bOpen)
				.putExtra(FileDialog.FILTER_EXT, ".ncdb,.ncde,").putExtra(FileDialog.NO_OVERWRITE_FILE, strNoOverwrite);
		// setup() takes the activity through create, start and resume, so its views and list are
		// filled before the test reads them.
		return Robolectric.buildActivity(FileDialog.class, intent).setup();
	}

	/**
	 * Returns the row names in display order by reading the "key" entry of each adapter item map.
	 * The cast to a map is unchecked, hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> rows(FileDialog dialog)
	{
		ListView list = (ListView) dialog.findViewById(R.id.lstFiles);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("key"));
		return names;
	}

	/**
	 * Clicks the named row through the list's item-click path with a null view, so the dialog's
	 * handler works from the position alone. The name must be listed, because indexOf gives -1
	 * otherwise.
	 */
	private static void click(FileDialog dialog, String strName)
	{
		ListView list = (ListView) dialog.findViewById(R.id.lstFiles);
		list.performItemClick(null, rows(dialog).indexOf(strName), 0);
	}

	private static String location(FileDialog dialog)
	{
		// The label includes its prefix text, for example "Location: /" at the file system root.
		return ((TextView) dialog.findViewById(R.id.txtPath)).getText().toString();
	}

	private static AlertDialog latestDialog()
	{
		// Robolectric records the most recently shown alert dialog, so this returns whatever
		// prompt the last action opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void openModeListsFoldersThenFilteredFilesAndNavigates()
	{
		FileDialog dialog = start(true, null).get();
		// In open mode the OK button is hidden, because clicking a file row finishes the dialog.
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonOK).getVisibility());
		// Rows are ordered "..", then folders, then files. ".h.ncdb" comes before "a.ncdb" because
		// '.' sorts before 'a', and c.txt is left out by the extension filter.
		assertEquals(Arrays.asList("..", "docs", ".h.ncdb", "a.ncdb", "b.ncde"), rows(dialog));

		click(dialog, "docs");
		assertEquals(Arrays.asList("..", "inner.ncdb"), rows(dialog));
		// The location keeps a trailing slash after the folder name.
		assertTrue(location(dialog).endsWith("docs/"));
		click(dialog, "..");
		assertEquals(Arrays.asList("..", "docs", ".h.ncdb", "a.ncdb", "b.ncde"), rows(dialog));
		click(dialog, "docs");
		// In a subfolder the back key goes up one level instead of closing the dialog, which
		// brings back the five root rows.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(5, rows(dialog).size());

		// In open mode a file click finishes at once with RESULT_OK and the full path in
		// RESULT_PATH.
		click(dialog, "a.ncdb");
		assertTrue(dialog.isFinishing());
		assertEquals(FileDialog.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(strRoot + "/a.ncdb", shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void hiddenFoldersToggleFromTheContextMenu()
	{
		FileDialog dialog = start(true, null).get();
		// Showing hidden folders adds ".hidden", which sorts before "docs" for the same reason the
		// hidden file sorts first.
		dialog.onContextItemSelected(Docs.contextItem(R.id.context_menu_show_hidden, 1, 1));
		assertEquals(Arrays.asList("..", ".hidden", "docs", ".h.ncdb", "a.ncdb", "b.ncde"), rows(dialog));
		// A second dialog is started only to read the "MelsaLin" preferences, which shows the
		// choice is stored and not just held by the first activity.
		assertTrue(start(true, null).get().getSharedPreferences("MelsaLin", 0).getBoolean("ShowHiddenFiles", false));
		dialog.onContextItemSelected(Docs.contextItem(R.id.context_menu_hide_hidden, 1, 1));
		assertFalse(rows(dialog).contains(".hidden"));
	}

	@Test
	public void optionsMenuGoesToRootAndToStorage()
	{
		FileDialog dialog = start(true, null).get();
		// At the file system root there is no ".." row.
		shadowOf(dialog).clickMenuItem(R.id.context_menu_goto_root);
		assertEquals("Location: /", location(dialog));
		assertFalse(rows(dialog).contains(".."));
		// goto_sdcard moves to the external storage directory that Environment reports.
		shadowOf(dialog).clickMenuItem(R.id.context_menu_goto_sdcard);
		assertEquals(dialog.getString(R.string.file_dialog_location_label) + Environment.getExternalStorageDirectory().getAbsolutePath(),
				location(dialog));

		FileDialog other = start(true, null).get();
		// Points external storage at a folder that does not exist. The next lines show that the
		// dialog then stays in its start folder, where "a.ncdb" can still be picked.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(strRoot, "removed").toPath());
		shadowOf(other).clickMenuItem(R.id.context_menu_goto_sdcard);
		click(other, "a.ncdb");
		assertEquals(strRoot + "/a.ncdb", shadowOf(other).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void contextMenuRenamesAndDeletesFiles()
	{
		App app = (App) RuntimeEnvironment.getApplication();
		// This MRU entry lets the delete step below check that deleting a file also removes it
		// from the recent list.
		app.mru_AddEntry(strRoot + "/b.ncde");
		FileDialog dialog = start(true, null).get();
		// Rename opens a prompt whose custom view is the name field.
		dialog.onContextItemSelected(Docs.contextItem(FileDialog.CTX_MENU_ID_RENAME_FILE, rows(dialog).indexOf("a.ncdb"), 0));
		AlertDialog prompt = latestDialog();
		((EditText) shadowOf(prompt).getView()).setText("renamed.ncdb");
		// Confirming renames the file on disk and refreshes the listing.
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(strRoot, "renamed.ncdb").exists());
		assertFalse(new File(strRoot, "a.ncdb").exists());
		assertTrue(rows(dialog).contains("renamed.ncdb"));

		// Delete asks for confirmation first. The positive button removes the file, its row and
		// its MRU entry.
		dialog.onContextItemSelected(Docs.contextItem(FileDialog.CTX_MENU_ID_DELETE_FILE, rows(dialog).indexOf("b.ncde"), 0));
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(strRoot, "b.ncde").exists());
		assertFalse(rows(dialog).contains("b.ncde"));
		assertEquals(0, app.mru_LoadList(false).size());
	}

	@Test
	public void saveModeAddsTheExtensionAndGuardsExistingFiles()
	{
		// b.ncde is passed as the file that must not be overwritten.
		FileDialog dialog = start(false, strRoot + "/b.ncde").get();
		EditText name = (EditText) dialog.findViewById(R.id.file_name);
		// A new save starts with the name "untitled.ncdb".
		assertEquals("untitled.ncdb", name.getText().toString());

		name.setText("");
		// An empty name is refused with an alert instead of finishing the dialog.
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals(dialog.getString(R.string.file_dialog_invalid_name), shadowOf(latestDialog()).getMessage());

		name.setText("b");
		// Picking the .ncde format appends that extension to the bare name "b".
		dialog.onPickFormat(dialog.findViewById(R.id.btnPickFormat));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.format_ncde));
		assertEquals("b.ncde", name.getText().toString());
		dialog.findViewById(R.id.buttonOK).performClick();
		// Saving over the protected file is refused, and the dialog stays open.
		assertEquals(dialog.getString(R.string.err_save_over_own_document), shadowOf(latestDialog()).getMessage());
		assertFalse(dialog.isFinishing());

		// "a" resolves to the existing a.ncdb, so an overwrite prompt appears. Confirming it
		// finishes the dialog with that path.
		name.setText("a");
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals(dialog.getString(R.string.file_dialog_overwrite_prompt), shadowOf(latestDialog()).getMessage());
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isFinishing());
		assertEquals(strRoot + "/a.ncdb", shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void saveModeAndTypedNameSurviveRecreation()
	{
		ActivityController<FileDialog> controller = start(false, null);
		((EditText) controller.get().findViewById(R.id.file_name)).setText("kept");
		// recreate() rebuilds the activity as a configuration change would. The save mode and the
		// typed name must both survive it.
		controller.recreate();
		FileDialog dialog = controller.get();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonOK).getVisibility());
		assertEquals("kept", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
		// "kept" has no extension, so OK adds .ncdb. No file of that name exists, so the result is
		// set without a prompt.
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals(strRoot + "/kept.ncdb", shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}
}
