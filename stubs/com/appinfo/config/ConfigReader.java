/*
 * Replacement for com.appinfo.config.ConfigReader, the reader of the app's bundled settings:
 * the first attribute of the tag of that name in assets/config.xml.
 */
package com.appinfo.config;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;

public final class ConfigReader {
	/** The first attribute of the tag of that name, or "" where there is none. */
	public static String getValue(Context context, String name) throws Exception {
		InputStream in = context.getAssets().open("config.xml");
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, "UTF-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals(name)
						&& parser.getAttributeCount() > 0) {
					return parser.getAttributeValue(0);
				}
			}
		} finally {
			in.close();
		}
		return "";
	}
}
