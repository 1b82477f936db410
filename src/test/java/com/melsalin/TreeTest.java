/*
 * Tests the document tree screen on a sample document with 7 notes, read and checked both through
 * the rows shown and by reopening the file with a fresh NcDocument. setUp puts the sample first in
 * the recent list, so open() reaches the tree the way a user would, by tapping that entry on the
 * main screen. The static helpers list, row, rows, tap and children are also used by SyncTest. A
 * row's child 0 is the expander, child 1 the title and child 2 the attachment marker. Menu and
 * context-menu actions are fired straight into the activity and then checked against the document.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalin.droid.DroidWriter;
import com.melsalin.treeview.TreeViewList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TreeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	/** path, Projects, Alpha, Alpha one, Beta, Ideas, Idea one, Diary */
	private String[] d;
	private ActionMain main;

	@Before
	public void setUp() throws Exception
	{
		Docs.runTasksAtOnce();
		app = (App) RuntimeEnvironment.getApplication();
		d = Docs.makeSample(tmp.getRoot(), "tree.ncdb");
		// open() taps position 0 of the recent list, which this entry fills.
		app.mru_AddEntry(d[0]);
	}

	/** Starts the tree screen the way the launcher does, by tapping the recent document. */
	private TreeTextPaneActivity open()
	{
		main = Robolectric.buildActivity(ActionMain.class).setup().get();
		((ListView) main.findViewById(R.id.listTags)).performItemClick(null, 0, 0);
		TreeTextPaneActivity tree = Robolectric.buildActivity(TreeTextPaneActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Docs.idle();
		return tree;
	}

	static TreeViewList list(TreeTextPaneActivity tree)
	{
		return (TreeViewList) tree.findViewById(R.id.mainTreeView);
	}

	static ViewGroup row(ListView list, int nPosition)
	{
		return (ViewGroup) list.getAdapter().getView(nPosition, null, list);
	}

	static List<String> rows(ListView list)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) row(list, i).getChildAt(1)).getText().toString());
		return titles;
	}

	static void tap(ListView list, String strTitle)
	{
		// The position is looked up by title, so the title must be visible and only its first
		// match is used.
		int nPosition = rows(list).indexOf(strTitle);
		list.performItemClick(null, nPosition, list.getAdapter().getItemId(nPosition));
		Docs.idle();
	}

	private void context(TreeTextPaneActivity tree, int nItem, String strNoteID)
	{
		// Context items are picked by the note's tree ID, not its note ID. This is why the ID is
		// converted through the document.
		tree.onContextItemSelected(Docs.contextItem(nItem, 0, app.document.getNoteTreeID(strNoteID)));
		Docs.idle();
	}

	static void answerPrompt(String strText)
	{
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(strText);
		Docs.press(AlertDialog.BUTTON_POSITIVE);
	}

	private List<String> children(String strParent)
	{
		return children(app.document, strParent);
	}

	static List<String> children(NcDocument doc, String strParent)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < doc.getChildCount(strParent); i++)
			titles.add(doc.getNoteTitle(doc.getChild(strParent, i)));
		return titles;
	}

	/**
	 * Reading the file through a new NcDocument shows what was actually saved, not what the app
	 * holds in memory. The caller closes it.
	 */
	private NcDocument reopened()
	{
		NcDocument doc = new NcDocument();
		assertTrue(doc.open(d[0], null));
		return doc;
	}

	@Test
	public void rowsFollowTheDocumentWithTheCollapsedBranchHidden()
	{
		TreeViewList list = list(open());
		// Idea one is missing because its parent Ideas is collapsed in the sample.
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Beta", "Ideas", "Diary"), rows(list));
		// Expanded parents show a minus sign (U+2212), collapsed ones show "+" and leaves show an
		// empty string.
		assertEquals("\u2212", ((TextView) row(list, 0).getChildAt(0)).getText().toString());
		assertEquals("+", ((TextView) row(list, 4).getChildAt(0)).getText().toString());
		assertEquals("", ((TextView) row(list, 5).getChildAt(0)).getText().toString());
		// The left padding grows with depth: Alpha one is deeper than Alpha, which is deeper than
		// Projects.
		assertTrue(row(list, 2).getPaddingLeft() > row(list, 1).getPaddingLeft());
		assertTrue(row(list, 1).getPaddingLeft() > row(list, 0).getPaddingLeft());
		// The marker is visible on Beta only, so Beta is the note in the sample with attachments.
		assertEquals(View.VISIBLE, row(list, 3).getChildAt(2).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 1).getChildAt(2).getVisibility());
		assertEquals(d[0], app.mru_GetEntry(0));
	}

	@Test
	public void smallFontPreferenceShrinksTheRows()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fontTreeViewSmall", true).commit();
		TreeTextPaneActivity tree = open();
		TextView title = (TextView) row(list(tree), 0).getChildAt(1);
		// With the preference set, the title text is 14 sp, so its pixel size is 14 times
		// scaledDensity. For example, at a scaledDensity of 1.5 it is 21 px.
		assertEquals(14 * tree.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
	}

	@Test
	public void tapInSinglePaneOpensTheNoteEditor()
	{
		TreeTextPaneActivity tree = open();
		assertFalse(tree.isDualPane());
		tap(list(tree), "Beta");
		Intent editor = shadowOf(tree).getNextStartedActivity();
		assertEquals(TextPaneActivity.class.getName(), editor.getComponent().getClassName());
		// In single-pane mode, a tap starts a separate editor for the note and also makes it the
		// current note.
		assertEquals(d[4], editor.getStringExtra(TextPaneActivity.NOTE_ID));
		assertEquals(d[4], app.strCurNoteID);
	}

	@Test
	public void expandCollapseAndAllAreSavedInTheDocument()
	{
		TreeViewList list = list(open());
		// Clicking the expander of row 4, Ideas, shows Idea one, and the expanded state is written
		// to the file at once.
		row(list, 4).getChildAt(0).performClick();
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Beta", "Ideas", "Idea one", "Diary"), rows(list));
		assertTrue(reopened().getNoteExpanded(d[5]));
		row(list, 0).getChildAt(0).performClick();
		// Collapsing Projects hides its three descendants, while Ideas stays expanded.
		assertEquals(Arrays.asList("Projects", "Ideas", "Idea one", "Diary"), rows(list));
		assertFalse(reopened().getNoteExpanded(d[1]));

		TreeTextPaneActivity tree = (TreeTextPaneActivity) list.getContext();
		shadowOf(tree).clickMenuItem(R.id.context_menu_collapse_all);
		// Collapse all leaves only the root notes visible.
		assertEquals(Arrays.asList("Projects", "Ideas", "Diary"), rows(list));
		NcDocument doc = reopened();
		assertFalse(doc.getNoteExpanded(d[2]) || doc.getNoteExpanded(d[5]));
		doc.close();
		shadowOf(tree).clickMenuItem(R.id.context_menu_expand_all);
		assertEquals(7, rows(list).size());
		doc = reopened();
		assertTrue(doc.getNoteExpanded(d[1]) && doc.getNoteExpanded(d[2]) && doc.getNoteExpanded(d[5]));
		doc.close();
	}

	@Test
	public void optionsMenuAddsChildSiblingAndRootNotes()
	{
		TreeTextPaneActivity tree = open();
		TreeViewList list = list(tree);
		tap(list, "Alpha");
		shadowOf(tree).clickMenuItem(R.id.add_note_child);
		// An empty title adds no note.
		answerPrompt("");
		assertEquals(Arrays.asList("Alpha one"), children(d[2]));
		shadowOf(tree).clickMenuItem(R.id.add_note_child);
		answerPrompt("Gamma");
		assertEquals(Arrays.asList("Alpha one", "Gamma"), children(d[2]));
		// The new note becomes the current note, which is why the sibling step below starts from a
		// fresh tap.
		assertEquals("Gamma", app.document.getNoteTitle(app.strCurNoteID));

		tap(list, "Alpha one");
		shadowOf(tree).clickMenuItem(R.id.add_note_sibling);
		answerPrompt("Delta");
		// A sibling is put directly after the selected note, not at the end of its parent.
		assertEquals(Arrays.asList("Alpha one", "Delta", "Gamma"), children(d[2]));
		shadowOf(tree).clickMenuItem(R.id.add_note_root);
		answerPrompt("Zeta");
		// Root notes are added at the end of the root level.
		assertEquals(Arrays.asList("Projects", "Ideas", "Diary", "Zeta"), children(""));
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Delta", "Gamma", "Beta", "Ideas", "Diary", "Zeta"), rows(list));
		// Deleting Diary removes it from the visible rows straight away.
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_DELETE, d[7]);
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Delta", "Gamma", "Beta", "Ideas", "Zeta"), rows(list));

		NcDocument doc = reopened();
		assertEquals("Delta", doc.getNoteTitle(doc.getChild(d[2], 1)));
		doc.close();
	}

	@Test
	public void contextMenuAddsRenamesMovesAndDeletes()
	{
		TreeTextPaneActivity tree = open();
		TreeViewList list = list(tree);
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_ADD, d[4]);
		answerPrompt("Beta child");
		assertEquals(Arrays.asList("Beta child"), children(d[4]));
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_RENAME, d[7]);
		answerPrompt("Journal");
		assertTrue(rows(list).contains("Journal"));

		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_UP, d[4]);
		assertEquals(Arrays.asList("Beta", "Alpha"), children(d[1]));
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_DOWN, d[4]);
		assertEquals(Arrays.asList("Alpha", "Beta"), children(d[1]));
		// Moving Alpha one left takes it out of Alpha and places it right after Alpha under
		// Projects.
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_LEFT, d[3]);
		assertEquals(Arrays.asList("Alpha", "Alpha one", "Beta"), children(d[1]));
		// Moving Journal right makes it the first child of the sibling before it, Ideas, and the
		// rows then show Ideas expanded.
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_RIGHT, d[7]);
		assertEquals(Arrays.asList("Journal", "Idea one"), children(d[5]));
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Beta", "Beta child", "Ideas", "Journal", "Idea one"), rows(list));
		// Beta child is the only child of Beta, the last note under Projects. Moving it down puts
		// it at root level, directly after Projects.
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_DOWN, app.document.getChild(d[4], 0));
		assertEquals(Arrays.asList("Projects", "Beta child", "Ideas"), children(""));
		// Deleting Ideas also removes Journal and Idea one, which leaves 5 notes.
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_DELETE, d[5]);
		assertEquals(Arrays.asList("Projects", "Beta child"), children(""));
		assertEquals(Arrays.asList("Projects", "Alpha", "Alpha one", "Beta", "Beta child"), rows(list));

		NcDocument doc = reopened();
		assertEquals(5, doc.getNoteCount());
		assertEquals("Beta child", doc.getNoteTitle(doc.getChild("", 1)));
		assertFalse(doc.getNoteExists(d[7]));
		doc.close();
	}

	@Test
	public void deleteFromMenuAndFromTheShortcutKey()
	{
		// The shortcut is read from this preference text when the tree screen is built, so it must
		// be set before open().
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyDeleteNote", "Ctrl + D").commit();
		TreeTextPaneActivity tree = open();
		tap(list(tree), "Diary");
		shadowOf(tree).clickMenuItem(R.id.delete_item);
		assertEquals(Arrays.asList("Projects", "Ideas"), children(""));

		tap(list(tree), "Beta");
		KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
		tree.onKeyDown(KeyEvent.KEYCODE_D, key);
		Docs.idle();
		// Ctrl+D deletes the selected note, Beta.
		assertEquals(Arrays.asList("Alpha"), children(d[1]));
		KeyEvent plain = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D, 0);
		tree.onKeyDown(KeyEvent.KEYCODE_D, plain);
		Docs.idle();
		// Plain D without Ctrl deletes nothing, so the count stays at 7 minus Diary and Beta.
		assertEquals(5, app.document.getNoteCount());
	}

	@Test
	public void desktopShortcutIsBroadcast()
	{
		TreeTextPaneActivity tree = open();
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_CREATE_SHORTCUT, d[4]);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the one sent by this action.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ActionMain.class.getName(), target.getComponent().getClassName());
		// The shortcut opens ActionMain with the document path as the Uri path and the note ID as
		// the fragment, the same form that StartMain builds from -Ddoc.
		assertEquals(d[0], target.getData().getPath());
		assertEquals(d[4], target.getData().getFragment());
	}

	@Test
	public void readOnlyDocumentRefusesEdits()
	{
		// The flag is set and saved through a separate document before open(), so the tree screen
		// loads it as read-only.
		NcDocument doc = reopened();
		doc.setDocumentReadOnly(true);
		doc.close();
		TreeTextPaneActivity tree = open();
		shadowOf(tree).clickMenuItem(R.id.add_note_root);
		assertEquals(tree.getString(R.string.txt_read_only_document), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_DELETE, d[7]);
		context(tree, TreeTextPaneActivity.CTX_MENU_ID_MOVE_UP, d[7]);
		// The delete and move actions on a read-only document leave the root notes unchanged.
		assertEquals(Arrays.asList("Projects", "Ideas", "Diary"), children(""));
	}

	@Test
	@Config(qualifiers = "land")
	public void swipeShowsTagsAndAPickedTagListsItsNotes()
	{
		NcDocument doc = reopened();
		((FormatLoaderNcdb) doc.getLoader()).setNoteTags(d[6], "work");
		doc.close();
		TreeTextPaneActivity tree = open();
		TreeViewList list = list(tree);
		long t = SystemClock.uptimeMillis();
		int[] xs = { 20, 120, 220, 320 };
		for (int i = 0; i < xs.length; i++)
		{
			// A down, two moves and an up event, 10 ms apart at the same height, form a 300 px
			// swipe to the right, from x=20 to x=320.
			int nAction = (i == 0) ? MotionEvent.ACTION_DOWN : (i == xs.length - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, nAction, xs[i], 100, 0));
		}
		assertEquals(tree.getString(R.string.swipe_to_tags_view), ShadowToast.getTextOfLatestToast());
		Intent tagsIntent = shadowOf(tree).getNextStartedActivity();
		assertEquals(TagsPane.class.getName(), tagsIntent.getComponent().getClassName());

		TagsPane tags = Robolectric.buildActivity(TagsPane.class, tagsIntent).setup().get();
		ListView tagList = (ListView) tags.findViewById(R.id.listTags);
		assertEquals("home", tagList.getAdapter().getItem(0));
		// Position 1 is "work", because "home" is listed first.
		tagList.performItemClick(null, 1, 1);
		shadowOf(tree).receiveResult(tagsIntent, TagsPane.RESULT_OK, shadowOf(tags).getResultIntent());

		Intent listIntent = shadowOf(tree).getNextStartedActivity();
		ListPane notes = Robolectric.buildActivity(ListPane.class, listIntent).setup().get();
		ListView noteList = (ListView) notes.findViewById(R.id.listTags);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < noteList.getAdapter().getCount(); i++)
			items.add(noteList.getAdapter().getItem(i));
		assertEquals(Arrays.asList("Alpha", "Diary", "Idea one"), items);
		// Position 2 is Idea one in the list of notes tagged "work".
		noteList.performItemClick(null, 2, 2);
		shadowOf(tree).receiveResult(listIntent, ListPane.RESULT_OK, shadowOf(notes).getResultIntent());
		assertEquals(d[6], app.strCurNoteID);
		// The picked note is loaded into the editor in the same screen, not in a separate
		// activity.
		assertEquals("Idea one text", ((DroidWriter) tree.findViewById(R.id.Writer)).getEditor().getText().toString());
		assertEquals(rows(list).indexOf("Idea one"), list.getCheckedItemPosition());
	}

	@Test
	public void backAsksToCloseAndRemembersDontAskAgain()
	{
		TreeTextPaneActivity tree = open();
		tree.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tree.getString(R.string.close_doc_confirmation), shadowOf(confirm).getMessage());
		assertFalse(tree.isFinishing());
		((CheckBox) shadowOf(confirm).getView().findViewById(R.id.checkbox)).setChecked(true);
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tree.isFinishing());
		assertFalse(app.getConfirmDocumentClosePref());

		TreeTextPaneActivity again = open();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With the preference off, Back closes the screen at once, without a dialog.
		assertTrue(again.isFinishing());
	}

	@Test
	public void saveAsCopiesTheDocumentAndReloadsIt()
	{
		TreeTextPaneActivity tree = open();
		shadowOf(tree).clickMenuItem(R.id.menu_save_as);
		Intent dialogIntent = shadowOf(tree).getNextStartedActivity();
		// The current file is passed as the one name the dialog must not overwrite.
		assertEquals(d[0], dialogIntent.getStringExtra(FileDialog.NO_OVERWRITE_FILE));

		String strCopy = new File(tmp.getRoot(), "copy.ncdb").getPath();
		shadowOf(tree).receiveResult(dialogIntent, TreeTextPaneActivity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, strCopy));
		Docs.idle();
		// After the copy, the document in memory refers to the new file.
		assertEquals(strCopy, app.document.getPath());
		assertEquals(6, rows(list(tree)).size());
		NcDocument copy = new NcDocument();
		assertTrue(copy.open(strCopy, null));
		assertEquals(7, copy.getNoteCount());
		copy.close();

		// A path ending in .ncde gets the restriction message instead of a copy.
		shadowOf(tree).receiveResult(dialogIntent, TreeTextPaneActivity.RESULT_OK,
				new Intent().putExtra(FileDialog.RESULT_PATH, new File(tmp.getRoot(), "copy.ncde").getPath()));
		assertEquals(tree.getString(R.string.lite_mode_restriction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noteSelectDialogReturnsThePickedNote()
	{
		// The document is opened straight into the app, because the dialog reads the tree from
		// app.document, not from an intent.
		app.document.open(d[0], null);
		NoteSelectDialog dialog = Robolectric.buildActivity(NoteSelectDialog.class).setup().get();
		Docs.idle();
		ListView list = (ListView) dialog.findViewById(R.id.mainTreeView);
		// OK with no note picked shows a message and keeps the dialog open.
		dialog.onSaveOKClicked(null);
		assertEquals(dialog.getString(R.string.note_select_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(dialog.isFinishing());
		tap(list, "Beta");
		dialog.onSaveOKClicked(null);
		assertTrue(dialog.isFinishing());
		assertEquals(d[4], shadowOf(dialog).getResultIntent().getStringExtra(NoteSelectDialog.RESULT_NOTE));
	}
}
