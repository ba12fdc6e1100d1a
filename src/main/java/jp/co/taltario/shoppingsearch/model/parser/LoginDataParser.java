/*
 * Pull-parses a login XML response, copying the text of statusCode, isAuthenticated, cardId and
 * newAuthenticatedToken wherever they occur in the tree. An element that appears twice keeps its
 * last value. Absent elements leave their field unset, and any parsing error returns null.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import android.util.Xml;

import java.io.StringReader;

import jp.co.taltario.shoppingsearch.model.entity.LoginData;

import org.xmlpull.v1.XmlPullParser;

public class LoginDataParser {

	public static LoginData parse(String body) {
		XmlPullParser parser = Xml.newPullParser();
		LoginData result = new LoginData();
		StringReader reader = new StringReader(body);
		try {
			parser.setInput(reader);
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("statusCode")) {
						result.setStatusCode(parser.nextText());
					} else if(parser.getName().equals("isAuthenticated")) {
						result.setAuthenticated(parser.nextText());
					} else if(parser.getName().equals("cardId")) {
						result.setCardId(parser.nextText());
					} else if(parser.getName().equals("newAuthenticatedToken")) {
						result.setNewAuthenticatedToken(parser.nextText());
					}
				}
				// After nextText the parser stands on the matching end tag, so next() moves on
				// past that element.
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}
}
