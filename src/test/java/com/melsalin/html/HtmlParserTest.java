/*
 * Checks the event stream the HTML parser reports through its listener, and its entity decoding.
 * parse() turns each callback into a short string, so that one list comparison checks both the
 * events and their order. The tag events show the parameter text as it stands in the source.
 */
package com.melsalin.html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HtmlParserTest
{
	private static List<String> parse(String strHtml)
	{
		final List<String> events = new ArrayList<String>();
		HtmlParser parser = new HtmlParser();
		parser.setListener(new HtmlParserListener()
		{
			public void onTagBegin(String strTag, String strParams, boolean bSelfClosed)
			{
				events.add("begin " + strTag + " [" + strParams + "]" + (bSelfClosed ? " closed" : ""));
			}

			public void onTagEnd(String strTag)
			{
				events.add("end " + strTag);
			}

			public void onText(String strText)
			{
				events.add("text " + strText);
			}

			public void onComment(String strComment)
			{
				events.add("comment " + strComment);
			}

			public void onDoneParsing()
			{
				events.add("done");
			}
		});
		// The listener collects events synchronously during parse(), so the list is complete once
		// it returns.
		parser.parse(strHtml);
		return events;
	}

	@Test
	public void reportsTagsTextAndCommentsInOrder()
	{
		// The comment arrives without its delimiters. A bare br gets no end event and is not
		// marked closed. The "/>" form is marked closed. A trailing "<" with no tag stays in the
		// text, and "done" comes last.
		assertEquals(Arrays.asList("comment property:date_created=123", "begin span [style=\"Color:Red\"]", "text a b",
				"end span", "begin br []", "begin img [title=\"x\"] closed", "text tail <", "done"),
				parse("<!--property:date_created=123--><span style=\"Color:Red\">a&nbsp;b</span><br><img title=\"x\" />tail <"));
	}

	@Test
	public void decodesNamedAndNumericEntitiesAndKeepsUnknownOnes()
	{
		// Named, decimal and hex entities are decoded (&#65; gives A, &#x42; gives B). An unknown
		// name such as &bogus; and a bare '&' are kept as written.
		assertEquals("<a> & \"q\" 'x' \u00e9 A B &bogus; & x", HtmlParser.UnescapeFromHtml(
				"&lt;a&gt; &amp; &quot;q&quot; &apos;x&apos; &eacute; &#65; &#x42; &bogus; & x"));
	}
}
