/*
 * Robolectric tests for note editing in the single-pane TextPaneActivity and the dual-pane
 * TreeTextPaneActivity. They cover toolbar formatting and alignment, the colour dialog, saving
 * with and without the confirm prompt, read-only notes, links of each kind, pictures from file,
 * gallery and camera, and a lite-mode limit. Each test opens a fresh sample document in
 * App.document. Saved results are checked by reopening the file in a separate NcDocument, so only
 * what reached disk counts. Screens started for a result are driven by hand: the request is taken
 * from the shadow, the editor is paused, the result is delivered, and the editor is resumed.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melsalin.droid.DroidWriter;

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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	/** path, Projects, Alpha, Alpha one, Beta, Ideas, Idea one, Diary */
	private String[] d;

	@Before
	public void setUp() throws Exception
	{
		// Must run before the document opens or any screen is built, so background work runs on
		// the calling thread.
		Docs.runTasksAtOnce();
		app = (App) RuntimeEnvironment.getApplication();
		d = Docs.makeSample(tmp.getRoot(), "notes.ncdb");
		// The screens under test work on this shared document; reopened() reads the file on its
		// own to check what was saved.
		app.document.open(d[0], null);
	}

	/** Opens a note in the single-pane editor, as the tree screen does. */
	private ActivityController<TextPaneActivity> edit(String strNoteID)
	{
		// Sets the shared current note as well as the intent extra; the idle lets posted loading
		// finish before the test reads the editor.
		app.strCurNoteID = strNoteID;
		Intent intent = new Intent(app, TextPaneActivity.class).putExtra(TextPaneActivity.NOTE_ID, strNoteID);
		ActivityController<TextPaneActivity> controller = Robolectric.buildActivity(TextPaneActivity.class, intent).setup();
		Docs.idle();
		return controller;
	}

	private static DroidWriter writer(android.app.Activity activity)
	{
		// The DroidWriter in the layout holds the EditText that the tests type into and select in.
		return (DroidWriter) activity.findViewById(R.id.Writer);
	}

	private static void select(android.app.Activity activity, int nStart, int nEnd)
	{
		writer(activity).getEditor().setSelection(nStart, nEnd);
	}

	/**
	 * Runs a toolbar item through the toolbar's menu, then idles so posted work finishes.
	 */
	private static void toolbar(android.app.Activity activity, int nItem)
	{
		((Toolbar) activity.findViewById(R.id.toolbar1)).getMenu().performIdentifierAction(nItem, 0);
		Docs.idle();
	}

	private static Editable text(android.app.Activity activity)
	{
		return writer(activity).getEditor().getText();
	}

	/**
	 * Asserts that exactly one span of the type covers the whole text, naming the type on failure,
	 * and returns that span.
	 */
	private static <T> T span(Spanned text, Class<T> type)
	{
		T[] spans = text.getSpans(0, text.length(), type);
		assertEquals(type.getSimpleName(), 1, spans.length);
		return spans[0];
	}

	private NcDocument reopened()
	{
		// A separate NcDocument reads the file from disk, so only saved changes show.
		NcDocument doc = new NcDocument();
		assertTrue(doc.open(d[0], null));
		return doc;
	}

	@Test
	public void noteOpensInTheEditor()
	{
		// d[4] is Beta, whose text is Beta text.
		TextPaneActivity editor = edit(d[4]).get();
		assertEquals("Beta text", text(editor).toString());
		assertEquals("Beta", editor.getTitle().toString());
		assertTrue(writer(editor).getEditor().isEnabled());
	}

	@Test
	@Config(qualifiers = "land")
	public void dualPaneTapLoadsTheNoteBesideTheTree()
	{
		// The land qualifier gives the layout with both panes, so a tap loads the note in place
		// and starts no editor screen.
		Intent intent = new Intent(app, TreeTextPaneActivity.class).putExtra(TreePaneFragment.DOC_PATH, d[0]);
		ActivityController<TreeTextPaneActivity> controller = Robolectric.buildActivity(TreeTextPaneActivity.class, intent).setup();
		TreeTextPaneActivity tree = controller.get();
		Docs.idle();
		assertTrue(tree.isDualPane());
		TreeTest.tap(TreeTest.list(tree), "Beta");
		assertEquals(d[4], app.strCurNoteID);
		assertEquals("Beta text", text(tree).toString());
		// The title joins the file name and the note title.
		assertEquals("notes.ncdb - Beta", tree.getTitle().toString());
		assertNull(shadowOf(tree).getNextStartedActivity());

		// An unsaved edit followed by a tap on another note brings a save prompt; OK saves Beta
		// before Diary loads.
		text(tree).append(" changed");
		TreeTest.tap(TreeTest.list(tree), "Diary");
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Diary text", text(tree).toString());
		assertEquals("Beta text changed", app.document.getNotePlainText(d[4]));

		// Dual-pane mode is checked again on resume: with the contents pane gone, it reports
		// false.
		tree.findViewById(R.id.contents).setVisibility(android.view.View.GONE);
		controller.pause().resume();
		assertFalse(tree.isDualPane());
	}

	@Test
	public void toolbarFormatsTheSelection()
	{
		TextPaneActivity editor = edit(d[4]).get();
		// Selects 0..4, the word Beta.
		select(editor, 0, 4);
		toolbar(editor, R.id.BoldToggle);
		toolbar(editor, R.id.ItalicsToggle);
		toolbar(editor, R.id.UnderlineToggle);
		toolbar(editor, R.id.StrikethroughToggle);
		Editable text = text(editor);
		// Bold and italic are two separate StyleSpans over 0..4.
		assertEquals(2, text.getSpans(0, 4, StyleSpan.class).length);
		assertEquals(4, text.getSpanEnd(span(text, UnderlineSpan.class)));
		assertEquals(0, text.getSpanStart(span(text, StrikethroughSpan.class)));
		assertTrue(writer(editor).getTextModified());

		select(editor, 0, 4);
		// Toggling bold again on the same range removes only the bold span, leaving italic.
		toolbar(editor, R.id.BoldToggle);
		assertEquals(Typeface.ITALIC, span(text, StyleSpan.class).getStyle());

		// Each colour button opens the colour dialog; pickColor sets its bars and presses OK.
		toolbar(editor, R.id.TextColor);
		pickColor(0xFF, 0x00, 0x00);
		assertEquals(Color.RED, span(text, ForegroundColorSpan.class).getForegroundColor());
		toolbar(editor, R.id.TextBkgColor);
		pickColor(0x00, 0x00, 0xFF);
		assertEquals(Color.BLUE, span(text, BackgroundColorSpan.class).getBackgroundColor());

		// Clear formatting removes all five of these span types; alignment is tested afterwards.
		toolbar(editor, R.id.ClearFormatting);
		for (Class<?> type : new Class<?>[] { StyleSpan.class, UnderlineSpan.class, StrikethroughSpan.class,
				ForegroundColorSpan.class, BackgroundColorSpan.class })
			assertEquals(0, text.getSpans(0, text.length(), type).length);

		// Each alignment button replaces the one before, so one AlignmentSpan.Standard is left
		// each time.
		toolbar(editor, R.id.AlignCenterToggle);
		assertEquals(Layout.Alignment.ALIGN_CENTER, span(text, AlignmentSpan.Standard.class).getAlignment());
		toolbar(editor, R.id.AlignOppositeToggle);
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, span(text, AlignmentSpan.Standard.class).getAlignment());
		toolbar(editor, R.id.AlignNormalToggle);
		assertEquals(Layout.Alignment.ALIGN_NORMAL, span(text, AlignmentSpan.Standard.class).getAlignment());

		// The text is now Beta text, a newline, then second: the first paragraph is 0..10
		// including the newline, and the second starts at 10.
		text.append("\nsecond");
		select(editor, 0, 16);
		toolbar(editor, R.id.AlignOppositeToggle);
		// A caret alone at 12 selects its paragraph, second, which starts at 10; the first
		// paragraph keeps the opposite alignment.
		select(editor, 12, 12);
		toolbar(editor, R.id.AlignCenterToggle);
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, span((Spanned) text.subSequence(0, 1), AlignmentSpan.Standard.class).getAlignment());
		AlignmentSpan.Standard center = span((Spanned) text.subSequence(12, 13), AlignmentSpan.Standard.class);
		assertEquals(Layout.Alignment.ALIGN_CENTER, center.getAlignment());
		assertEquals(10, text.getSpanStart(center));
	}

	private static void pickColor(int nRed, int nGreen, int nBlue)
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Child 0 of the dialog layout is the preview, so the red, green and blue bars are
		// children 1 to 3.
		LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
		int[] values = { nRed, nGreen, nBlue };
		for (int i = 0; i < 3; i++)
			((SeekBar) layout.getChildAt(i + 1)).setProgress(values[i]);
		// OK hands the composed colour to the editor's listener.
		Docs.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void formattedTextIsSavedAfterThePromptAndComesBack()
	{
		TextPaneActivity editor = edit(d[4]).get();
		text(editor).append(" more");
		select(editor, 0, 4);
		toolbar(editor, R.id.BoldToggle);
		// Back with unsaved changes opens the save prompt instead of closing; OK saves and
		// finishes.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(editor.getString(R.string.text_save_changes_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());

		NcDocument doc = reopened();
		Spanned saved = (Spanned) doc.getNoteTextEditable(d[4], false, false);
		assertEquals("Beta text more", saved.toString());
		// The bold span over 0..4 survives saving and reloading.
		assertEquals(Typeface.BOLD, span(saved, StyleSpan.class).getStyle());
		assertEquals(4, saved.getSpanEnd(span(saved, StyleSpan.class)));
		doc.close();
	}

	@Test
	public void changesAreSavedWithoutAskingWhenThePromptIsOff()
	{
		// With the prompt off, Back finishes without a dialog, and the edits split by pause/resume
		// cycles all reach the file: Dear at the front, then ! and ? at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("confirmSavingNoteChanges", false).commit();
		ActivityController<TextPaneActivity> controller = edit(d[7]);
		TextPaneActivity editor = controller.get();
		text(editor).insert(0, "Dear ");
		controller.pause().resume();
		text(editor).append("!");
		controller.pause().resume();
		text(editor).append("?");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		assertEquals("Dear Diary text!?", reopened().getNotePlainText(d[7]));
	}

	@Test
	public void readOnlyNoteCannotBeEdited()
	{
		((FormatLoaderNcdb) app.document.getLoader()).setNoteReadOnly(d[7], true);
		// Closed and reopened, so the editor opens with the stored read-only flag.
		app.document.close();
		app.document.open(d[0], null);
		TextPaneActivity editor = edit(d[7]).get();
		assertFalse(writer(editor).getEditor().isEnabled());
		// Inserting a picture into a read-only note shows the read-only alert.
		shadowOf(editor).clickMenuItem(R.id.pic_from_file);
		assertEquals(editor.getString(R.string.txt_read_only_note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Picks a result in another screen: the editor is paused and resumed, as on a device. */
	private static void pickResult(ActivityController<TextPaneActivity> controller, Intent result)
	{
		// The request intent is taken first, because receiveResult matches the result against it.
		Intent request = shadowOf(controller.get()).getNextStartedActivity();
		controller.pause();
		shadowOf(controller.get()).receiveResult(request, TextPaneActivity.RESULT_OK, result);
		controller.resume();
		Docs.idle();
	}

	@Test
	public void webFileAndNoteLinksAreMadeAndRemoved()
	{
		ActivityController<TextPaneActivity> controller = edit(d[4]);
		TextPaneActivity editor = controller.get();
		text(editor).append(" and more");
		select(editor, 2, 2);
		toolbar(editor, R.id.link_new_web);
		// A bare caret with no selection is refused with an alert for web links.
		assertEquals(editor.getString(R.string.hyperlink_no_selection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The text is now Beta text and more; 14..18 is more, 5..9 is text, and 10..13 is and.
		select(editor, 14, 18);
		toolbar(editor, R.id.link_new_web);
		// Answers the prompt that asks for the link URL.
		TreeTest.answerPrompt("http://example.org/");
		// A caret inside the link, at 15, is enough to remove it.
		select(editor, 15, 15);
		toolbar(editor, R.id.link_remove);
		assertEquals(0, text(editor).getSpans(0, text(editor).length(), URLSpan.class).length);

		select(editor, 0, 4);
		toolbar(editor, R.id.link_new_web);
		TreeTest.answerPrompt("http://example.com/");
		assertEquals(4, text(editor).getSpanEnd(span(text(editor), URLSpan.class)));

		select(editor, 5, 9);
		toolbar(editor, R.id.link_new_file);
		assertEquals(FileDialog.class.getName(), shadowOf(editor).peekNextStartedActivity().getComponent().getClassName());
		pickResult(controller, new Intent().putExtra(FileDialog.RESULT_PATH, "/tmp/other.ncdb"));

		select(editor, 14, 18);
		toolbar(editor, R.id.link_new_note);
		assertEquals(NoteSelectDialog.class.getName(), shadowOf(editor).peekNextStartedActivity().getComponent().getClassName());
		pickResult(controller, new Intent().putExtra(NoteSelectDialog.RESULT_NOTE, d[7]));

		// The word and, at 10..13, stays without a link after an extra pause/resume that delivers
		// no new result.
		select(editor, 10, 13);
		controller.pause().resume();
		Docs.idle();
		assertEquals(0, text(editor).getSpans(10, 13, URLSpan.class).length);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		Spanned saved = (Spanned) reopened().getNoteTextEditable(d[4], false, false);
		URLSpan[] links = saved.getSpans(0, saved.length(), URLSpan.class);
		assertEquals(3, links.length);
		// The order of spans from getSpans is not relied on; each link is matched as its start and
		// URL.
		String[] expected = { "0 http://example.com/", "5 file:///tmp/other.ncdb", "14 internal://#" + d[7] };
		for (URLSpan link : links)
			assertTrue(java.util.Arrays.asList(expected).contains(saved.getSpanStart(link) + " " + link.getURL()));
	}

	private void link(TextPaneActivity editor, String strUrl)
	{
		// Puts a link over 0..4 straight through the document, then follows it with the caret at
		// 1.
		app.document.createLink(text(editor), 0, 4, strUrl);
		select(editor, 1, 1);
		toolbar(editor, R.id.link_follow);
	}

	@Test
	public void followingAWebLinkSendsAViewIntent()
	{
		TextPaneActivity editor = edit(d[4]).get();
		link(editor, "http://example.com/");
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/"), view.getData());

		// A mailto link is sent wrapped inside another intent under EXTRA_INTENT, with the to
		// address in EXTRA_EMAIL and the cc query value in EXTRA_CC.
		link(editor, "mailto:ann@example.com?cc=bob@example.com");
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "bob@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
	}

	@Test
	public void followingANoteLinkOpensThatNote()
	{
		TreeTextPaneActivity tree = Robolectric.buildActivity(TreeTextPaneActivity.class,
				new Intent(app, TreeTextPaneActivity.class).putExtra(TreePaneFragment.DOC_PATH, d[0])).setup().get();
		Docs.idle();
		TextPaneActivity editor = edit(d[4]).get();
		// Following a link to another note finishes the editor; its result, handed to the tree
		// screen, starts the editor on that note.
		link(editor, "internal://#" + d[7]);
		assertTrue(editor.isFinishing());
		tree.onActivityResult(TreeTextPaneActivity.REQUEST_EDIT_NOTE, TextPaneActivity.RESULT_OK, shadowOf(editor).getResultIntent());
		Intent next = shadowOf(tree).getNextStartedActivity();
		assertEquals(d[7], next.getStringExtra(TextPaneActivity.NOTE_ID));
	}

	@Test
	public void followingADocumentLinkHandsItToTheLauncher() throws Exception
	{
		String[] other = Docs.makeSample(tmp.getRoot(), "other.ncdb");
		app.mru_AddEntry(d[0]);
		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		main.findViewById(R.id.listTags);
		((android.widget.ListView) main.findViewById(R.id.listTags)).performItemClick(null, 0, 0);
		// The tree screen is started from ActionMain, so its result can be delivered back there
		// later.
		Intent treeIntent = shadowOf(main).getNextStartedActivity();
		TreeTextPaneActivity tree = Robolectric.buildActivity(TreeTextPaneActivity.class, treeIntent).setup().get();
		Docs.idle();

		TextPaneActivity editor = edit(d[4]).get();
		// A link to an .ncdb file asks first. OK stores the path in strOpenDocLink and finishes
		// the editor; the tree screen then finishes on that result, and ActionMain opens the
		// linked document.
		link(editor, "file://" + other[0]);
		Docs.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals(other[0], app.strOpenDocLink);
		tree.onActivityResult(TreeTextPaneActivity.REQUEST_EDIT_NOTE, TextPaneActivity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertTrue(tree.isFinishing());
		shadowOf(main).receiveResult(treeIntent, TreeTextPaneActivity.RESULT_OK, null);
		assertEquals(other[0], shadowOf(main).getNextStartedActivity().getStringExtra(TreePaneFragment.DOC_PATH));
	}

	private File pictureFile() throws Exception
	{
		// Writes a small 8x6 green PNG to a temporary file for the picture tests.
		Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		File file = tmp.newFile("pic.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void insertFromResult(ActivityController<TextPaneActivity> controller, int nPos, int nMenu, Intent result)
	{
		// Places the caret, picks the menu item, then delivers the result the same way pickResult
		// does.
		select(controller.get(), nPos, nPos);
		shadowOf(controller.get()).clickMenuItem(nMenu);
		pickResult(controller, result);
	}

	@Test
	public void picturesFromFileGalleryAndCameraAreSavedInTheNote() throws Exception
	{
		File picture = pictureFile();
		// Reports a camera on the device for the camera menu item.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<TextPaneActivity> controller = edit(d[4]);
		insertFromResult(controller, 0, R.id.pic_from_file, new Intent().putExtra(FileDialog.RESULT_PATH, picture.getPath()));
		assertEquals(1, text(controller.get()).getSpans(0, text(controller.get()).length(), ImageSpan.class).length);

		Uri uri = Uri.parse("content://gallery.test/images/7");
		final String strPicture = picture.getPath();
		// Only this URI has a cursor, which answers the DATA column with the picture's path;
		// gallery item 8 has none and adds no image, as the later count of three shows.
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor()
		{
			public boolean moveToFirst()
			{
				return true;
			}

			public int getColumnIndex(String strColumn)
			{
				return strColumn.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
			}

			public String getString(int nColumn)
			{
				return strPicture;
			}

			public void close()
			{
			}
		});
		insertFromResult(controller, 6, R.id.pic_from_gallery, new Intent().setData(Uri.parse("content://gallery.test/images/8")));
		insertFromResult(controller, 6, R.id.pic_from_gallery, new Intent().setData(uri));

		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The camera result carries a bitmap in the data extra.
		insertFromResult(controller, 11, R.id.pic_from_camera, new Intent().putExtra("data", thumbnail));
		assertEquals(3, text(controller.get()).getSpans(0, text(controller.get()).length(), ImageSpan.class).length);
		// Inserting New and a space shifts the images at 0, 6 and 11 to 4, 10 and 15.
		text(controller.get()).insert(0, "New ");
		// The screen is torn down without Back, yet the reopened file still holds the new text and
		// all three images.
		controller.pause().stop().destroy();

		NcDocument doc = reopened();
		Spanned saved = (Spanned) doc.getNoteTextEditable(d[4], false, false);
		ImageSpan[] images = saved.getSpans(0, saved.length(), ImageSpan.class);
		assertEquals(3, images.length);
		java.util.Set<Integer> starts = new java.util.HashSet<Integer>();
		for (ImageSpan image : images)
			starts.add(saved.getSpanStart(image));
		assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(4, 10, 15)), starts);
		// Image placeholders do not appear in the plain text.
		assertEquals("New Beta text", doc.getNotePlainText(d[4]));
		doc.close();
	}

	@Test
	public void searchShowsTheLiteRestriction()
	{
		TextPaneActivity editor = edit(d[4]).get();
		// Search shows the lite-mode message in this mode.
		shadowOf(editor).clickMenuItem(R.id.menu_search);
		assertEquals(editor.getString(R.string.lite_mode_restriction2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
