/*
 * Reads the statusCode string from a JSON text and returns it, or returns null when the text is
 * malformed or lacks that key.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthDataParser {

    public static String parse(String date) {

        String statusCode = null;

        try {
            JSONObject rootObj = new JSONObject(date);
            statusCode = rootObj.getString("statusCode");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return statusCode;
    }

}
