/*
 * Parses an error response body and keeps the text found in it.
 */
package com.solrafen.snappii.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

import timber.log.Timber;

/**
 * An error the server answers as {@code <error>text</error>}.
 */
public class Error {

    private final String error;

    private Error(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * @return the error holding the text of the {@code <error>} element
     */
    public static Error GetErrorFromXML(String xml) {
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every text event is appended, so the text of several or nested elements is
                // joined, with whitespace between tags kept until the trim below.
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
            }
        } catch (Exception e) {
            // On malformed XML the text read so far is kept; the result is never null, though its
            // text may be empty.
            Timber.e(e, "Error parsing error xml");
        }
        return new Error(text.toString().trim());
    }
}
