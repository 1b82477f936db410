/*
 * Converts notes supplied by a FormatLoaderNcdb loader into HTML, either as one note's body or as
 * a whole branch laid out as nested definition lists. getNoteHtml does the core work. It fetches a
 * note's plain text and collects picture, link and formatting spans plus one span per character
 * that needs escaping. It then sorts these by offset and splices each span's markup in place of
 * the span's nLen characters, then turns newlines into <br> and tabs into non-breaking spaces.
 * getBranchHtml recurses over child notes, and which header and closing tags appear depends on the
 * flags each call passes down.
 */
package com.melsalin;

import net.iharder.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConverterToHtml 
{
	public static final String TAG = "ConverterToHtml";

	/**
	 * Source of note text, spans and metadata; both public entry points return null while it is
	 * null, and the other instance methods use it without checking.
	 */
	public FormatLoaderNcdb loader = null;
	/**
	 * Set to a string resource id when getNoteHtml runs out of memory; nothing in this class
	 * resets it.
	 */
	public int mNoteError = 0;
	public String mNoteID;
	
	public boolean bSkipText = false;
	public boolean bSkipAttachments = false;
	
	/**
	 * With bMinimalHtml false this passes both bDocHeader and bDocFooter, so the result is a
	 * standalone page for one note; with it true only the converted body is returned, with no
	 * title or wrapper tags.
	 */
	public String getNoteTextHtml(String noteID, boolean bMinimalHtml)
	{
		if(loader == null) return null;
		mNoteID = noteID;

		long millis_start = System.currentTimeMillis();
		String strNoteTextHtml = getNoteHtml(noteID, bMinimalHtml, true, true, false);
		long millis_end = System.currentTimeMillis();
		LogBuffer.getInstance().Log(TAG, "getNoteTextHtml - done in: " + 
				(millis_end - millis_start)  + " msec");

		return strNoteTextHtml;	
	}
	
	/**
	 * Only the root call of getBranchHtml gets bDocHeader true, so the document prologue is
	 * written once and the closing tags are appended once, after the last descendant.
	 */
	public String exportDocumentToHtml(String noteID, boolean bAddAttachments)
	{
		if(loader == null) return null;
		LogBuffer.getInstance().Log(TAG, "exportDocumentToHtml, note: " + noteID);
		mNoteID = noteID;

		long millis_start = System.currentTimeMillis();
		String strHtml = getBranchHtml(noteID, true, bAddAttachments);
		long millis_end = System.currentTimeMillis();
		LogBuffer.getInstance().Log(TAG, "exportDocumentToHtml, done in: " + 
				(millis_end - millis_start)  + " msec");

		LogBuffer.getInstance().Log(TAG, "exportDocumentToHtml, data:\n" + strHtml + "\n");
		
		return strHtml;
	}
	
	/**
	 * Each note contributes its <DT> title, an open <DD> and its body, then its children inside
	 * their own <DL>, then </DD>; e.g. a root with two leaf children yields root <DD>, <DL>, two
	 * complete <DT>/<DD> pairs, </DL>, </DD>, then the document closing tags.
	 */
	private String getBranchHtml(String parentNoteID, boolean bDocHeader, boolean bAddAttachments)
	{
		String strNoteHtml = getNoteHtml(parentNoteID, false, bDocHeader, false, bAddAttachments);
		int childrenCnt = (int) loader.getDocument().getChildCount(parentNoteID);
		if(childrenCnt > 0)
		{
			strNoteHtml += "<DL>\n";
			for(int i=0; i < childrenCnt; i++)
			{
				String childNoteId = loader.getDocument().getChild(parentNoteID, i);
				strNoteHtml += getBranchHtml(childNoteId, false, bAddAttachments);
			}
			strNoteHtml += "</DL>\n";
		}
		
		strNoteHtml += "</DD>\n";
		if(bDocHeader) strNoteHtml += "</DL>\n</BODY>\n</HTML>";
				
		return strNoteHtml; 
	}

	
	
	/**
	 * Offsets of all spans refer to the plain text, so every step that changes the text or its
	 * length must shift the spans that lie after it.
	 */
	private String getNoteHtml(String noteID, boolean bMinimalHtml,
							   boolean bDocHeader, boolean bDocFooter, boolean bAddAttachments)
	{
		String strNoteText = "";
		ArrayList<FormatLoaderNcdb.NcFmtSpan> lstTagSpans = new ArrayList<FormatLoaderNcdb.NcFmtSpan>();
		// Every later lookup in this method uses the id returned here rather than the one passed
		// in.
		String strNoteID = loader.getOriginalNoteID(noteID);
		
		String strTitleTag = "";
		if(!bMinimalHtml)
		{
	  		// Write note header
	  		strTitleTag = getNoteHtmlHeader(strNoteID, bDocHeader, bAddAttachments);
	  		// This <DD> is closed either by the footer below or by getBranchHtml after the
	  		// children.
	  		strTitleTag += "<DD>\n"; 
		}
	    
		strNoteText = loader.fetchNotePlainText(strNoteID);

		loader.fetchNotePictures(strNoteID, lstTagSpans);
		loader.fetchNoteLinks(strNoteID, lstTagSpans);
		float fontScaleFactor = loader.totalFontScaleFactor();
		loader.fetchNoteFormatting(strNoteID, lstTagSpans, fontScaleFactor);
    			
		// Collections.sort is stable, so spans sharing an offset keep their insertion order:
		// pictures, then links, then formatting.
		Collections.sort(lstTagSpans, new Comparator<FormatLoaderNcdb.NcFmtSpan>() {
									public int compare(FormatLoaderNcdb.NcFmtSpan o1, FormatLoaderNcdb.NcFmtSpan o2) {
										return Integer.signum(o1.nOffset - o2.nOffset);
									}});

		int nSize1 = lstTagSpans.size();
		for(int i=0; i < nSize1; i++)
		{
			int nOffset = lstTagSpans.get(i).nOffset;
			String strData = lstTagSpans.get(i).strData;
			if(strData != null)
			{
				// The text is not changed for a picture; only spans strictly after its offset move
				// back one, e.g. a span at 10 behind a picture at 4 becomes 9.
				if(strData.startsWith("<img"))
					// picture span - move all the following items 1 unit back
					for(int j=i+1; j < nSize1; j++)
					{
						if(lstTagSpans.get(j).nOffset > nOffset)
							lstTagSpans.get(j).nOffset -= 1;
					}
				else if(strData.startsWith("<a"))
				{
					// The link's own characters are cut from the text because EncodeLink puts the
					// link text inside the tag; e.g. "see docs here" with a link at 4, length 4,
					// becomes "see  here" and a span at 9 moves to 5.
					int nLen = lstTagSpans.get(i).nLen;						
					
					if(nLen > 0 && nOffset < strNoteText.length())
					{
						try {
							strNoteText = strNoteText.substring(0, nOffset) + strNoteText.substring(nOffset + nLen);
						} catch(StringIndexOutOfBoundsException ex)
						{
					        LogBuffer.getInstance().Err(TAG, "Failed to extract substring");
						}
					}
					// Zeroed so the splice loop inserts the link markup without consuming text
					// that is already gone; the shifts below still apply even if the cut failed.
					lstTagSpans.get(i).nLen = 0;
					
					// move all the following items back for nLen
					for(int j=i+1; j < nSize1; j++)
					{
						if(lstTagSpans.get(j).nOffset > nOffset)
							lstTagSpans.get(j).nOffset -= nLen;
					}

				}
			}
		}    	
		
		// Escaping of text should take place BEFORE <, >, &, "" and ' are added as tags 
		EscapeToHtmlList(strNoteText, lstTagSpans);
    	
		// Sort the span list again by offset
      	Collections.sort(lstTagSpans, new Comparator<FormatLoaderNcdb.NcFmtSpan>() {
      								// Escape spans were appended after the first sort, so this
      								// sort merges them in; stability keeps a formatting span ahead
      								// of an escape span at the same offset.
      								public int compare(FormatLoaderNcdb.NcFmtSpan o1, FormatLoaderNcdb.NcFmtSpan o2) {
      									return Integer.signum(o1.nOffset - o2.nOffset);
      								}});
      	      	
       	try
       	{
       		StringBuilder sb = new StringBuilder(strNoteText.length() + 5000);
 
           	int nPos=0;
      		int nCnt1 = lstTagSpans.size();
       		if(nCnt1 > 0)
       		{ 	
       			// Copies text up to each span, appends its markup, then skips nLen characters;
       			// e.g. "a<b" with an escape span at 1 gives "a", "&lt;", and "b" from the copy of
       			// the rest.
       			for(int j=0; j < nCnt1; j++)
       			{
       				FormatLoaderNcdb.NcFmtSpan span = lstTagSpans.get(j);
       				try{
       					// If an earlier span at the same offset consumed a character, nPos is past
       					// this offset and substring throws; the gap is logged and only the markup
       					// is appended.
       					sb.append(strNoteText.substring(nPos, span.nOffset));
       				} catch(StringIndexOutOfBoundsException ex)
       				{
       					LogBuffer.getInstance().Err(TAG, "Failed to extract substring from " + 
       							nPos + " to " + span.nOffset);
       				}
       				sb.append(span.strData);
       				span.strData = null;
       				nPos = span.nOffset + span.nLen;
       			}
       			
       			// Copy rest of the text
       			if(nPos < strNoteText.length()) sb.append(strNoteText.substring(nPos));
       			
       			strNoteText = sb.toString();
       		}
       		lstTagSpans.clear();
       		
       		
       		// Insert <br> tag where "\n" are found
       		if(strNoteText.contains("\n"))
       		{
       			// Runs on the spliced result, so a newline inside any inserted markup also becomes
       			// <br>.
       			sb = new StringBuilder(strNoteText.length() + 1000);
       			
       			char[] arr = strNoteText.toCharArray();
       			for(char ch : arr)
       			{
       				if((char)'\n' == ch)
       					sb.append("<br>");
       				else
       					sb.append(ch);
       			}
       			
       			strNoteText = sb.toString();
       		}


       		// Replace tab characters with four &nbsp;
       		if(strNoteText.contains("\t"))
       		{
       			// Like the newline pass, this sees the inserted markup as well as the note text.
       			sb = new StringBuilder(strNoteText.length());
       			
       			char[] arr = strNoteText.toCharArray();
       			for(char ch : arr)
       			{
       				if((char)'\t' != ch)
       					sb.append(ch);
       				else
       					sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
       			}      			
       			strNoteText = sb.toString();
       		}
       		
       	}
       	catch(OutOfMemoryError ex)
       	{
       		LogBuffer.getInstance().Log(TAG, "getNoteHtml: out of memory");
       		// strNoteText keeps whatever stage it had reached when memory ran out, and the method
       		// still returns a result.
       		mNoteError = R.string.db_get_alloc_error;
       	} 	
      	
       	// Minimal output never gets closing tags, since it also has no header or <DD>.
       	if(!bMinimalHtml && bDocFooter)
       	{
			// Add the closing tags
       		strNoteText += "\n</DD>\n</DL>\n</BODY>\n</HTML>";
       	}
	
		String strResult = strTitleTag + strNoteText;
		
		LogBuffer.getInstance().Log(TAG, "getNoteHtml (" + strNoteID + "), size=" + strResult.length() +
									": [" + strResult + "]");
		
		return strResult;
	}

	/**
	 * Writes the anchor named after the note id and the escaped title, then note properties as
	 * HTML comments. A null title is appended as the text null, because escapeIfSet passes null
	 * through and string concatenation renders it that way.
	 */
	public String getNoteHtmlHeader(String noteID, boolean bDocumentHeader, boolean bAddAttachments)
	{
		String strTitleTag = "";
		
		if(bDocumentHeader)
		{
			strTitleTag += "<!DOCTYPE NoteCase-File>\n";
			strTitleTag += "<HTML>\n";
			strTitleTag += "<HEAD>\n";
			strTitleTag += "<meta content=\"text/html;charset=UTF-8\" http-equiv=\"Content-Type\">\n";
			strTitleTag += "<meta name=\"generator\" content=\"NoteCase Lite 4.1.5\">\n";
			strTitleTag += "<meta name=\"format_version\" content=\"4.1.2\">\n";
			strTitleTag += "</HEAD>\n";
			strTitleTag += "<BODY>\n"; 
			strTitleTag += "<DL>\n";			
		}
				
		// example: "<DT><A name=\"ID_595299776\"></A>Title n"
		strTitleTag += "<DT><A name=\"";
		strTitleTag += escapeIfSet(noteID);
		strTitleTag += "\"></A>";
		strTitleTag += escapeIfSet(loader.getDocument().getNoteTitle(noteID));
		strTitleTag += "</DT>\n";
		
		// write note properties if exist

		int[] nType = { -2 };
		String[] strIcon = { null };
		loader.getNoteIcon(noteID, nType, strIcon);
		if(nType[0] == 0 && strIcon[0] != null) strTitleTag += "<!--property:icon_internal=" + strIcon[0] + "-->\n";
		
		String strTags = loader.getNoteTagsString(noteID);
		if(strTags != null) strTitleTag += "<!--property:keywords=" + strTags + "-->\n";
		
		String strHighlight = loader.getNoteSyntaxLanguage(noteID);
		if(strHighlight != null) strTitleTag += "<!--property:syntax_highlight=" + strHighlight + "-->\n";
		
		boolean bRO = loader.getNoteReadOnly(noteID);
		if(bRO) strTitleTag += "<!--property:read_only-->\n";

		boolean bTemplate = loader.getNoteTemplate(noteID);
		if(bTemplate) strTitleTag += "<!--property:is_template-->\n";
		
		strTitleTag += "<!--property:date_created=" + loader.getDocument().getNoteCreated(noteID) + "-->\n";
		strTitleTag += "<!--property:date_modified=" + loader.getDocument().getNoteModified(noteID) + "-->\n";
		
		boolean bDone = loader.getNoteFinished(noteID);
		if(bDone) strTitleTag += "<!--property:finished=1-->\n";
		
		strTitleTag += "<!--property:hash=" + loader.getNoteContentsHashText(noteID) + "-->\n";
		strTitleTag += "<!--property:hash_html=" + loader.getNoteContentsHash(noteID) + "-->\n";
		
		// Write the attachments in form of links
		if(bAddAttachments)
		{
			strTitleTag += writeNoteAttachments(noteID);
		}
		
		return strTitleTag;
	}
	
	/**
	 * Each attachment becomes an empty anchor whose href carries the bytes as a base64 data URI.
	 * The loop runs attCnt times over the list from getAttachmentList, so that list must hold at
	 * least that many entries.
	 */
	private String writeNoteAttachments(String strNoteID)
	{
		String strAttachHtml = "";
		int attCnt = (int) loader.getDocument().getAttachmentCount(strNoteID);
		if(attCnt > 0)
		{
			ArrayList<FormatLoaderAbstract.NcAtt> attList = loader.getAttachmentList(strNoteID);
			for(int i=0; i < attCnt; i++)
			{
				byte[] att = loader.getAttachmentData(attList.get(i));
				String strAtt = Base64.encodeBytes(att);
				
				strAttachHtml += "<A href=\"data:application/octet-stream;base64,";
				strAttachHtml += strAtt;
				strAttachHtml += "\">";
				strAttachHtml += "</A>\n";
			}
		}

		return strAttachHtml;
	}
	
	/**
	 * Escaping is recorded as spans rather than by rewriting the text, so the offsets of spans
	 * already collected stay valid. Each call scans the same original text; unlike EscapeToHtml,
	 * spaces become &nbsp; here.
	 */
	public void EscapeToHtmlList(String strTxt,
								 ArrayList<FormatLoaderNcdb.NcFmtSpan> lstTagSpans)
	{
		SearchCharsToEscape(strTxt, "&", "&amp;", lstTagSpans);
		SearchCharsToEscape(strTxt, "<", "&lt;", lstTagSpans);
		SearchCharsToEscape(strTxt, ">", "&gt;", lstTagSpans);
		SearchCharsToEscape(strTxt, "\"", "&quot;", lstTagSpans);
		SearchCharsToEscape(strTxt, " ", "&nbsp;", lstTagSpans);
		SearchCharsToEscape(strTxt, "\'", "&apos;", lstTagSpans);
	}
	
	/**
	 * & must be replaced first, or the ampersands of the later entities would be escaped again,
	 * e.g. "<" would end as "&amp;lt;" instead of "&lt;".
	 */
	public static String EscapeToHtml(String strTxt)
	{
		String strResult = strTxt.replace("&", "&amp;");			
		strResult = strResult.replace("<", "&lt;");
		strResult = strResult.replace(">", "&gt;");
		strResult = strResult.replace("\"", "&quot;");
		strResult = strResult.replace("\'", "&apos;");
	
		return strResult;
	}

	/**
	 * Lets callers pass optional values; null is returned unchanged instead of being handed to
	 * replace.
	 */
	private static String escapeIfSet(String strTxt)
	{
		return (strTxt == null) ? null : EscapeToHtml(strTxt);
	}


	/**
	 * One span of length 1 per occurrence; the search resumes one past each hit, which finds every
	 * match of a single-character pattern. Spans are created as inner objects of loader, so it
	 * must be set.
	 */
	public void SearchCharsToEscape(String strTxt, String strFind, String strEsc,
			   ArrayList<FormatLoaderNcdb.NcFmtSpan> lstTagSpans)
	{
		// Find all occurrences of a character and add to span list
		int nPos = strTxt.indexOf(strFind);
		while(nPos >= 0)
		{
			FormatLoaderNcdb.NcFmtSpan span = loader.new NcFmtSpan();
			span.nOffset = nPos;
			span.nLen = 1;
			span.strData = strEsc;
			lstTagSpans.add(span);
			
			nPos = strTxt.indexOf(strFind, nPos+1);
		}
	}
	

    /**
     * The title is escaped for the attribute; a null picture leaves the base64 payload empty, and
     * any non-PNG picture is labelled JPEG.
     */
    public static String EncodePicture(FormatLoaderNcdb.NcPic pic)
	{
		String strTag = "<img title=\"";
		strTag += escapeIfSet(pic.strTitle);
		strTag += "\" src=\"data:image/";
		if(pic.bIsPng) 
			strTag += "png";
		else
			strTag += "jpeg";
		strTag += ";base64,";
		
		if(pic.picture != null)
		{
			String encodedPix = Base64.encodeBytes(pic.picture);
			strTag += encodedPix;
		}
		strTag += "\">";
		
		return strTag;
	}
    
    /**
     * Maps a format code to its opening or closing markup; an unknown code yields an empty string,
     * so nothing is inserted for it.
     */
    public static String encodeTag(int nFmtTag, String strColor, String strFont, 
			float fontScaleFactor)
    {
		String strTag;

		if(FormatLoaderNcdb.nFmt_BoldBegin == nFmtTag) strTag = "<b>"; 
		else if(FormatLoaderNcdb.nFmt_BoldEnd == nFmtTag) strTag = "</b>"; 
		else if(FormatLoaderNcdb.nFmt_ItalicBegin == nFmtTag) strTag = "<i>"; 
		else if(FormatLoaderNcdb.nFmt_ItalicEnd == nFmtTag) strTag = "</i>"; 
		else if(FormatLoaderNcdb.nFmt_UnderlineBegin == nFmtTag) strTag = "<u>"; 
		else if(FormatLoaderNcdb.nFmt_UnderlineEnd == nFmtTag) strTag = "</u>"; 
		else if(FormatLoaderNcdb.nFmt_TxtColorBegin == nFmtTag) strTag = "<span style=\"color:" + escapeIfSet(strColor) + "\">"; 
		else if(FormatLoaderNcdb.nFmt_TxtColorEnd == nFmtTag) strTag = "</span>"; 
		else if(FormatLoaderNcdb.nFmt_StrikeBegin == nFmtTag) strTag = "<s>"; 
		else if(FormatLoaderNcdb.nFmt_StrikeEnd == nFmtTag) strTag = "</s>"; 
		else if(FormatLoaderNcdb.nFmt_BulletListBegin == nFmtTag) strTag = "<ul>"; 
		else if(FormatLoaderNcdb.nFmt_BulletListEnd == nFmtTag) strTag = "</ul>"; 
		else if(FormatLoaderNcdb.nFmt_BulletLineBegin == nFmtTag) strTag = "<li>"; 
		else if(FormatLoaderNcdb.nFmt_BulletLineEnd == nFmtTag) strTag = "</li>"; 
		else if(FormatLoaderNcdb.nFmt_TxtBkgColorBegin == nFmtTag) strTag = "<span style=\"background-color:" + escapeIfSet(strColor) + "\">"; 
		else if(FormatLoaderNcdb.nFmt_TxtBkgColorEnd == nFmtTag) strTag = "</span>"; 
		else if(FormatLoaderNcdb.nFmt_SuperscriptBegin == nFmtTag) strTag = "<sup>"; 
		else if(FormatLoaderNcdb.nFmt_SuperscriptEnd == nFmtTag) strTag = "</sup>"; 
		else if(FormatLoaderNcdb.nFmt_SubscriptBegin == nFmtTag) strTag = "<sub>"; 
		else if(FormatLoaderNcdb.nFmt_SubscriptEnd == nFmtTag) strTag = "</sub>"; 
		else if(FormatLoaderNcdb.nFmt_FontBegin == nFmtTag)
		{
			// Font tag
			String strFontSize = strFont;
			String strFontFamily = strFont;
			// strFont is read as family then size after the last space, e.g. "My Mono 12" gives
			// size 12 and family "My Mono". Without a space after position 0, the family is the
			// whole string and the size stays 11.
			int nEnd = strFontSize.lastIndexOf(" ");
			int nFontSize = 11;
			if(nEnd > 0)
			{
				strFontSize = strFontSize.substring(nEnd+1);
				strFontFamily = strFontFamily.substring(0,nEnd);
				// Drops anything from the last quote on, e.g. 12" becomes 12; an unparsable size
				// keeps the default 11.
				nEnd = strFontSize.lastIndexOf("\"");
				if(nEnd > 0) strFontSize = strFontSize.substring(0,nEnd);
				
				try
				{
					nFontSize = Integer.parseInt(strFontSize);
				} catch(NumberFormatException nfe)
				{
					LogBuffer.getInstance().Log(TAG, "Could not parse font size: " + nfe);
				}
			} else
				LogBuffer.getInstance().Log(TAG, "Size default, failed to parse: " + strFontSize);					

			// Sans is tested before serif because a name like "Sans Serif" contains both words and
			// would otherwise get the serif fallback.
			if(strFont.contains("mono") || strFont.contains("Mono") ||
					strFont.contains("console") || strFont.contains("Console") ||
					strFont.contains("fixed") || strFont.contains("Fixed"))
				strFontFamily += ", monospace";
			else if(strFont.contains("sans") || strFont.contains("Sans"))
				strFontFamily += ", sans-serif";
			else if(strFont.contains("serif") || strFont.contains("Serif"))
				strFontFamily += ", serif";
			
			// The parsed or default size is scaled by the loader's factor before it is written in
			// the style.
			nFontSize = FormatLoaderNcdb.scaleFontToWidget(nFontSize, fontScaleFactor);
			String strNewFont = strFontFamily + " " + nFontSize;
			LogBuffer.getInstance().Log(TAG, "Font encoded from: " + strFont + " to: "+ strNewFont); 
			strTag = "<span style=\"font-family:" + escapeIfSet(strFontFamily) + 
					"; font-size:" + nFontSize + "\">"; 
		}
		else if(FormatLoaderNcdb.nFmt_FontEnd == nFmtTag) strTag = "</span>";
		else if(FormatLoaderNcdb.nFmt_AlignLeftBegin == nFmtTag) strTag = "<div style=\"text-align: left;\">"; 
		else if(FormatLoaderNcdb.nFmt_AlignLeftEnd == nFmtTag) strTag = "</div>"; 
		else if(FormatLoaderNcdb.nFmt_AlignRightBegin == nFmtTag) strTag = "<div style=\"text-align: right;\">"; 
		else if(FormatLoaderNcdb.nFmt_AlignRightEnd == nFmtTag) strTag = "</div>"; 
		else if(FormatLoaderNcdb.nFmt_AlignCenterBegin == nFmtTag) strTag = "<div style=\"text-align: center;\">"; 
		else if(FormatLoaderNcdb.nFmt_AlignCenterEnd == nFmtTag) strTag = "</div>";
		else if(FormatLoaderNcdb.nFmt_AlignJustifyBegin == nFmtTag) strTag = "<div style=\"text-align: justify;\">";
		else if(FormatLoaderNcdb.nFmt_AlignJustifyEnd == nFmtTag) strTag = "</div>";
		else strTag = "";
		
		return strTag;
    }
    
    /**
     * The href is the escaped URL followed by "#" and the note id when set, so an empty URL with
     * note "n5" gives href="#n5". The escaped link text sits between the tags.
     */
    public static String EncodeLink(String strURL, String strNoteID, String strText)
	{
    	String strTag = "<a href=\"";
    	if(strURL != null && !strURL.contentEquals(""))
    	{
    		strTag += ConverterToHtml.EscapeToHtml(strURL);
    	}
    	
    	if(strNoteID != null && !strNoteID.contentEquals(""))
		{
    		strTag += "#";
    		strTag += ConverterToHtml.EscapeToHtml(strNoteID);
		}
    	strTag += "\">";
    	
    	if(strText != null && !strText.contentEquals(""))
    	{
    		String strRepl = ConverterToHtml.EscapeToHtml(strText);
    		strTag += strRepl;
    	}
		strTag += "</a>";
		
		return strTag;
	}



}
