/*
 * Walks an XML pull-parser event stream and copies each type element's extension and lowercased
 * mimetype attribute into a new MimeTypes map, which it both returns and keeps in the public
 * fields.
 */
package org.openintents.filemanager.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for mime types.
 */
public class MimeTypeParser {
	public XmlPullParser parser;
	public MimeTypes mimeTypes;
	
	/**
	 * Parse the given XML file
	 * @param parser XmlResourceParser
	 * @return MimeTypes object
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public MimeTypes parse(XmlResourceParser parser) throws IOException,
			XmlPullParserException {

		this.parser = parser;

		int eventType;

		mimeTypes = new MimeTypes();

		eventType = this.parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// The name is only read at tag events, the only cases that use it.
			String name = this.parser.getName();
			switch (eventType) {
			case XmlPullParser.END_TAG:
				if (name.equals("MimeTypes")) {

				}
				break;
			case XmlPullParser.START_TAG:
				if (name.equals("MimeTypes")) {

				} else if (name.equals("type")) {
					// A null namespace means the attribute is matched without checking its
					// namespace.
					String extension = this.parser.getAttributeValue(null, "extension");
					String mimetype = this.parser.getAttributeValue(null, "mimetype");
					// A repeated extension overwrites the earlier entry; a missing mimetype makes
					// toLowerCase throw NullPointerException.
					mimeTypes.mimeTypeMap.put(extension, mimetype.toLowerCase());
				}

				break;
			}
			eventType = this.parser.next();
		}

		return mimeTypes;
	}

}
