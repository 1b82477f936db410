/*
 * Declares what a document storage back end must provide: loading the note tree, note text as
 * HTML, plain or editable text, note properties and titles, attachments, pictures, links, tags,
 * transactions, and opening, merging and saving files. Only the NcAtt record holds data, and every
 * method is abstract, so all behaviour comes from a subclass. Notes are addressed by string IDs,
 * attachments by NcAtt records, and pictures and links by long indexes. Text positions can be
 * given either as text offsets or as view offsets, and two methods convert between them.
 */
package com.melsalin;

import android.graphics.Bitmap;
import android.text.Editable;

import java.util.ArrayList;

abstract public class FormatLoaderAbstract
{
    // Database methods
    public abstract String GenerateUID();
    /**
     * Counterpart of open; isOpen reports whether a document is currently held, so callers can
     * check it before using the other methods.
     */
    public abstract void close();
    // Attachment data structure
    public class NcAtt
    {
        /**
         * Every field starts at zero or null, so a newly made NcAtt has no identity until a loader
         * fills it in. NcAtt is an inner, non-static class, so creating one needs an enclosing
         * loader instance.
         */
        public long nID = 0;
        public String strName = null;
        /**
         * An int, so a size above Integer.MAX_VALUE (2147483647 bytes) cannot be stored here.
         */
        public int nSize = 0;
        public String strHash = null;
        public long nCreated = 0;
        public String strCode = null;
    }
    // Check if notes are identical
    public abstract boolean getNotesEqual(String strNoteID1, String strNoteID2);

    // Insert a note into a given database location
    public abstract boolean insertNote(String strNoteID, String strNewParentNoteID, int nPosition);

    // Check if a given note has been deleted
    public abstract boolean checkNoteDeleted(String pstrUID);

    // Check if attachments of a given note have been deleted
    public abstract boolean checkNoteAttDeleted(String pstrUID);

    // Get contents of a note as HTML formatted text
    public abstract String getNoteTextHtml(String pstrUID, boolean bWithImages);
    /**
     * Works like getNoteTextHtml, but for the note's branch; the flag decides whether the note
     * named by strUID is part of the output.
     */
    public abstract String getNoteBranchHtml(String strUID, boolean bIncludeParent);
    public abstract String getNotePlainText(String strNoteID);
    /**
     * Write side of getNoteTextHtml; it takes HTML for the same note ID.
     */
    public abstract void setNoteTextHtml(String pstrUID, String pstrHTML);
    public abstract String getNotePlainTextEx(String pstrUID);

    // Adjust position of a given Note
    public abstract void updateNotePos(String pstrUID);

    // Get Last error encountered by TextToSpan
    public abstract int getLastNoteTextError();

    // Update note title
    public abstract void setNoteTitle(String pstrUID, String pstrTitle);

    // Update modified date of a Note
    public abstract void updateNoteModifiedDate(String pstrUID);

    // Get Note properties as HTML
    public abstract String getNotePropertiesHtml(String pstrUID);
    /**
     * Write side of getNotePropertiesHtml; it takes text in the same HTML form for one note.
     */
    public abstract void setNotePropertiesHtml(String pstrUID, String pstrText);

    // Mark a given Note as expanded/collapsed
    public abstract void updateNoteExpanded(String pstrUID, boolean pbExpanded);

    // Begin database transaction
    public abstract void transactionBegin();

    // Commit database transaction
    public abstract void transactionCommit();

    // Delete a given Note
    public abstract void deleteNote(String pstrUID, String strParentID, int nPosition);

    // Get number of attachments for a given Note
    public abstract long getAttachmentCount(String pstrUID);

    // Get list of attachments for a given Note
    public abstract ArrayList<NcAtt> getAttachmentList(String pstrUID);

    // Delete a given attachment
    public abstract long deleteAttachment(String pstrUID, NcAtt pATT);

    // Add attachment to a given Note
    public abstract void addAttachment(String strNoteID, NcAtt pATT, int nNoteDepth, byte[] data);
    /**
     * Second form of addAttachment: it takes a file path, while the form above takes an NcAtt
     * record, the note depth and the raw bytes.
     */
    public abstract void addAttachment(String strNoteID, String strPath);

    // Load note tree into a given document
    public abstract void loadTree(NcDocument pDoc);

    // Reorder notes within a branch
    public abstract void reorderBranchNotes(ArrayList<String> list);

    // Get all tags in the document
    public abstract ArrayList<String> getAllTags();

    // Get tags of a given note; list notes that have a given tag
    public abstract ArrayList<String> getNoteTags(String pstrUID);
    /**
     * Reverse of getNoteTags: it goes from a tag to the notes that carry it, instead of from a
     * note to its tags.
     */
    public abstract ArrayList<String> listNotesByTag(String pstrTag);

    // Get document properties modification time
    public abstract Long getDocumentPropsModified();
    public abstract String getNoteContentsHash(String strNoteID);
    /**
     * The range is a start plus a length (pnSize), not a start and an end offset.
     */
    public abstract int getImageCountInRange(String strNoteID, int pnFrom, int pnSize);

    // Get data of a given attachment
    public abstract byte[] getAttachmentData(NcAtt pATT);

    // Text offset translation
    public abstract int textOffsetToViewOffset(String pstrUID, int pnOffset);
    /**
     * Inverse of textOffsetToViewOffset. Both take the note ID because the mapping depends on that
     * note's own content.
     */
    public abstract int viewOffsetToTextOffset(String pstrUID, int pnOffset);

    // Note self-references
    public abstract void createLink(Editable estr, int pnStart, int pnSize, String strLink);

    /**
     * Links are made from a span of an Editable but removed by a long index, so callers must keep
     * that index.
     */
    public abstract void deleteLink(long nLinkIndex);

    // Insert picture
    public abstract void insertPicture(String strNoteID, int nOffset, Bitmap bmp);

    // Delete picture
    public abstract void deleteImage(long nPicIndex);

    // Update picture position
    public abstract void setImagePos(long nPicIndex, long nPos);

    // Get modified text
    public abstract CharSequence getNoteTextEditable(String strNoteID, boolean bEscaped, boolean bFinalizeHTMLCode);

    // Set modified text
    public abstract void setNoteTextEditable(String strNoteID, Editable estr);

    // Is database opened?
    public abstract boolean isOpen();

    // Set document
    public abstract void setDocument(NcDocument doc);

    /**
     * This setter and the next one write document-wide attributes, unlike the per-note setters
     * above.
     */
    public abstract void setDocumentTitle(String strTitle);

    public abstract void setDocumentReadOnly(boolean bReadOnly);

    public abstract void initFile();

    // Open document
    public abstract boolean open(String strPath, boolean bNoWrite);

    // Merge document
    public abstract void Merge(String strPath, String strPassword, int nOpMode, boolean bMergeAttrs);

    // Save Document as ...
    public abstract boolean saveAs(String strCurPath, String strNewPath);
}
