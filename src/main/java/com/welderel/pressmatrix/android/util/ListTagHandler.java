package com.welderel.pressmatrix.android.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags Html.fromHtml leaves to the caller: every &lt;li&gt; starts a new bullet line,
 * &lt;/ul&gt; ends the list with a line break.
 */
public class ListTagHandler implements Html.TagHandler {

	private static final String BULLET = "\u2022 ";

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("li")) {
			if (opening) {
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
					output.append("\n");
				}
				output.append(BULLET);
			}
		} else if (tag.equalsIgnoreCase("ul")) {
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
				output.append("\n");
			}
		}
	}
}
