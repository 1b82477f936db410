/*
 * Scans an HTML string once, left to right, and passes each piece to the listener, which has to be
 * set before parse is called. Text between tags is entity-decoded by UnescapeFromHtml, which looks
 * up named entities in FormatLoaderNcdb.mHtmlUnescape. Comments, end tags and start tags each get
 * their own callback, and onDoneParsing is sent at the end of each parse.
 */
package com.melsalin.html;

import com.melsalin.FormatLoaderNcdb;

/**
 * Splits HTML into tags, text runs and comments, and reports them in order to the listener.
 * A tag's parameters are its raw text after the name up to the first '>'; text runs are reported
 * with their entities decoded.
 */
public class HtmlParser
{
	private HtmlParserListener mListener = null;

	public void setListener(HtmlParserListener listener)
	{
		mListener = listener;
	}

	public void parse(String strHtml)
	{
		int nPos = 0;
		int nLen = strHtml.length();
		while (nPos < nLen)
		{
			int nTag = strHtml.indexOf('<', nPos);
			int nTagEnd = (nTag < 0) ? -1 : strHtml.indexOf('>', nTag);
			// A '<' with no later '>' is treated as text: the rest of the string, including the
			// '<', becomes one text run, so "a<b" gives the text "a<b".
			if (nTagEnd < 0)
				nTag = nLen;
			if (nTag > nPos)
				mListener.onText(UnescapeFromHtml(strHtml.substring(nPos, nTag)));
			if (nTag >= nLen)
				break;

			if (strHtml.startsWith("<!--", nTag))
			{
				// A comment without "-->" runs to the end of the string.
				int nCommentEnd = strHtml.indexOf("-->", nTag + 4);
				if (nCommentEnd < 0)
					nCommentEnd = nLen;
				mListener.onComment(strHtml.substring(nTag + 4, nCommentEnd));
				nPos = Math.min(nLen, nCommentEnd + 3);
				continue;
			}

			// For example, <img src=x /> gives name img, parameters src=x and self-closed true.
			String strTag = strHtml.substring(nTag + 1, nTagEnd).trim();
			nPos = nTagEnd + 1;
			if (strTag.startsWith("/"))
			{
				mListener.onTagEnd(strTag.substring(1).trim());
				continue;
			}
			boolean bSelfClosed = strTag.endsWith("/");
			if (bSelfClosed)
				strTag = strTag.substring(0, strTag.length() - 1).trim();
			int nNameEnd = 0;
			while (nNameEnd < strTag.length() && !Character.isWhitespace(strTag.charAt(nNameEnd)))
				nNameEnd++;
			mListener.onTagBegin(strTag.substring(0, nNameEnd), strTag.substring(nNameEnd).trim(), bSelfClosed);
		}
		mListener.onDoneParsing();
	}

	public static String UnescapeFromHtml(String strText)
	{
		int nAmp = strText.indexOf('&');
		if (nAmp < 0)
			return strText;
		StringBuilder sb = new StringBuilder(strText.length());
		int nPos = 0;
		while (nAmp >= 0)
		{
			// An '&' whose entity is empty, unknown or malformed is copied as is, and scanning
			// resumes right after it. Bad numbers and invalid code points both throw
			// IllegalArgumentException subclasses, which are caught here. For example, "&#x41;"
			// gives A, while "&#xZZ;" stays unchanged.
			int nSemi = strText.indexOf(';', nAmp);
			String strValue = null;
			if (nSemi > nAmp + 1)
			{
				String strName = strText.substring(nAmp + 1, nSemi);
				if (strName.startsWith("#"))
				{
					try
					{
						int nCode = strName.startsWith("#x") || strName.startsWith("#X")
								? Integer.parseInt(strName.substring(2), 16) : Integer.parseInt(strName.substring(1));
						strValue = new String(Character.toChars(nCode));
					}
					catch (IllegalArgumentException e)
					{
						strValue = null;
					}
				}
				else
					strValue = FormatLoaderNcdb.mHtmlUnescape.get(strName);
			}
			if (strValue == null)
			{
				sb.append(strText, nPos, nAmp + 1);
				nPos = nAmp + 1;
			}
			else
			{
				sb.append(strText, nPos, nAmp).append(strValue);
				nPos = nSemi + 1;
			}
			nAmp = strText.indexOf('&', nPos);
		}
		sb.append(strText.substring(nPos));
		return sb.toString();
	}
}
