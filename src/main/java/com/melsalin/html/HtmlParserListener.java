/*
 * Receives HtmlParser's callbacks in document order, ending with onDoneParsing.
 */
package com.melsalin.html;

public interface HtmlParserListener
{
	void onTagBegin(String strTag, String strParams, boolean bSelfClosed);

	void onTagEnd(String strTag);

	void onText(String strText);

	void onComment(String strComment);

	void onDoneParsing();
}
