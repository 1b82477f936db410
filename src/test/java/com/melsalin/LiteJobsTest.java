/*
 * Works against a sample document that setUp opens in a TreeTextPaneActivity, so the App's shared
 * document, its current note ID and its search result object are the state that the menus and
 * tasks read and write. One test checks that the gated menu items and encrypted paths bring up a
 * restriction alert and start nothing. The others call the attachment pane, the find-all and
 * find-next tasks and the sort dialog directly. The search helpers replace app.objSearchRes before
 * each task, because the tasks take their query from it. After starting a task or confirming a
 * dialog, the tests call Docs.idle() before asserting.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs behind the Lite restriction: their menus keep refusing, and their code works when started.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	/** path, Projects, Alpha, Alpha one, Beta, Ideas, Idea one, Diary */
	private String[] d;
	private TreeTextPaneActivity tree;

	@Before
	public void setUp() throws Exception
	{
		Docs.runTasksAtOnce();
		app = (App) RuntimeEnvironment.getApplication();
		// Later steps look up the IDs in d through app.document, so they depend on this activity
		// having opened the sample.
		d = Docs.makeSample(tmp.getRoot(), "lite.ncdb");
		Intent intent = new Intent(app, TreeTextPaneActivity.class).putExtra(TreePaneFragment.DOC_PATH, d[0]);
		tree = Robolectric.buildActivity(TreeTextPaneActivity.class, intent).setup().get();
		Docs.idle();
	}

	private String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private TreePaneFragment treeFragment()
	{
		// The tree pane is the fragment in the activity's R.id.titles container.
		return (TreePaneFragment) tree.getSupportFragmentManager().findFragmentById(R.id.titles);
	}

	@Test
	public void menusKeepTheLiteRestriction()
	{
		shadowOf(tree).clickMenuItem(R.id.menu_search);
		assertEquals(tree.getString(R.string.lite_mode_restriction2), message());
		for (int nItem : new int[] { TreeTextPaneActivity.CTX_MENU_ID_ATTACHMENTS, TreeTextPaneActivity.CTX_MENU_ID_SORT })
		{
			// Clearing the record first makes message() read the alert raised by this item, not
			// the one left over from the previous step.
			ShadowAlertDialog.reset();
			// Both context items are tried on the Projects note, which is looked up by its tree
			// ID.
			tree.onContextItemSelected(Docs.contextItem(nItem, 0, app.document.getNoteTreeID(d[1])));
			assertEquals(tree.getString(R.string.lite_mode_restriction2), message());
		}
		// None of the refused items starts an activity.
		assertNull(shadowOf(tree).getNextStartedActivity());

		Intent encrypted = new Intent(app, TreeTextPaneActivity.class).putExtra(TreePaneFragment.DOC_PATH, new File(tmp.getRoot(), "x.ncde").getPath());
		// Opening an .ncde path is refused with the other restriction text, lite_mode_restriction.
		// The file does not have to exist for this.
		Robolectric.buildActivity(TreeTextPaneActivity.class, encrypted).setup();
		assertEquals(tree.getString(R.string.lite_mode_restriction), message());
	}

	@Test
	public void attachmentPaneListsAddsOpensAndDeletes() throws Exception
	{
		// d[4] is Beta, which starts with one attachment in the sample.
		Intent intent = new Intent(tree, AttachmentPane.class).putExtra(AttachmentPane.NOTE_ID, d[4]);
		AttachmentPane pane = Robolectric.buildActivity(AttachmentPane.class, intent).setup().get();
		ListView list = (ListView) pane.findViewById(R.id.listTags);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("plan.txt", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// Sizes are shown with units, so 8 bytes reads "8 B".
		assertEquals("8 B", ((TextView) row.findViewById(R.id.text2)).getText().toString());

		File extra = tmp.newFile("extra.bin");
		Files.write(extra.toPath(), new byte[2048]);
		// Adding an attachment starts FileDialog. The test feeds back a result itself instead of
		// running that activity.
		shadowOf(pane).clickMenuItem(R.id.add_attachment);
		Intent dialog = shadowOf(pane).getNextStartedActivity();
		assertEquals(FileDialog.class.getName(), dialog.getComponent().getClassName());
		shadowOf(pane).receiveResult(dialog, AttachmentPane.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, extra.getPath()));
		Docs.idle();
		assertEquals(2, list.getAdapter().getCount());
		// The 2048-byte file shows as "2.0 kB", which is 2048 / 1024 with one decimal place.
		assertEquals("2.0 kB", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text2)).getText().toString());

		// External storage is marked mounted before the attachment is opened, because the copy
		// below is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list.performItemClick(null, 0, 0);
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		// Confirming writes the attachment under notecase/temp in external storage and starts an
		// ACTION_VIEW intent for that copy.
		File temp = new File(Environment.getExternalStorageDirectory(), "notecase/temp/plan.txt");
		assertEquals("the plan", new String(Files.readAllBytes(temp.toPath())));
		Intent view = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(temp.getPath(), view.getData().getPath());
		// Returning from the viewer deletes the temporary copy.
		shadowOf(pane).receiveResult(view, AttachmentPane.RESULT_OK, null);
		assertFalse(temp.exists());

		// Deleting row 0 twice removes both attachments, because the second row moves up to
		// position 0.
		pane.onContextItemSelected(Docs.contextItem(AttachmentPane.CTX_MENU_ID_DELETE, 0, 0));
		pane.onContextItemSelected(Docs.contextItem(AttachmentPane.CTX_MENU_ID_DELETE, 0, 0));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, app.document.getAttachmentCount(d[4]));

		ListView treeList = TreeTest.list(tree);
		// Row 3 belongs to d[4], and its child 2 is the attachment flag. The flag stays visible
		// after the deletes until refreshAttFlag reads the count again.
		assertEquals(View.VISIBLE, TreeTest.row(treeList, 3).getChildAt(2).getVisibility());
		treeFragment().refreshAttFlag(d[4]);
		assertEquals(View.INVISIBLE, TreeTest.row(treeList, 3).getChildAt(2).getVisibility());
	}

	private List<String> findAll(String strText, boolean bCaseSensitive)
	{
		// Each call starts from a fresh NcSearchRes, so flags from an earlier search do not carry
		// over.
		app.objSearchRes = app.document.new NcSearchRes();
		app.objSearchRes.strText = strText;
		app.objSearchRes.bCaseSensitive = bCaseSensitive;
		tree.new FindAllTask().execute();
		Docs.idle();
		// FindAllTask reports its hits by starting ListPane. The helper builds that activity from
		// the started intent and collects its titles.
		ListPane pane = Robolectric.buildActivity(ListPane.class, shadowOf(tree).getNextStartedActivity()).setup().get();
		ListView list = (ListView) pane.findViewById(R.id.listTags);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add((String) list.getAdapter().getItem(i));
		return titles;
	}

	@Test
	public void findAllListsTheNotesThatContainTheText()
	{
		// Case matters here: "alpha" matches the two Alpha notes only when case is ignored.
		assertEquals(Arrays.asList("Alpha", "Alpha one"), findAll("alpha", false));
		assertEquals(Arrays.asList(), findAll("alpha", true));
		// "one" with case finds a note in each of two branches, listed in tree order.
		assertEquals(Arrays.asList("Alpha one", "Idea one"), findAll("one", true));
	}

	private void findNext(String strText)
	{
		app.objSearchRes = app.document.new NcSearchRes();
		app.objSearchRes.strText = strText;
		app.objSearchRes.nOffset = 0;
		tree.new FindNextTask().execute();
		Docs.idle();
	}

	@Test
	public void findNextSelectsTheNextMatchOrSaysThereIsNone()
	{
		// Tapping a row starts an activity. It is drained here so that later checks see only what
		// the search starts.
		TreeTest.tap(TreeTest.list(tree), "Projects");
		shadowOf(tree).getNextStartedActivity();
		findNext("one");
		// After Projects, the first match for "one" is Alpha one, which becomes the App's current
		// note.
		assertEquals(d[3], app.strCurNoteID);

		findNext("idea one text");
		// A match inside note text opens the editor on Idea one, with the selection starting at
		// offset 0.
		Intent editor = shadowOf(tree).getNextStartedActivity();
		assertEquals(d[6], editor.getStringExtra(TextPaneActivity.NOTE_ID));
		assertEquals(0L, editor.getLongExtra(TextPaneFragment.TEXT_SELECTION_START, -1));

		findNext("nowhere");
		// When nothing more matches, the task shows an alert.
		assertEquals(tree.getString(R.string.search_no_more_results), message());
	}

	@Test
	public void editorSearchTasksListMatchesAndMoveToTheNextOne()
	{
		app.strCurNoteID = d[3];
		TextPaneActivity editor = Robolectric.buildActivity(TextPaneActivity.class,
				new Intent(app, TextPaneActivity.class).putExtra(TextPaneActivity.NOTE_ID, d[3])).setup().get();
		app.objSearchRes = app.document.new NcSearchRes();
		app.objSearchRes.strText = "text";
		editor.new FindAllTask().execute();
		Docs.idle();
		// Find all from the editor passes its hit list to ListPane as NOTES_LIST, and "text" gives
		// seven entries.
		assertEquals(7, shadowOf(editor).getNextStartedActivity().getStringArrayListExtra(ListPane.NOTES_LIST).size());

		// With titles excluded, find next stays in this note's text and selects the match from 10
		// to 14, the four characters of "text".
		app.objSearchRes.bSearchTitle = false;
		editor.new FindNextTask().execute();
		Docs.idle();
		TextView field = (TextView) editor.findViewById(R.id.Editor);
		assertEquals(10, field.getSelectionStart());
		assertEquals(14, field.getSelectionEnd());

		app.objSearchRes = app.document.new NcSearchRes();
		app.objSearchRes.strText = "Diary";
		// A match in another note, Diary, opens a new editor for d[7] and finishes this one.
		editor.new FindNextTask().execute();
		Docs.idle();
		assertEquals(d[7], shadowOf(editor).getNextStartedActivity().getStringExtra(TextPaneActivity.NOTE_ID));
		assertTrue(editor.isFinishing());
	}

	private void sort(String strNoteID, boolean bAscending, boolean bRecursive)
	{
		// sortNotes takes a tree ID rather than a note ID, and it opens the sort dialog.
		treeFragment().sortNotes(app.document.getNoteTreeID(strNoteID));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
		// The first child of the dialog view is the radio group, where child 0 is ascending and
		// child 1 is descending.
		RadioGroup group = (RadioGroup) view.getChildAt(0);
		group.check(group.getChildAt(bAscending ? 0 : 1).getId());
		((CheckBox) view.findViewById(R.id.chkSortRecursive)).setChecked(bRecursive);
		Docs.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void sortOrdersABranchEitherWayRecursivelyOrNot()
	{
		sort(d[1], true, false);
		// Sorting from Projects reorders the top level, while the children of Projects stay Alpha,
		// Beta.
		assertEquals(Arrays.asList("Diary", "Ideas", "Projects"), TreeTest.children(app.document, ""));
		assertEquals(Arrays.asList("Alpha", "Beta"), TreeTest.children(app.document, d[1]));
		// The tree view shows the new order, with Projects still expanded.
		assertEquals(Arrays.asList("Diary", "Ideas", "Projects", "Alpha", "Alpha one", "Beta"), TreeTest.rows(TreeTest.list(tree)));

		// Three children are added to Idea one out of order, so only a recursive sort can put them
		// in order.
		for (String strTitle : new String[] { "a", "c", "b" })
			Docs.note(app.document, d[6], strTitle, "");
		sort(d[1], false, true);
		// A separate NcDocument reads the file back, so the sort must have been saved to disk.
		NcDocument doc = new NcDocument();
		assertTrue(doc.open(d[0], null));
		assertEquals(Arrays.asList("Projects", "Ideas", "Diary"), TreeTest.children(doc, ""));
		assertEquals(Arrays.asList("Beta", "Alpha"), TreeTest.children(doc, d[1]));
		// A descending recursive sort applies to every level, down to the new children of Idea
		// one.
		assertEquals(Arrays.asList("c", "b", "a"), TreeTest.children(doc, d[6]));
		doc.close();
	}
}
