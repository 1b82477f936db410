/*
 * Robolectric tests for ActionMain. They cover its recent-documents list and context menu, the
 * intents it sends to open a document in TreeTextPaneActivity, the open and new flows through
 * FileDialog, menu entries, settings read on resume, and the crash handler. Each test starts with
 * two sample documents made in a temporary folder and added to the recent list, with second added
 * last. Background tasks are set to run at once, so each test waits only on the main looper.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionMainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	/**
	 * Results of Docs.makeSample: index 0 is the file path and the rest are note IDs, e.g. 5 is
	 * Ideas and 6 is Idea one.
	 */
	private String[] first;
	private String[] second;

	@Before
	public void setUp() throws Exception
	{
		// Must run before anything starts a background task, so that task runs on the calling
		// thread.
		Docs.runTasksAtOnce();
		app = (App) RuntimeEnvironment.getApplication();
		first = Docs.makeSample(tmp.getRoot(), "first.ncdb");
		second = Docs.makeSample(tmp.getRoot(), "second.ncdb");
		// second is added last, so it is expected at the top of the list.
		app.mru_AddEntry(first[0]);
		app.mru_AddEntry(second[0]);
	}

	private static String rowText(ListView list, int nPosition)
	{
		// Builds a fresh row view, expected to be a TextView, and reads its text.
		return ((TextView) list.getAdapter().getView(nPosition, null, list)).getText().toString();
	}

	@Test
	public void listsRecentDocumentsAndTapOpensOne()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listTags);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(second[0], rowText(list, 0));
		assertEquals(first[0], rowText(list, 1));

		// Position 1 is first, because the newest entry is at position 0.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(TreeTextPaneActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(first[0], started.getStringExtra(TreePaneFragment.DOC_PATH));
		// For an existing file, DOC_DO_LOAD is true; the new-document flow sends false.
		assertTrue(started.getBooleanExtra(TreePaneFragment.DOC_DO_LOAD, false));
	}

	@Test
	public void recentListFollowsNameAndFontPreferences()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("showRecentFilesNameOnly", true).putBoolean("fontRecentFilesSmall", true).commit();
		// This entry is added last and becomes row 0. The folder name contains a dot, yet the row
		// reads notes, while second.ncdb shows as second.
		app.mru_AddEntry(new File(tmp.getRoot(), "v1.0/notes").getPath());
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listTags);
		assertEquals("notes", rowText(list, 0));
		assertEquals("second", rowText(list, 1));
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		// The small font is 14 sp, compared in pixels through scaledDensity.
		assertEquals(14 * main.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);
	}

	@Test
	public void contextMenuRemovesAnEntryAndClearsTheList()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listTags);
		// Remove on row 0 drops the newest entry, second, from both the stored list and the
		// adapter.
		main.onContextItemSelected(Docs.contextItem(ActionMain.CTX_MENU_ID_REMOVE, 0, 0));
		assertEquals(Arrays.asList(first[0]), app.mru_LoadList(false));
		assertEquals(1, list.getAdapter().getCount());

		// Clear empties the whole list, whatever row is passed.
		main.onContextItemSelected(Docs.contextItem(ActionMain.CTX_MENU_ID_CLEAR, 0, 0));
		assertEquals(0, app.mru_LoadList(false).size());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void shortcutIntentOpensItsDocumentAtItsNote()
	{
		// A shortcut carries the document path as the URI path and the note ID as the fragment;
		// second[6] is Idea one, under the collapsed Ideas.
		Intent shortcut = new Intent(Intent.ACTION_VIEW, new Uri.Builder().fragment(second[6]).path(second[0]).build());
		ActionMain main = Robolectric.buildActivity(ActionMain.class, shortcut).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(second[0], started.getStringExtra(TreePaneFragment.DOC_PATH));
		assertEquals(second[6], started.getStringExtra(TreePaneFragment.NOTE_SELECTION));

		Robolectric.buildActivity(TreeTextPaneActivity.class, started).setup();
		Docs.idle();
		assertEquals(second[6], app.strCurNoteID);
		// Selecting a note under a collapsed parent leaves that parent, second[5], expanded.
		assertTrue(app.document.getNoteExpanded(second[5]));
		assertTrue(app.document.isOpen());
	}

	@Test
	public void documentLinkLeftByTheTreeScreenIsOpened()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		// With no pending document link, the tree result starts nothing.
		main.onActivityResult(ActionMain.REQUEST_TREE, ActionMain.RESULT_OK, new Intent());
		assertNull(shadowOf(main).getNextStartedActivity());

		app.strOpenDocLink = first[0];
		main.onActivityResult(ActionMain.REQUEST_TREE, ActionMain.RESULT_OK, new Intent());
		assertEquals(first[0], shadowOf(main).getNextStartedActivity().getStringExtra(TreePaneFragment.DOC_PATH));
		// The link is used up: it is cleared once the tree screen is started.
		assertNull(app.strOpenDocLink);
	}

	@Test
	public void openThroughFileDialogStartsTheTree()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		app.setLastFileOpenDirectory(tmp.getRoot().getPath());
		shadowOf(main).clickMenuItem(R.id.menu_open);
		// The open menu item starts FileDialog in open mode, listing the last used directory.
		Intent dialogIntent = shadowOf(main).getNextStartedActivity();
		assertTrue(dialogIntent.getBooleanExtra(FileDialog.MODE_OPEN, false));

		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, dialogIntent).setup().get();
		ListView files = (ListView) dialog.findViewById(R.id.lstFiles);
		assertEquals(3, files.getAdapter().getCount());  // "..", first.ncdb, second.ncdb (plan.txt filtered out)
		// Position 1 is first.ncdb; clicking it finishes the dialog with that path as its result.
		files.performItemClick(null, 1, 1);
		assertTrue(dialog.isFinishing());
		// Delivers the dialog's result intent to ActionMain under the same request intent.
		shadowOf(main).receiveResult(dialogIntent, FileDialog.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals(first[0], shadowOf(main).getNextStartedActivity().getStringExtra(TreePaneFragment.DOC_PATH));
	}

	@Test
	public void newThroughFileDialogCreatesAnEmptyDocument()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		app.setLastFileOpenDirectory(tmp.getRoot().getPath());
		shadowOf(main).clickMenuItem(R.id.menu_new);
		Intent dialogIntent = shadowOf(main).getNextStartedActivity();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, dialogIntent).setup().get();
		((TextView) dialog.findViewById(R.id.file_name)).setText("fresh");
		// The typed name gets the .ncdb extension, as strPath below expects.
		dialog.findViewById(R.id.buttonOK).performClick();
		shadowOf(main).receiveResult(dialogIntent, FileDialog.RESULT_OK, shadowOf(dialog).getResultIntent());

		String strPath = new File(tmp.getRoot(), "fresh.ncdb").getPath();
		Intent tree = shadowOf(main).getNextStartedActivity();
		assertEquals(strPath, tree.getStringExtra(TreePaneFragment.DOC_PATH));
		// DOC_DO_LOAD false makes the tree screen create the file instead of loading it.
		assertFalse(tree.getBooleanExtra(TreePaneFragment.DOC_DO_LOAD, true));
		Robolectric.buildActivity(TreeTextPaneActivity.class, tree).setup();
		Docs.idle();
		assertEquals(strPath, app.document.getPath());
		assertEquals(0, app.document.getNoteCount());
		// The new file becomes the top recent entry.
		assertEquals(strPath, app.mru_GetEntry(0));

		// Opening the path in a separate NcDocument shows that the empty document was written to
		// disk.
		NcDocument check = new NcDocument();
		assertTrue(check.open(strPath, null));
		assertEquals(0, check.getNoteCount());
		check.close();

		// A path inside a folder that does not exist makes creation fail, and the alert names that
		// path.
		String strBad = new File(tmp.getRoot(), "missing/bad.ncdb").getPath();
		shadowOf(main).receiveResult(dialogIntent, FileDialog.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, strBad));
		assertEquals("Failed to create the file: " + strBad, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void newEncryptedDocumentShowsTheLiteRestriction()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		Intent result = new Intent().putExtra(FileDialog.RESULT_PATH, new File(tmp.getRoot(), "secret.ncde").getPath());
		// A .ncde path is refused with the lite-mode message before any file is made or any screen
		// is started.
		main.onActivityResult(ActionMain.REQUEST_NEW, ActionMain.RESULT_OK, result);
		assertEquals(main.getString(R.string.lite_mode_restriction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(new File(tmp.getRoot(), "secret.ncde").exists());
	}

	@Test
	public void menuStartsSettingsAndSyncDownload()
	{
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_sync_download);
		assertEquals(SyncListPane.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumeLoadsTheDeleteShortcutAndScreenSize()
	{
		// The shortcut is stored as its display string and parsed back when the screen resumes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyDeleteNote", "Ctrl + D").commit();
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		assertEquals("Ctrl + D", app.keyNoteDelete.getDisplayString());
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, app.nScreenWidthPx);
		assertEquals(main.getResources().getDisplayMetrics().density, app.nScreenDensity, 0.001);
	}

	@Test
	public void crashAndDebugLogsAreWritten() throws Exception
	{
		Robolectric.buildActivity(ActionMain.class).setup();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof ActionMain.CrashHandler);
		// The handler is called directly, so the test thread is not ended by a real throw.
		new ActionMain.CrashHandler(app, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// The crash log is written under external storage and holds the crashed at header and the
		// exception's message.
		String strCrash = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ActionMain.CRASH_LOG_FILE).toPath()));
		assertTrue(strCrash.contains("crashed at"));
		assertTrue(strCrash.contains("boom"));

		// The debug log already holds the entry written during onCreate.
		String strDebug = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "nc_pro_debug.log").toPath()));
		assertTrue(strDebug.contains("ActionMain: onCreate"));
	}
}
