/*
 * Exercises NcDocument directly, without any activity: creating a file, inserting and titling
 * notes, storing formatted text, tags and read-only flags, exchanging text and whole branches as
 * HTML, and refusing encrypted or unreadable files. Most tests close and reopen the same
 * NcDocument instance, so each value is checked after a trip through the file rather than from
 * memory. Lower-level calls go through the FormatLoaderNcdb that getLoader() returns. The Pair and
 * hashData checks use no file at all.
 */
package com.melsalin;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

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
		// An empty parent with position -1 adds a top-level note at the end, and passing the
		// returned ID as parent nests the next note under it.
		String strRoot = doc.insertNote("", -1);
		doc.setNoteTitle(strRoot, "Root");
		String strChild = doc.insertNote(strRoot, -1);
		doc.setNoteTitle(strChild, "Child");
		SpannableStringBuilder text = new SpannableStringBuilder("bold and red");
		// Bold covers "bold" (0 to 4) and red covers "red" (9 to 12), and both spans must come
		// back with the same bounds.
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

		FormatLoaderNcdb loader = (FormatLoaderNcdb) doc.getLoader();
		// Justify tags written straight through the loader, beginning at 0 and ending at 4, come
		// back as ALIGN_NORMAL, because Layout.Alignment has no justify value.
		loader.insertFormattingTag(strChild, FormatLoaderNcdb.nFmt_AlignJustifyBegin, 0, "", "", "");
		loader.insertFormattingTag(strChild, FormatLoaderNcdb.nFmt_AlignJustifyEnd, 4, "", "", "");
		loaded = (Spanned) doc.getNoteTextEditable(strChild, false, false);
		AlignmentSpan.Standard[] align = loaded.getSpans(0, loaded.length(), AlignmentSpan.Standard.class);
		assertEquals(Layout.Alignment.ALIGN_NORMAL, align[0].getAlignment());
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
		// A note's tags are given as one semicolon-separated string.
		loader.setNoteTags(strA, "work;home");
		loader.setNoteTags(strB, "home");
		loader.setNoteReadOnly(strB, true);
		// The document-wide read-only flag is set last, and it must persist through close and
		// open.
		doc.setDocumentReadOnly(true);
		doc.close();

		assertTrue(doc.open(strPath, null));
		// Each tag appears once and in sorted order. A note's own tags are also sorted, not kept
		// in the "work;home" order they were stored in.
		assertEquals(Arrays.asList("home", "work"), doc.getAllTags());
		assertEquals(Arrays.asList("home", "work"), doc.getNoteTags(strA));
		// listNotesByTag returns notes in tree order.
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
		// The text contains characters that HTML must escape, a newline and a double space, so the
		// plain text only survives the round trip if each of them is kept.
		SpannableStringBuilder text = new SpannableStringBuilder("a <b> & \"c\"\nsecond  line");
		text.setSpan(new StyleSpan(Typeface.ITALIC), 2, 5, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setSpan(new URLSpan("http://example.com/"), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		doc.setNoteTextEditable(strA, text);

		// Note A is exported as HTML and imported into B, which must keep the italic span at 2 to
		// 5 and the link on the first character.
		doc.setNoteTextHtml(strB, doc.getNoteTextHtml(strA, false));
		assertEquals(text.toString(), doc.getNotePlainText(strB));
		Spanned loaded = (Spanned) doc.getNoteTextEditable(strB, false, false);
		StyleSpan[] italic = loaded.getSpans(0, loaded.length(), StyleSpan.class);
		assertEquals(1, italic.length);
		assertEquals(2, loaded.getSpanStart(italic[0]));
		assertEquals(5, loaded.getSpanEnd(italic[0]));
		URLSpan[] link = loaded.getSpans(0, loaded.length(), URLSpan.class);
		assertEquals(1, link.length);
		assertEquals(1, loaded.getSpanEnd(link[0]));

		// Setting null HTML clears B's formatting.
		doc.setNoteTextHtml(strB, null);
		loaded = (Spanned) doc.getNoteTextEditable(strB, false, false);
		assertEquals(0, loaded.getSpans(0, loaded.length(), StyleSpan.class).length);
		doc.close();
	}

	@Test
	public void hashesAndPairOrderTellUnequalValuesApart()
	{
		// Two non-ASCII characters that differ by one code point must hash differently.
		assertNotEquals(NcDocument.hashData("\u00e9"), NcDocument.hashData("\u00e8"));
		Pair<String, Long> a = new Pair<>("Aa", 0L);
		Pair<String, Long> b = new Pair<>("BB", 0L);
		// "Aa" and "BB" have the same String.hashCode, since 65*31+97 = 2112 and 66*31+66 = 2112.
		// The pairs hash alike, yet compareTo must still tell them apart and give opposite signs
		// when the order is swapped.
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(0, a.compareTo(b));
		assertEquals(-a.compareTo(b), b.compareTo(a));
	}

	@Test
	public void exportedBranchImportsWithChildrenInOrder() throws Exception
	{
		String[] src = Docs.makeSample(tmp.getRoot(), "src.ncdb");
		NcDocument doc = new NcDocument();
		assertTrue(doc.open(src[0], null));
		((FormatLoaderNcdb) doc.getLoader()).setNoteIcon(src[2], 0, "book");
		// Alpha gets an icon just before the Projects branch is exported, so the import can be
		// checked for it.
		String strBranch = doc.getNoteBranchHtml(src[1], true);
		doc.close();

		String strPath = new File(tmp.getRoot(), "dst.ncdb").getPath();
		assertTrue(doc.create(strPath, null));
		// The destination already holds one note, so the merge position decides the order.
		String strFirst = Docs.note(doc, "", "First", "first");
		// Merging at position 0 of the root puts Projects before First, and the checks below show
		// that the source note IDs, tags, icon and attachment survive.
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
		int[] nIcon = { -2 };
		String[] strIcon = { null };
		((FormatLoaderNcdb) doc.getLoader()).getNoteIcon(src[2], nIcon, strIcon);
		assertEquals("book", strIcon[0]);
		// The exported HTML has no null internal icon entry, and it embeds Beta's attachment as a
		// base64 data link.
		assertFalse(strBranch.contains("icon_internal=null"));
		assertTrue(strBranch.contains("<A href=\"data:application/octet-stream;base64,dGhlIHBsYW4=\">"));
		assertEquals(1, doc.getAttachmentCount(src[4]));
		doc.close();
	}

	@Test
	public void encryptedDocumentsAreRefused() throws Exception
	{
		String[] d = Docs.makeSample(tmp.getRoot(), "plain.ncdb");
		NcDocument doc = new NcDocument();
		// With a password, create and open of an .ncde path both fail, and saveAs to .ncde fails
		// and leaves the document closed.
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
		// A missing file, a path with a non-document extension, a file whose content is not a
		// database, and a parent folder that does not exist all return false. The failed open
		// leaves no document open.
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
