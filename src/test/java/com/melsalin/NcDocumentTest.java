package com.melsalin;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NcDocumentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createdDocumentKeepsTreeTitlesAndFormattedText() throws Exception
	{
		String strPath = new File(tmp.getRoot(), "new.ncdb").getPath();
		NcDocument doc = new NcDocument();
		assertTrue(doc.create(strPath, null));
		String strRoot = doc.insertNote("", -1);
		doc.setNoteTitle(strRoot, "Root");
		String strChild = doc.insertNote(strRoot, -1);
		doc.setNoteTitle(strChild, "Child");
		SpannableStringBuilder text = new SpannableStringBuilder("bold and red");
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setSpan(new ForegroundColorSpan(Color.RED), 9, 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		doc.setNoteTextEditable(strChild, text);
		doc.close();

		assertTrue(doc.open(strPath, null));
		assertEquals(2, doc.getNoteCount());
		assertEquals(strRoot, doc.getChild("", 0));
		assertEquals(strChild, doc.getChild(strRoot, 0));
		assertEquals("Root", doc.getNoteTitle(strRoot));
		assertEquals("Child", doc.getNoteTitle(strChild));
		Spanned loaded = (Spanned) doc.getNoteTextEditable(strChild, false, false);
		assertEquals("bold and red", loaded.toString());
		StyleSpan[] bold = loaded.getSpans(0, loaded.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(0, loaded.getSpanStart(bold[0]));
		assertEquals(4, loaded.getSpanEnd(bold[0]));
		ForegroundColorSpan[] color = loaded.getSpans(0, loaded.length(), ForegroundColorSpan.class);
		assertEquals(1, color.length);
		assertEquals(Color.RED, color[0].getForegroundColor());
		assertEquals(9, loaded.getSpanStart(color[0]));
		doc.close();
	}

	@Test
	public void tagsAndReadOnlyFlagsReadBack() throws Exception
	{
		String strPath = new File(tmp.getRoot(), "tags.ncdb").getPath();
		NcDocument doc = new NcDocument();
		assertTrue(doc.create(strPath, null));
		String strA = doc.insertNote("", -1);
		String strB = doc.insertNote("", -1);
		FormatLoaderNcdb loader = (FormatLoaderNcdb) doc.getLoader();
		loader.setNoteTags(strA, "work;home");
		loader.setNoteTags(strB, "home");
		loader.setNoteReadOnly(strB, true);
		doc.setDocumentReadOnly(true);
		doc.close();

		assertTrue(doc.open(strPath, null));
		assertEquals(Arrays.asList("home", "work"), doc.getAllTags());
		assertEquals(Arrays.asList("home", "work"), doc.getNoteTags(strA));
		assertEquals(Arrays.asList(strA, strB), doc.listNotesByTag("home"));
		assertEquals(Arrays.asList(strA), doc.listNotesByTag("work"));
		assertTrue(doc.readOnly());
		assertTrue(doc.getNoteReadOnly(strB));
		assertFalse(doc.getNoteReadOnly(strA));
		doc.close();
	}

	@Test
	public void htmlRoundTripKeepsPlainText() throws Exception
	{
		NcDocument doc = new NcDocument();
		assertTrue(doc.create(new File(tmp.getRoot(), "html.ncdb").getPath(), null));
		String strA = doc.insertNote("", -1);
		String strB = doc.insertNote("", -1);
		SpannableStringBuilder text = new SpannableStringBuilder("a <b> & \"c\"\nsecond  line");
		text.setSpan(new StyleSpan(Typeface.ITALIC), 2, 5, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		doc.setNoteTextEditable(strA, text);

		doc.setNoteTextHtml(strB, doc.getNoteTextHtml(strA, false));
		assertEquals(text.toString(), doc.getNotePlainText(strB));
		Spanned loaded = (Spanned) doc.getNoteTextEditable(strB, false, false);
		StyleSpan[] italic = loaded.getSpans(0, loaded.length(), StyleSpan.class);
		assertEquals(1, italic.length);
		assertEquals(2, loaded.getSpanStart(italic[0]));
		assertEquals(5, loaded.getSpanEnd(italic[0]));
		doc.close();
	}

	@Test
	public void exportedBranchImportsWithChildrenInOrder() throws Exception
	{
		String[] src = Docs.makeSample(tmp.getRoot(), "src.ncdb");
		NcDocument doc = new NcDocument();
		assertTrue(doc.open(src[0], null));
		String strBranch = doc.getNoteBranchHtml(src[1], false);
		doc.close();

		String strPath = new File(tmp.getRoot(), "dst.ncdb").getPath();
		assertTrue(doc.create(strPath, null));
		String strFirst = Docs.note(doc, "", "First", "first");
		doc.Merge(strBranch, "", 0, true);
		doc.close();
		assertTrue(doc.open(strPath, null));
		assertEquals(src[1], doc.getChild("", 0));
		assertEquals(strFirst, doc.getChild("", 1));
		assertEquals(src[2], doc.getChild(src[1], 0));
		assertEquals(src[3], doc.getChild(src[2], 0));
		assertEquals(src[4], doc.getChild(src[1], 1));
		assertEquals("Alpha one", doc.getNoteTitle(src[3]));
		assertEquals("Beta text", doc.getNotePlainText(src[4]));
		assertEquals(Arrays.asList("work"), doc.getNoteTags(src[2]));
		doc.close();
	}

	@Test
	public void encryptedDocumentsAreRefused() throws Exception
	{
		String[] d = Docs.makeSample(tmp.getRoot(), "plain.ncdb");
		NcDocument doc = new NcDocument();
		assertFalse(doc.create(new File(tmp.getRoot(), "secret.ncde").getPath(), "password"));
		assertFalse(doc.open(new File(tmp.getRoot(), "secret.ncde").getPath(), "password"));
		assertTrue(doc.open(d[0], null));
		assertFalse(doc.saveAs(new File(tmp.getRoot(), "copy.ncde").getPath(), "password"));
		assertFalse(doc.isOpen());
	}

	@Test
	public void badPathsFailCleanly() throws Exception
	{
		NcDocument doc = new NcDocument();
		assertFalse(doc.open(new File(tmp.getRoot(), "missing.ncdb").getPath(), null));
		assertFalse(doc.open(new File(tmp.getRoot(), "notes.txt").getPath(), null));
		File garbage = tmp.newFile("garbage.ncdb");
		try (FileOutputStream out = new FileOutputStream(garbage))
		{
			out.write("this is not a database, just some text to fill a page".getBytes());
		}
		assertFalse(doc.open(garbage.getPath(), null));
		assertFalse(doc.isOpen());
		assertFalse(doc.create(new File(tmp.getRoot(), "no/such/dir/x.ncdb").getPath(), null));
	}
}
