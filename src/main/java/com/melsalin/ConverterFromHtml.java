/*
 * Turns HTML into note content by acting as the listener of an HtmlParser. Tag, text and comment
 * callbacks become plain text gathered in a StringBuilder, plus formatting markers, hyperlinks,
 * pictures, attachments and note-tree operations sent to a FormatLoaderNcdb. There are two entry
 * points: setNoteTextHtml fills one existing note, and importDocumentFromHtml builds a subtree of
 * notes from DT/DD pairs, where each DT holds an anchor with the note ID and the title and each DD
 * holds the body. Every marker is placed at an offset equal to the plain text length plus the
 * number of images seen, so each image takes one position without adding a character. Open tags
 * are pushed with their parameters on a stack so that closing tags can read those parameters again
 * and emit matching off markers, and the loader must be assigned before either entry point runs.
 */
package com.melsalin;

import com.melsalin.html.HtmlParser;
import com.melsalin.html.HtmlParserListener;

import net.iharder.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance carries state from callback to callback during a parse: counters, the current note
 * and parent, the title flag and the tag stack are all read by later callbacks of the same parse.
 */
public class ConverterFromHtml implements HtmlParserListener {
    public static final String TAG = "ConverterFromHtml";

    /**
     * Receives every piece of converted output. Both entry points return without parsing while it
     * is null, and most callbacks call it with no null check of their own.
     */
    public FormatLoaderNcdb loader = null;

    /**
     * Set to true only by setNoteTextHtml and to false by importDocumentFromHtml. While true, DT
     * tags neither collect a title nor create a note, so all text goes to the note passed to
     * setNoteTextHtml.
     */
    boolean mSingleNoteImport = false;

    // Note identifier and plain text accumulator
    String mNoteID; // ID of the note in the treebase
    /**
     * Kept equal to sb.length(): every append adds its length here, and clearNoteText zeroes both.
     * Added to nImgCount, it gives the offset of the next marker.
     */
    public int nPlainTextLen = 0; // note plain text length - accumulated
    /**
     * Passed to insertNote for the next note. importDocumentFromHtml seeds it with the caller's
     * index, and every DD opening or closing resets it to -1, so only notes inserted before the
     * first DD tag get the caller's index.
     */
    int mNoteSibIdx = -1; // sibling index of note to add

    // Parent note identifier
    String mNoteParentID;
    /**
     * Parent of each note inserted by this import: they are not in the document's maps yet.
     */
    HashMap<String, String> mImportedParents = new HashMap<String, String>();
    boolean mKeepIDs = false;

    // Link tag
    String strLinkTargetURL = "";
    String strLinkTargetNoteID = "";
    /**
     * The offset in marker space (text length plus images) where the current link began. onTagEnd
     * subtracts nImgCount to turn it back into an index into sb.
     */
    int nLinkStartOffset = 0;
    String strLinkText;
    
    /**
     * Counts the img tags seen in this parse and is raised before each picture is inserted. It is
     * added to the text length because pictures take a position in the note but add nothing to sb.
     */
    int nImgCount = 0;
    /**
     * Set when a date_modified property comment is read and cleared when the next DT closes. While
     * set, the end of a DD and onDoneParsing leave the modified date alone instead of calling the
     * one-argument updateNoteModifiedDate.
     */
    boolean bModifiedDateUpdated = false;

    /**
     * Created by each entry point and cleared by body, dd and every property comment, so it holds
     * only the text of the current note.
     */
    StringBuilder sb = null; // Written visible text accumulator
    /**
     * Each entry is the tag name and its raw parameters joined by a space. An entry is pushed for
     * every open tag except br, img, hr and tags reported with bCloseTag, and parserCloseTag and
     * the closing of an ordinary link pop the last entry.
     */
    private ArrayList<String> mParserTagStack = null; // tracks open parsing tags together with their parameters
    /**
     * True from the opening of a DT until its closing, and only in document import. Meanwhile text
     * goes to strNoteTitle, and an anchor supplies the note ID instead of a link.
     */
    private boolean bExpectNoteTitle = false;
    private String strNoteTitle = "";
    
    /**
     * While true, text is still accumulated and images still counted, but no formatting marker,
     * link, picture, attachment, new note or note text reaches the loader. parserCloseTag also
     * leaves the tag stack untouched.
     */
    public boolean bSkipNoteContents = false;

    // ----------------------------------------------------------------------------------------
    
    @Override
    public void onTagBegin(String strTagId, String strTagParams, boolean bCloseTag) {
        // Tags reported with bCloseTag and the void tags br, img and hr are not pushed; br is
        // handled in onTagEnd without touching the stack.
        if ( !bCloseTag  &&  !strTagId.equalsIgnoreCase("br")  &&  !strTagId.equalsIgnoreCase("img") 
        &&  !strTagId.equalsIgnoreCase("hr") ) {
            // Stored as name, space, parameters, e.g. span style="color:red". parserCloseTag later
            // hands this string back to parserTagParameters.
            String strParserTagId = strTagId + " " + strTagParams;
            mParserTagStack.add( strParserTagId );
        }
        
        // Each picture counts as one position: with "ab" in sb and one earlier image, a tag
        // opening here gets offset 3.
        int nOffset = nPlainTextLen + nImgCount;
        // Stays -1 unless a branch below picks an opening code. Odd codes turn a style on, and the
        // code one higher turns it off in onTagEnd.
        int nFmtStartTag = -1;
        String strColor = "";
        String strFont = "";
        String strValue = "";
        
        // The count rises before onInsertPicture runs, so the picture lands at text length plus
        // the new count, one past the offset computed above.
        if ( strTagId.equalsIgnoreCase("img") ) {
            nImgCount++;
            onInsertPicture(strTagParams);
            
        } else 
        if ( !bSkipNoteContents  &&  strTagId.equalsIgnoreCase("a") ) { // link
            if ( bExpectNoteTitle ) {
                // Reset first so an anchor without a name attribute leaves an empty ID rather than
                // the previous note's.
                mNoteID = "";
                
                // Check for note ID tag (note in item format)
                // <a name="ID">Title</a>
                String strIDsearch = "name=\"";
                int nDataPos = strTagParams.indexOf( strIDsearch );
                if ( nDataPos >= 0 ) {
                    // Takes everything after name=" and cuts at the next quote; without a closing
                    // quote, the rest of the parameters becomes the ID.
                    mNoteID = strTagParams.substring( nDataPos+strIDsearch.length() );
                    nDataPos = mNoteID.indexOf("\"");
                    if ( nDataPos >= 0 )
                        mNoteID = mNoteID.substring( 0, nDataPos );
                }                

                LogBuffer.getInstance().Log( TAG,"Note ID tag: HTML=("+strTagParams+"), ID="+mNoteID );
                
            } else {
                // Recorded before the target is parsed so onTagEnd can later take all text
                // appended since this point as the link text.
                nLinkStartOffset = nOffset;
                strLinkTargetURL = "";
                strLinkTargetNoteID = "";
                
                // Check for link tag
                // <a href="URL">
                // <a href="internal://ID">
                // <a href="data:application/octet-stream;base64,[BASE_64_DATA]" title="myTitle" hash="myHash">
                
                String strHrefSearch = "href=\"";
                int nHrefStart = strTagParams.indexOf( strHrefSearch );
                if ( nHrefStart >= 0 ) {
                    // Uses the same quote-delimited extraction as the ID: for href="page.html#x",
                    // the URL is page.html#x.
                    String strURL = strTagParams.substring( nHrefStart + strHrefSearch.length() );
                    nHrefStart = strURL.indexOf("\"");
                    if ( nHrefStart >= 0 )
                        strURL = strURL.substring( 0, nHrefStart );
                    
                    // Strip 'internal' prefix -> this is note ID
                    if ( strURL.startsWith("internal://") ) {
                        strURL = strURL.substring( "internal://".length() );
                        strLinkTargetNoteID = strURL;
                        
                    } else {
                        // Check for note ID in the link
                        nHrefStart = strURL.indexOf("#");
                        // Splits at the first '#': page.html#abc gives URL page.html and note ID
                        // #abc, with the '#' kept in the ID.
                        if ( nHrefStart >= 0 ) {
                            strLinkTargetNoteID = strURL.substring(nHrefStart);
                            strLinkTargetURL = strURL.substring( 0, nHrefStart );

                        } else {
                            strLinkTargetURL = strURL;
                            
                            // Check for inlined attachment
                            final String strAttDataMime = "data:application/octet-stream;base64,";
                            // A base64 payload of this MIME type is stored as an attachment of the
                            // current note instead of becoming a link.
                            if ( strLinkTargetURL.startsWith(strAttDataMime) ) {
                                // decode title parameter
                                String strAttTitle = "data.bin";
                                String strTitleTag = "title=\"";
                                int nTitlePos = strTagParams.indexOf(strTitleTag);
                                // The attribute is found only when it is not at the very start of
                                // the parameters. Without it the name stays data.bin, and without
                                // a closing quote the name runs to the end of the parameters.
                                if ( nTitlePos > 0 ) {
                                    nTitlePos += strTitleTag.length();
                                    int nTitlePos2 = strTagParams.indexOf('"', nTitlePos);
                                    if ( nTitlePos2 > 0 )
                                        strAttTitle = strTagParams.substring(nTitlePos, nTitlePos2);
                                    else
                                        strAttTitle = strTagParams.substring(nTitlePos);
                                }

                                // decode hash parameter
                                String strAttHash = "";
                                String strHashTag = "hash=\"";
                                nTitlePos = strTagParams.indexOf(strHashTag);
                                // Same extraction as the title; an absent hash attribute leaves
                                // the hash empty.
                                if ( nTitlePos > 0 ) {
                                    nTitlePos += strHashTag.length();
                                    int nTitlePos2 = strTagParams.indexOf('"', nTitlePos);
                                    if ( nTitlePos2 > 0 )
                                        strAttHash = strTagParams.substring(nTitlePos, nTitlePos2);
                                    else
                                        strAttHash = strTagParams.substring(nTitlePos);
                                }
                                
                                // decode BASE_64 data
                                String strBase64Data = strLinkTargetURL.substring( strAttDataMime.length() );
                                byte[] bytes = null;
                                // A decoding failure is only printed, leaving bytes null, so no
                                // attachment is added.
                                try {
                                    bytes = Base64.decode(strBase64Data);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                
                                if ( bytes != null ) {
                                    LogBuffer.getInstance().Log( TAG, "Parsed attachment, title: "+strAttTitle+", size="+bytes.length );
                                    
                                    // NcAtt is an inner class, so it is created through the loader
                                    // instance. Its size is the decoded byte count, not the length
                                    // of the base64 text.
                                    FormatLoaderAbstract.NcAtt attData = loader.new NcAtt();
                                    attData.nSize = bytes.length;
                                    attData.strHash = strAttHash;
                                    attData.strName = strAttTitle;
                                    
                                    // The attachment goes to whatever note mNoteID names at this
                                    // moment.
                                    loader.addAttachment( mNoteID, attData, -1, bytes );
                                }

                                // clear URL and ID
                                strLinkTargetURL = "";
                                // Clearing both targets makes onTagEnd log a skipped anchor
                                // instead of storing a hyperlink over the attachment's text.
                                strLinkTargetNoteID = "";
                                nLinkStartOffset = -1;
                            }
                        } // if ( nHrefStart >= 0 )
                    } // if ( strURL.startsWith("internal://") )
                }
                
                // Logging only; the link itself is stored when the anchor closes.
                if ( (strLinkTargetURL != null  &&  strLinkTargetURL.length() > 0) 
                ||  (strLinkTargetNoteID != null  &&  strLinkTargetNoteID.length() > 0) ) {
                    LogBuffer.getInstance().Log(TAG, "Hyperlink tag: HTML=("+strTagParams+"), URL=("+strLinkTargetURL+"), ID=("+strLinkTargetNoteID+")" );
                }
            }

        } else 
        if ( strTagId.equalsIgnoreCase("b")  ||  strTagId.equalsIgnoreCase("strong") 
        ||  strTagId.equalsIgnoreCase("h1")  ||  strTagId.equalsIgnoreCase("h2")  
        ||  strTagId.equalsIgnoreCase("h3")  ||  strTagId.equalsIgnoreCase("h4") 
        ||  strTagId.equalsIgnoreCase("h5")  ||  strTagId.equalsIgnoreCase("h6") ) {
            // Headers h1 to h6 are imported as bold. The newline that ends a header is added when
            // it closes.
            nFmtStartTag = FormatLoaderNcdb.nFmt_BoldBegin;
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

            // Style or attribute parameters on the same tag, such as a colour, get their own
            // markers at the same offset.
            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("i") ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_ItalicBegin;
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("u") ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_UnderlineBegin;
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("s")  ||  strTagId.equalsIgnoreCase("strike")  ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_StrikeBegin;
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("ul") ) { // list
            // List, list item, superscript and subscript codes are sent only by the shared call at
            // the end of the method.
            nFmtStartTag = FormatLoaderNcdb.nFmt_BulletListBegin;
            
        } else 
        if ( strTagId.equalsIgnoreCase("li") ) { // list item
            nFmtStartTag = FormatLoaderNcdb.nFmt_BulletLineBegin;
            
            // Each new list item is prefixed by a bullet.
            final String strDefaultListPrefix = "\u2022";
            // The bullet is a real character in the note text, so it moves the text length and
            // every later offset on by one.
            sb.append( strDefaultListPrefix );
            nPlainTextLen ++;
            
        } else 
        if ( strTagId.equalsIgnoreCase("sup") ) { // superscript
            nFmtStartTag = FormatLoaderNcdb.nFmt_SuperscriptBegin;
            
        } else 
        if ( strTagId.equalsIgnoreCase("sub") ) { // subscript
            nFmtStartTag = FormatLoaderNcdb.nFmt_SubscriptBegin;
            
        } else 
        if ( strTagId.equalsIgnoreCase("span") ) {
            // Parse all span parameters and update formatting markers for them
            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("br")  ||  strTagId.equalsIgnoreCase("p") 
        ||  strTagId.equalsIgnoreCase("tr") ) {
            // Line breaks will inserted into the text to delimit the block elements 
            sb.append( "\n" );
            // A br, p or tr opening adds one newline, and the closing of p, tr or pre adds
            // another, so <p>x</p> yields a newline, x, and a newline.
            nPlainTextLen ++;
            
        } else 
        if ( strTagId.equalsIgnoreCase("div") ) {
            // Add line break before each new DIV
            sb.append( "\n" );
            nPlainTextLen ++;

            // Parse all DIV parameters and update formatting markers for them
            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("font") ) {
            // Parse all font parameters and update formatting markers for them
            parserTagParameters( strTagParams, mNoteID, nOffset, true );
            
        } else 
        if ( strTagId.equalsIgnoreCase("body") ) {
            // clear note text
            clearNoteText();
            
        } else
        if ( strTagId.equalsIgnoreCase("DT") ) { // Definition term
            // A DT starts collecting a title only in document import with contents not skipped. In
            // single-note import, DT text goes into the note body.
            if ( !mSingleNoteImport  &&  !bSkipNoteContents )
                bExpectNoteTitle = true;
            
        } else 
        if ( strTagId.equalsIgnoreCase("dd") ) { // Definition description
            // clear note text
            clearNoteText();

            // following notes are children of the current note
            mNoteParentID = mNoteID;
            // Nested DT/DD pairs up to this DD's closing become children of the note just
            // inserted, starting again with sibling index -1.
            mNoteSibIdx = -1;
        }

        // Sends the code chosen above, or -1 when no branch chose one.
        if ( !bSkipNoteContents )
            loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );
    }

    
    // ----------------------------------------------------------------------------------------
    
    @Override
    public void onTagEnd(String strTagId) {
        // Offsets are computed before any newline this method adds, so off markers sit at the end
        // of the styled text, ahead of a header's trailing newline.
        int nOffset = nPlainTextLen + nImgCount;
        int nFmtStartTag = -1;
        String strColor = "";
        String strFont = "";
        String strValue = "";
        
        if ( strTagId.equalsIgnoreCase("a")  ) { // link
            // An anchor closing inside a DT only held the note ID and produces nothing here.
            if ( !bExpectNoteTitle ) {
                // Both targets are empty for a plain named anchor or an inlined attachment, which
                // was already handled when it opened.
                if ( strLinkTargetURL.equalsIgnoreCase("")  &&  strLinkTargetNoteID.equalsIgnoreCase("") ) {
                    LogBuffer.getInstance().Dbg( TAG, "Skipped link anchor" );
                } else {
                    // A link was created, store it
                    String strLinkData = "";
                    // Converts the link start back to an index in sb by removing the images, then
                    // takes everything appended since. For a link opened at offset 7 after 2
                    // images, text from sb index 5 to the end becomes the link text; an index
                    // below 0 leaves the text empty.
                    if ( nLinkStartOffset-nImgCount >= 0 ) {
                        strLinkData = sb.toString().substring( nLinkStartOffset - nImgCount );
                    }
                    // Only the extracted link text is unescaped; the text kept in sb is left as
                    // received.
                    strLinkText = HtmlParser.UnescapeFromHtml( strLinkData ); 

                    LogBuffer.getInstance().Dbg( TAG, "Store link, start offset="+nLinkStartOffset+", len="+strLinkText.length()
                            +", text="+strLinkText+", uri="+strLinkTargetURL+", id="+strLinkTargetNoteID );
                    if ( !bSkipNoteContents )
                        loader.insertHyperlink( mNoteID, nLinkStartOffset, strLinkText, strLinkTargetURL, strLinkTargetNoteID );
                }
                
                // Pops the entry pushed when this anchor opened.
                mParserTagStack.remove( mParserTagStack.size()-1 );
            }
        } else 
        if ( strTagId.equalsIgnoreCase("b")  ||  strTagId.equalsIgnoreCase("strong") 
        ||  strTagId.equalsIgnoreCase("h1")  ||  strTagId.equalsIgnoreCase("h2")  
        ||  strTagId.equalsIgnoreCase("h3")  ||  strTagId.equalsIgnoreCase("h4")
        ||  strTagId.equalsIgnoreCase("h5")  ||  strTagId.equalsIgnoreCase("h6") ) {
            // Headers close bold the same way b and strong do. parserCloseTag first emits off
            // markers for any parameters of the opening tag at the same offset.
            nFmtStartTag = FormatLoaderNcdb.nFmt_BoldEnd;
            parserCloseTag( strTagId, mNoteID, nOffset );
            
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

            // Insert one new line after each header tag
            if ( !strTagId.equalsIgnoreCase("b")  &&  !strTagId.equalsIgnoreCase("strong") ) {
                sb.append( "\n" );
                nPlainTextLen ++;
            }
        } else 
        if ( strTagId.equalsIgnoreCase("i") ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_ItalicEnd;
            parserCloseTag( strTagId, mNoteID, nOffset );
            
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

        } else 
        if ( strTagId.equalsIgnoreCase("u") ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_UnderlineEnd;
            parserCloseTag( strTagId, mNoteID, nOffset );
            
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

        } else 
        if ( strTagId.equalsIgnoreCase("s")  ||  strTagId.equalsIgnoreCase("strike")  ) {
            nFmtStartTag = FormatLoaderNcdb.nFmt_StrikeEnd;
            parserCloseTag( strTagId, mNoteID, nOffset );
            
            if ( !bSkipNoteContents )
                loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );

        } else 
        if ( strTagId.equalsIgnoreCase("ul") ) { // list
            nFmtStartTag = FormatLoaderNcdb.nFmt_BulletListEnd;
            
        } else 
        if ( strTagId.equalsIgnoreCase("li") ) { // list item
            nFmtStartTag = FormatLoaderNcdb.nFmt_BulletLineEnd;
            
        } else 
        if ( strTagId.equalsIgnoreCase("sup") ) { // superscript
            nFmtStartTag = FormatLoaderNcdb.nFmt_SuperscriptEnd;
            
        } else 
        if ( strTagId.equalsIgnoreCase("sub") ) { // subscript
            nFmtStartTag = FormatLoaderNcdb.nFmt_SubscriptEnd;
            
        } else 
        if ( strTagId.equalsIgnoreCase("span") ) { // section
            // Span, div and font have no code of their own; closing them only undoes the
            // parameters stored when they opened.
            parserCloseTag( strTagId, mNoteID, nOffset );
            
        } else 
        if ( strTagId.equalsIgnoreCase("br")  ||  strTagId.equalsIgnoreCase("p") 
        ||  strTagId.equalsIgnoreCase("tr")  ||  strTagId.equalsIgnoreCase("pre") ) {
            // Line breaks will inserted into the text to delimit the block elements 
            sb.append( "\n" );
            nPlainTextLen ++;
            
        } else 
        if ( strTagId.equalsIgnoreCase("div") ) {
            parserCloseTag( strTagId, mNoteID, nOffset );

        } else 
        if ( strTagId.equalsIgnoreCase("font") ) {
            parserCloseTag( strTagId, mNoteID, nOffset );
            
        } else
        if ( strTagId.equalsIgnoreCase("DT") ) { // Definition term

            // The note is created only when its DT closes, since only then are both the ID from
            // the anchor and the full title known.
            if ( !mSingleNoteImport  &&  !bSkipNoteContents ) {
                
                loader.insertNote( mNoteID, mNoteParentID, mNoteSibIdx );
                mImportedParents.put( mNoteID, mNoteParentID );
                loader.setNoteTitle( mNoteID, strNoteTitle );
                // Cleared for each new note so an earlier note's date_modified comment cannot
                // suppress this note's date update.
                bModifiedDateUpdated = false;
            }
            // Cleared even in single-note import or while skipping, so stray DT text never runs
            // into the next title.
            bExpectNoteTitle = false;
            strNoteTitle = "";
            
            // Reset note properties - even if not added to the index
            loader.setNoteTemplate(mNoteID,false);

            // Reset syntax language
            loader.setNoteSyntaxLanguage(mNoteID,"");

            loader.setNoteFinished(mNoteID,false);

            loader.setNoteIcon(mNoteID,-2,"");
            loader.setNoteTags( mNoteID,"");
            
        } else 
        if ( strTagId.equalsIgnoreCase("DD") ) { // Definition description
            // A DD that closes with no current note, as happens right after a nested DD has
            // closed, writes no text.
            if ( null != mNoteID ) {
                // The whole buffer becomes the note text, since it was cleared when the DD opened
                // or by a later property comment.
                String strPlainText = sb.toString();
                
                if ( !bSkipNoteContents ) {
                    loader.updateNotePlainText(mNoteID, strPlainText );
                    // The one-argument call is made only when no date_modified comment has set the
                    // date.
                    if ( !bModifiedDateUpdated )
                        loader.updateNoteModifiedDate(mNoteID);
                }
            }
            // Moves back up one level: when the DD of note A with parent P closes, mNoteParentID
            // goes from A back to P. mNoteID is cleared, so later text belongs to no note until
            // the next DT.
            mNoteParentID = mImportedParents.containsKey(mNoteParentID) ? mImportedParents.get(mNoteParentID)
                    : loader.getDocument().getNoteParent(mNoteParentID);
            mNoteSibIdx = -1;
            mNoteID = null;
        }

        // Sends the off codes for ul, li, sup and sub, or -1 for any other tag.
        if ( !bSkipNoteContents )
            loader.insertFormattingTag( mNoteID, nFmtStartTag, nOffset, strColor, strFont, strValue );        
    }

    // ----------------------------------------------------------------------------------------
    
    @Override
    public void onText(String strText) {
        // Title text is joined as received, with no newline trimming.
        if ( bExpectNoteTitle  )
            strNoteTitle += strText;

        else {
            int nTextStart = 0;
            int nTextStop = strText.length();
            // One leading and one trailing newline are dropped from each text run: "\nabc\n"
            // becomes abc, and a lone "\n" gives start 1, stop 0 and so an empty string. Only one
            // newline is removed at each end.
            if ( strText.startsWith( "\n" ) )
                nTextStart = 1;
            if ( strText.endsWith( "\n" ) )
                nTextStop = strText.length() - 1;
            if ( nTextStart > 0  ||  nTextStop < strText.length() ) {
                if ( nTextStart < nTextStop )
                    strText = strText.substring( nTextStart, nTextStop );
                else
                    strText = "";
            }
            sb.append( strText );
            // The length is added after trimming, so the counter keeps matching sb.
            nPlainTextLen += strText.length();
        }
    }

    // ----------------------------------------------------------------------------------------
    
    @Override
    public void onComment(String strComment) {
        // Only comments starting with property: are read, and each sets one property of mNoteID,
        // which the DT anchor or setNoteTextHtml must already have set. Any property comment,
        // recognised or not, then clears the accumulated text.
        if ( strComment.startsWith( "property:" ) ) {
            final String strPropertyData = strComment.substring( "property:".length() );
            
            if ( strPropertyData.startsWith("date_created=") ) {
                final String strTimeData = strPropertyData.substring( "date_created=".length() );
                LogBuffer.getInstance().Log( TAG, "Note created date=("+strTimeData+")" );
                // Long.valueOf throws NumberFormatException for a non-numeric value, and it is not
                // caught here.
                Long lTime = Long.valueOf( strTimeData );
                loader.updateNoteCreatedDate(mNoteID, lTime );
                
            } else 
            if ( strPropertyData.startsWith("date_modified=") ) {
                final String strTimeData = strPropertyData.substring( "date_modified=".length() );
                LogBuffer.getInstance().Log( TAG, "Note modified date="+"("+strTimeData+")" );
                // Remembered so the DD end and onDoneParsing skip their default modified-date
                // update for this note.
                bModifiedDateUpdated = true;
                Long lTime = Long.valueOf( strTimeData );
                loader.updateNoteModifiedDate(mNoteID, lTime );
                
            } else 
            if ( strPropertyData.startsWith("hash=") ) {
                // Testing hash= first cannot catch hash_html= values, since the two prefixes
                // differ at the fifth character.
                final String strValue = strPropertyData.substring( "hash=".length() );
                LogBuffer.getInstance().Log( TAG, "Note text hash value="+"("+strValue+")" );
                loader.updateNoteHashTextValue(mNoteID, strValue );
                
            } else 
            if ( strPropertyData.startsWith("hash_html=") ) {
                final String strValue = strPropertyData.substring( "hash_html=".length() );
                LogBuffer.getInstance().Log( TAG, "Note html hash value="+"("+strValue+")" );
                loader.updateNoteHashHtmlValue(mNoteID, strValue );

            } else 
            if ( strPropertyData.startsWith("read_only") ) {
                // Flag properties are matched by prefix only, so anything after read_only or
                // is_template is ignored.
                LogBuffer.getInstance().Log( TAG, "Note is read-only" );
                loader.setNoteReadOnly(mNoteID, true );
            
            } else 
            if ( strPropertyData.startsWith("is_template") ) {
                LogBuffer.getInstance().Log( TAG, "Note is template" );
                loader.setNoteTemplate(mNoteID, true );
            
            } else 
            if ( strPropertyData.startsWith("syntax_highlight=") ) {
                final String strValue = strPropertyData.substring( "syntax_highlight=".length() );
                LogBuffer.getInstance().Log( TAG, "Note has syntax highlighting" );
                loader.setNoteSyntaxLanguage(mNoteID,strValue );                

            } else 
            if ( strPropertyData.startsWith("finished=") ) {
                final String strValue = strPropertyData.substring( "finished=".length() );
                LogBuffer.getInstance().Log( TAG, "Note is done" );
                loader.setNoteFinished(mNoteID, true );
            
            } else 
            if ( strPropertyData.startsWith("icon_internal=") ) {
                final String strValue = strPropertyData.substring( "icon_internal=".length() );
                LogBuffer.getInstance().Log( TAG, "Note has internal icon" );
                loader.setNoteIcon( mNoteID, 0, strValue );
            
            } else 
            if ( strPropertyData.startsWith("keywords=") ) {
                final String strValue = strPropertyData.substring( "keywords=".length() );
                LogBuffer.getInstance().Log( TAG, "Note has keywords="+strValue );
                // Keywords are passed on as one string, without splitting.
                loader.setNoteTags(mNoteID, strValue );
            }
            
            // Clear the accumulated note text
            clearNoteText();
        }
    }
    
    // ----------------------------------------------------------------------------------------
    
    @Override
    public void onDoneParsing() {
        // Stores the last note's text. In single-note import mNoteID is the target note; in
        // document import it is null by now whenever the final DD has closed, since that closing
        // already stored the text.
        if ( null != mNoteID ) {
            String strPlainText = sb.toString();
            
            if ( !bSkipNoteContents ) {
                loader.updateNotePlainText(mNoteID, strPlainText );
                if ( !bModifiedDateUpdated )
                    loader.updateNoteModifiedDate(mNoteID);
            }
        }
    }
    
    // ----------------------------------------------------------------------------------------

    public void setNoteTextHtml( String strNoteID, String strNoteHTML ) {
        // Without a loader nothing is parsed and the note is left unchanged.
        if ( null == loader )
            return;
        
        // Must be set before parsing so DT tags cannot create notes inside this one.
        mSingleNoteImport = true;
        mNoteID = strNoteID;

        // A fresh buffer and tag stack are created for each call, with the buffer sized from the
        // HTML length.
        sb = new StringBuilder( strNoteHTML.length() );
        mParserTagStack = new ArrayList<String>();
        
        long start = System.currentTimeMillis();
    	HtmlParser parser = new HtmlParser();
    	parser.setListener( ConverterFromHtml.this );
    	
    	parser.parse( strNoteHTML );
    	
    	long end = System.currentTimeMillis();
    	LogBuffer.getInstance().Log( TAG, "setNoteTextHtml - done in: "+( end - start )+" msec" );
        LogBuffer.getInstance().Log( TAG, "setNoteTextHtml stats: text="+nPlainTextLen+", img="+nImgCount );

        // document updated by onDoneParsing()
    }

    // ----------------------------------------------------------------------------------------
    
	public void importDocumentFromHtml( String strHtmlBody, String strParentID, int nSiblingIndex, boolean bKeepIDs ) {
        // Same guard as in setNoteTextHtml.
        if ( null == loader )
            return;

        LogBuffer.getInstance().Log( TAG, "importDocumentFromHtml, HTML: "+strHtmlBody );

        // Starts with no current note, so text before the first DT anchor belongs to no note.
        // Notes go under strParentID, starting at nSiblingIndex.
        mSingleNoteImport = false;
        mNoteID = null;
        mNoteParentID = strParentID;
        mNoteSibIdx = nSiblingIndex;
        mKeepIDs = false;

        sb = new StringBuilder( strHtmlBody.length() );
        mParserTagStack = new ArrayList<String>();
        
        long start = System.currentTimeMillis();
    	HtmlParser parser = new HtmlParser();
    	parser.setListener( ConverterFromHtml.this );
    	
    	parser.parse( strHtmlBody );
    	
    	long end = System.currentTimeMillis();
    	LogBuffer.getInstance().Log( TAG, "importDocumentFromHtml, done in: "+( end - start )+" msec" );

        // document updated by onDoneParsing()
	}

    // ----------------------------------------------------------------------------------------
    
    protected void parserCloseTag( String strTagId, String strNoteId, int nOffset ) {

        if ( !bSkipNoteContents ) {
            // The top entry is taken as the opening tag; strTagId is only logged, not compared
            // with it. An empty stack makes get throw IndexOutOfBoundsException.
            String strParserTagId = mParserTagStack.get( mParserTagStack.size()-1 );        
            LogBuffer.getInstance().Dbg( TAG, "Close tag ("+strTagId+") matching open tag ("+strParserTagId+")" );
            
            // Parses the opening parameters again with bOpenTag false, so every colour, font,
            // style or alignment marker opened there gets its off code at the closing offset.
            parserTagParameters( strParserTagId, strNoteId, nOffset, false/*bOpenTag*/ );
            // Popped only after the off markers are sent.
            mParserTagStack.remove( mParserTagStack.size()-1 );
        }
    }
    

    // ----------------------------------------------------------------------------------------
    
    protected void parserTagParameters( String strTagParamsId, String strNoteId, int nOffset, boolean bOpenTag ) {

        // Each property is found by a plain substring search over the whole stored string. Its
        // value runs to the next quote and then to the next semicolon, and is trimmed.
        if ( !bSkipNoteContents ) {

            LogBuffer.getInstance().Dbg( TAG, "Parse tag parameters: "+strTagParamsId );
            
            // Tag ID can contain tag HTML params -> parse them
            String strColor = "";
            String strFont = "";
            String strValue = "";
    
            // Format background color
            String strBkgColorSearch = "background-color:";
            int nBkgColor = strTagParamsId.indexOf( strBkgColorSearch );
    
            if ( nBkgColor >= 0 ) {
                int nFmtTag;
                if ( bOpenTag )
                    nFmtTag = FormatLoaderNcdb.nFmt_TxtBkgColorBegin;
                else
                    nFmtTag = FormatLoaderNcdb.nFmt_TxtBkgColorEnd;
                
                // Example: background-color: #ff0; color: red" yields #ff0. A value with no quote
                // after it sends no marker.
                String strSub = strTagParamsId.substring( strBkgColorSearch.length() + nBkgColor );
                
                int nParamEnd = strSub.indexOf("\"");
                if ( nParamEnd >= 0 ) {
                    strSub = strSub.substring( 0, nParamEnd );
                    strSub = strSub.trim();
                    
                    nParamEnd = strSub.indexOf(";");
                    if ( nParamEnd >= 0 )
                        strSub = strSub.substring( 0, nParamEnd );
                    strSub = strSub.trim();
                    
                    LogBuffer.getInstance().Dbg( TAG, "  Bkg color: value=("+strSub+")" );
                    strColor = strSub;
                    loader.insertFormattingTag( strNoteId, nFmtTag, nOffset, strColor, strFont, strValue );
                }
            }
            
            // Make sure we find correct color tag ( e.g. not background )
            String strTxtColorSearch = "color:";
            // indexOf("color:") may hit the tail of background-color:, so the match is refined
            // below.
            int nTxtColor = strTagParamsId.indexOf( strTxtColorSearch );
            int nTxtColorTmp = strTagParamsId.indexOf( "color=\"" );
            
            // An HTML color=" attribute that comes before any color: wins, as in font
            // color="#00f".
            if ( nTxtColorTmp >= 0  &&  nTxtColorTmp < nTxtColor ) {
                nTxtColor = nTxtColorTmp;
                strTxtColorSearch = "color=\"";
            } else 
            if ( nTxtColor < 0 ) {
                nTxtColor = strTagParamsId.indexOf( "color=\"" );
                strTxtColorSearch = "color=\"";
            }
    
            // When the match is preceded by '-', the next color: is searched: in
            // background-color:#fff;color:red the first hit lies inside background-color and the
            // second gives red.
            if ( nTxtColor > 0  &&  strTagParamsId.substring(nTxtColor-1, nTxtColor).equals("-") ) {
                nTxtColor = strTagParamsId.indexOf( "color:", nTxtColor+1 );
                if ( nTxtColor < 0 ) {
                    // With no further color:, nTxtColor is -1, so this searches for a color="
                    // attribute from index 0.
                    nTxtColor = strTagParamsId.indexOf( "color=\"", nTxtColor+1 );
                    strTxtColorSearch = "color=\"";
                }
            }
            
            // Sends a text-colour marker only for a match at index 0 or one not preceded by '-'; a
            // lone background-color sends none.
            if ( nTxtColor == 0  ||  (nTxtColor > 0  &&  !strTagParamsId.substring(nTxtColor-1, nTxtColor).equals("-")) ) {
                int nFmtTag;
                if ( bOpenTag )
                    nFmtTag = FormatLoaderNcdb.nFmt_TxtColorBegin;
                else
                    nFmtTag = FormatLoaderNcdb.nFmt_TxtColorEnd;
    
                // Example: font color="#00f" gives #00f after cutting at the quote.
                String strSub = strTagParamsId.substring( strTxtColorSearch.length() + nTxtColor );
                
                int nParamEnd = strSub.indexOf("\"");
                if ( nParamEnd >= 0 ) {
                    strSub = strSub.substring( 0, nParamEnd );
                    strSub = strSub.trim();
                    
                    nParamEnd = strSub.indexOf(";");
                    if ( nParamEnd >= 0 )
                        strSub = strSub.substring( 0, nParamEnd );
                    strSub = strSub.trim();
    
                    LogBuffer.getInstance().Dbg( TAG, "  Txt color: value=("+strSub+")" );
                    strColor = strSub;
                    loader.insertFormattingTag( strNoteId, nFmtTag, nOffset, strColor, strFont, strValue );
                }
            }
            
            // Format text font
            String strFontSearch = "font-size:";
            // The font family is looked at only when a size is given; without font-size no font
            // marker is sent.
            int nFont = strTagParamsId.indexOf( strFontSearch );
    
            if ( nFont >= 0 ) {
                int nFmtTag;
                if ( bOpenTag )
                    nFmtTag = FormatLoaderNcdb.nFmt_FontBegin;
                else
                    nFmtTag = FormatLoaderNcdb.nFmt_FontEnd;
    
                String strSub = strTagParamsId.substring( strFontSearch.length() + nFont );
                
                // Collect font size
                int nParamEnd = strSub.indexOf("\"");
                // Unlike colours, a value without a closing quote is still used, up to the next
                // semicolon.
                if ( nParamEnd >= 0 ) {
                    strSub = strSub.substring( 0, nParamEnd );
                    strSub = strSub.trim();
                }
                nParamEnd = strSub.indexOf(";");
                if ( nParamEnd >= 0 )
                    strSub = strSub.substring( 0, nParamEnd ).trim();
                
                LogBuffer.getInstance().Dbg( TAG, "  Font: value=("+strSub+")" );

                // Process font size string
                int nFontSize = 11;
                // Strips one unit suffix and parses the rest as an integer: 14px gives 14 and 120%
                // gives 120, while 1.5em fails to parse and keeps the default 11.
                String strNoDigits = strSub.trim();
                if ( strNoDigits.endsWith("px") ) {
                    strNoDigits = strNoDigits.substring(0, strNoDigits.length() - 2 ).trim();
                } else
                if ( strNoDigits.endsWith("em") ) {
                    strNoDigits = strNoDigits.substring(0, strNoDigits.length() - 2 ).trim();
                } else
                if ( strNoDigits.endsWith("pt") ) {
                    strNoDigits = strNoDigits.substring(0, strNoDigits.length() - 2 ).trim();
                } else
                if ( strNoDigits.endsWith("%") ) {
                    strNoDigits = strNoDigits.substring(0, strNoDigits.length() - 1 ).trim();
                }
                try {
                    nFontSize = Integer.parseInt(strNoDigits);
                } catch ( NumberFormatException nfe ) {
                    LogBuffer.getInstance().Log( TAG, "Could not parse font size: "+nfe );
                }
                
                // Store formatting
                String strFontFamily = "";
                String strFontFamilySearch = "font-family:";
                nFont = strTagParamsId.indexOf( strFontFamilySearch );
                if ( nFont >= 0 ) {
                    if ( bOpenTag )
                        nFmtTag = FormatLoaderNcdb.nFmt_FontBegin;
                    else
                        nFmtTag = FormatLoaderNcdb.nFmt_FontEnd;
        
                    // Takes the family up to the first quote, semicolon or comma:
                    // font-family:Arial,sans-serif gives Arial. Spaces after the colon are kept.
                    strFontFamily = strTagParamsId.substring( strFontFamilySearch.length() + nFont );
                    
                    nParamEnd = strFontFamily.indexOf("\"");
                    if ( nParamEnd >= 0 )
                        strFontFamily = strFontFamily.substring( 0, nParamEnd );
                    
                    nParamEnd = strFontFamily.indexOf(";");
                    if ( nParamEnd >= 0 )
                        strFontFamily = strFontFamily.substring( 0, nParamEnd );
                    
                    nParamEnd = strFontFamily.indexOf(",");
                    if ( nParamEnd >= 0 )
                        strFontFamily = strFontFamily.substring( 0, nParamEnd );
                }
    
                // Apply display scaling factor
                nFontSize = loader.scaleFontFromWidget(nFontSize);
                
                String strOldFont = strSub;
                // The marker value is family, a space, then the scaled size, e.g. Arial 14 when
                // scaling returns 14. With no family it starts with the space.
                strSub = strFontFamily + " " + nFontSize;
                LogBuffer.getInstance().Log( TAG, "  Font recoded back from: "+strOldFont+" to: "+strSub );
                
                strFont = strSub;
                // strColor still holds the last colour found above, so that colour is sent along
                // with the font.
                loader.insertFormattingTag( strNoteId, nFmtTag, nOffset, strColor, strFont, strValue );
            }
            
            // Format text style
            String strFontStyleSearch = "font-style:";
            int nFontStyle = strTagParamsId.indexOf( strFontStyleSearch );
    
            if ( nFontStyle >= 0 ) {
                String strSub = strTagParamsId.substring( strFontStyleSearch.length() + nFontStyle );
                
                int nParamEnd = strSub.indexOf("\"");
                if ( nParamEnd >= 0 )
                    strSub = strSub.substring( 0, nParamEnd ).trim();
                
                nParamEnd = strSub.indexOf(";");
                if ( nParamEnd >= 0 )
                    strSub = strSub.substring( 0, nParamEnd ).trim();
                
                // Only italic and oblique produce a marker, and they reuse the italic codes 3 and
                // 4; other values such as normal send nothing.
                if ( strSub.contentEquals("italic")  ||  strSub.contentEquals("oblique") ) {
                    
                    int nFmtTag;
                    if ( bOpenTag )
                        nFmtTag = FormatLoaderNcdb.nFmt_ItalicBegin;
                    else
                        nFmtTag = FormatLoaderNcdb.nFmt_ItalicEnd;
                    
                    LogBuffer.getInstance().Dbg( TAG, "  Font style: value=("+strSub+")" );
                    loader.insertFormattingTag( strNoteId, nFmtTag, nOffset, "", "", "" );
                }
            }
            
            // Align text
            final String strAlignFmtSearch = "text-align:";
            int nAlignFmt = strTagParamsId.indexOf( strAlignFmtSearch );
    
            // Any value other than right, center or justify, including an empty one, keeps codes
            // 19 and 20.
            if ( nAlignFmt >= 0 ) {
    
                int nFmtTag;
                if ( bOpenTag )
                    nFmtTag = FormatLoaderNcdb.nFmt_AlignLeftBegin;
                else
                    nFmtTag = FormatLoaderNcdb.nFmt_AlignLeftEnd;
                
                String strSub = strTagParamsId.substring( strAlignFmtSearch.length() + nAlignFmt );
                
                int nParamEnd = strSub.indexOf("\"");
                if ( nParamEnd >= 0 )
                    strSub = strSub.substring( 0, nParamEnd );
                
                nParamEnd = strSub.indexOf(";");
                if ( nParamEnd >= 0 )
                    strSub = strSub.substring( 0, nParamEnd );
                strSub = strSub.trim();
                
                if ( strSub.equalsIgnoreCase("right") ) {
                    if ( bOpenTag )
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignRightBegin;
                    else
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignRightEnd;
                } else 
                if ( strSub.equalsIgnoreCase("center") ) {
                    if ( bOpenTag )
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignCenterBegin;
                    else
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignCenterEnd;
                } else 
                if ( strSub.equalsIgnoreCase("justify") ) {
                    if ( bOpenTag )
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignJustifyBegin;
                    else
                        nFmtTag = FormatLoaderNcdb.nFmt_AlignJustifyEnd;
                }
                
                LogBuffer.getInstance().Dbg( TAG, "  Txt alignment: value=("+strSub+")" );
                // Alignment markers are sent with empty colour, font and value.
                loader.insertFormattingTag( strNoteId, nFmtTag, nOffset, "", "", "" );
            }
    
            
        } // if ( !bSkipNoteContents )
    }

    
    // ----------------------------------------------------------------------------------------
    
    private void onInsertPicture( String strTagParams ) 
    {
    	// Skipped pictures still raise nImgCount in onTagBegin, so offsets are the same whether or
    	// not contents are skipped.
    	if ( bSkipNoteContents )
    		return;
    	
        // Base64 image bytes isolated from the tag parameters
        String strImgData = "";
        
        // Check if image is in PNG or JPEG format
        boolean bPNGformat = true;
        
        // Decode image title
        String strImgTitle = "image";
        String strTitleTag = "title=\"";
        int nTitlePos = strTagParams.indexOf( strTitleTag );
        // Unlike the attachment title, a title at position 0 is accepted here. Without a title
        // attribute the name stays image.
        if ( nTitlePos >= 0 ) {
            strImgTitle = strTagParams.substring( strTitleTag.length()+nTitlePos );
            nTitlePos = strImgTitle.indexOf("\"");
            if ( nTitlePos >= 0 )
                strImgTitle = strImgTitle.substring( 0, nTitlePos );
        }
        LogBuffer.getInstance().Log( TAG, "Image tag: title="+strImgTitle );

        // Decode image BASE 64 data
        String strImgSrcTag = "src=\"data:image/";
        int nSrcPos = strTagParams.indexOf( strImgSrcTag );
        if ( nSrcPos >= 0 ) {
            strImgData = strTagParams.substring( strImgSrcTag.length()+nSrcPos );

            // The check looks at the whole rest of the parameters, before the value is cut at its
            // quote. Anything without png; is passed with bPNGformat false.
            if ( strImgData.contains("png;") ) {
                bPNGformat = true;
            } else {
                bPNGformat = false;
            }
            
            nSrcPos = strImgData.indexOf("\"");
            if ( nSrcPos >= 0 )
                strImgData = strImgData.substring( 0, nSrcPos );
            
            // Keeps only what follows ;base64, so data:image/png;base64,AAAA leaves AAAA.
            nSrcPos = strImgData.indexOf(";base64,");
            if ( nSrcPos >= 0 )
                strImgData = strImgData.substring( nSrcPos+";base64,".length() );
        }
        
        // Call document loader to insert image
        byte[] image_data = null;

        // A failed decode is ignored and null image data is passed to insertPicture. A tag without
        // a data: src passes an empty string to Base64.decode.
        try {
        	image_data = Base64.decode(strImgData);
        } catch (IOException e) {
        }

        if ( null != loader ) {
            // Uses the count already raised in onTagBegin, so it is one past the offset onTagBegin
            // computed for this tag.
            int nOffset = nPlainTextLen+nImgCount;
            loader.insertPicture( mNoteID, nOffset, image_data, bPNGformat, strImgTitle );
        }
    }


    // ----------------------------------------------------------------------------------------
    
    private void clearNoteText() {
        // Resets the buffer and its length counter together so nPlainTextLen stays equal to
        // sb.length(); the image count is kept.
        sb.delete( 0, sb.length() );
        nPlainTextLen = 0;
    }
    
}
