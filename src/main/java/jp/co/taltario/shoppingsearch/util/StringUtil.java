/*
 * Static, stateless string helpers for byte length, URL encoding, XML escaping, comma-grouped
 * numbers, and splitting a URL into path and query. Null handling differs: the number and URL
 * helpers map null to 0 or "", while the others pass it on to library calls.
 */
package jp.co.taltario.shoppingsearch.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class StringUtil {

    public static int getByteLength(String text, Charset charset) {
        return text.getBytes(charset).length;
    }

    /**
     * The default counts bytes in Shift_JIS, where a kana character takes 2 bytes and ASCII takes
     * 1, so "あa" counts 3.
     */
    public static int getByteLength(String text) {
        return getByteLength(text, Charset.forName("Shift_JIS"));
    }

    /**
     * Encodes the whole string as a form component, so ":" and "/" are percent-encoded and spaces
     * become "+". If UTF-8 were unsupported, the input is returned unchanged.
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }

    public static String escapeForXml(String value) {

        final Pattern AMP = Pattern.compile("&");
        final Pattern LT = Pattern.compile("<");
        final Pattern GT = Pattern.compile(">");
        final Pattern QUOT = Pattern.compile("\"");
        final Pattern APOS = Pattern.compile("'");

        // "&" has to be replaced first; otherwise the "&" in entities added by later steps would
        // be escaped again, turning "<" into "&amp;lt;".
        value = AMP.matcher(value).replaceAll("&amp;");
        value = QUOT.matcher(value).replaceAll("&quot;");
        value = LT.matcher(value).replaceAll("&lt;");
        value = GT.matcher(value).replaceAll("&gt;");
        value = APOS.matcher(value).replaceAll("&#39;");

        return value;
    }


    /**
     * "1,234" gives 1234. Null, empty, non-numeric text or a value outside int range gives 0.
     */
    public static int numberWithCommaToInt(String numberWithComma) {
        if (numberWithComma == null || numberWithComma.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(numberWithComma.replace(",", ""));

        } catch(NumberFormatException e) {
            return 0;
        }
    }

    // 3桁カンマ区切りの数字文字列にして返す
    public static String formatToNumberWithComma(String intString) {
        int number = numberWithCommaToInt(intString);
        return formatToNumberWithComma(number);
    }

    // 3桁カンマ区切りの数字文字列にして返す
    public static String formatToNumberWithComma(int number) {
        // Only values above 999 are grouped, so -1234 stays "-1234". String.format uses the
        // default locale, so the separator follows it.
        if (number > 999) {
            return String.format("%1$,3d", number);
        }

        return String.valueOf(number);
    }

    public static String getExcludedHostPath(String url) {

        if (url == null) {
            url = "";
        }

        int index = url.indexOf("://");
        if (index > -1) {
            url = url.substring(index + 3);
        }

        index = url.indexOf("/");
        if (index > -1) {
            url = url.substring(index);
        }

        return url;
    }

    /**
     * Returns everything after the first "?", so any fragment stays. No "?" or null gives "".
     */
    public static String getParamStringFromUrl(String url) {

        if (url == null) {
            url = "";
        }
        String params = "";
        int index = url.indexOf("?");
        if (index > -1) {
            params = url.substring(index + 1);
        }

        return params;
    }
}
