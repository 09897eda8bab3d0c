/*
 * Resolves a dotted element path against the customer XML file under the system root and returns
 * that element's text. A single shared instance serves every caller and keeps no state between
 * calls.
 */
package com.sec.android.widgetapp.webmanual;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Reads the device's customer configuration file, csc/customer.xml on the system partition.
public class CscParser {

	private static final CscParser sInstance = new CscParser();

	public static CscParser getInstance() {
		return sInstance;
	}

	// Follows the dot-separated element names of path down from the root element and returns the
	// text of the element reached, or null when the file or an element on the way is missing or
	// the file can't be parsed. The file is read at each call, so a changed file is seen.
	public String get(String path) {
		// The dot is escaped because split takes a regular expression.
		String[] names = path.split("\\.");
		File file = new File(Environment.getRootDirectory(), "csc/customer.xml");
		try (FileInputStream in = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// found counts the path names matched so far and also sets the depth searched next.
			// After two names are matched, only a start tag at depth 4 can match the third.
			int found = 0;
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				// The root element is at depth 1, so the next name is looked for one level below
				// the last element found; that element's end means the name is not there.
				if (type == XmlPullParser.START_TAG && parser.getDepth() == found + 2
						&& names[found].equals(parser.getName())) {
					if (++found == names.length) {
						// nextText gives the element's text, so an empty element such as <URL/>
						// yields an empty string rather than null.
						return parser.nextText();
					}
				} else if (type == XmlPullParser.END_TAG && parser.getDepth() == found + 1) {
					return null;
				}
			}
		} catch (IOException | XmlPullParserException e) {
			Log.d("CscParser", "cannot read " + file + ": " + e);
		}
		return null;
	}
}
