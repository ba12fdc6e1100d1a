/*
 * Helpers around the WebView CookieManager: setting, expiring and clearing cookies, reading the
 * cookie string for one fixed site address, and pulling the ssi and dsi values out of it. Writes
 * are pushed to storage with CookieSyncManager.sync below API 21 and with CookieManager.flush from
 * API 21 on. jsonpToJson stands apart and cuts a JSONP response down to its JSON body.
 */
package jp.co.taltario.shoppingsearch.util;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cookieの所管・消去関連ユーティリティ
 */
public class HttpUtil {

    /**
     * Cookie情報をセットする。
     * SDK 21 未満とそれ以降で反映処理を切り替える。
     * @param cookie 属性と同じ文字列を保持
     */
    public static void setCookie(String url, String cookie){
        final CookieSyncManager syncManager;
        // Below Lollipop, cookies reach storage only through CookieSyncManager; from Lollipop on,
        // flush writes them at once so they survive a process kill.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setCookie(url, cookie);
            syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        } else {
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(url, cookie);
            manager.flush();
        }
    }

    /**
     * Cookieに値を設定しないで上書きすることで事実上削除する。
     */
    public static void removeCookie(String url, String cookie) {
        // Here cookie is a name: removeCookie(url, "ssi") sets ssi=; max-age=0, which expires that
        // cookie at once.
        setCookie(url, cookie + "=; max-age=0");
    }

    /**
     * 既存のCookie情報を消去する。
     * SDK 21 以上とそれ未満で別々の処理を行う。
     */
    public static void removeAllCookie() {
        final CookieSyncManager syncManager;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookie();
            syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        } else {
            CookieManager manager = CookieManager.getInstance();
            // Both removals run asynchronously and no callback is passed, so cookies may still be
            // present right after this call.
            manager.removeAllCookies(null);
            manager.removeSessionCookies(null);
            manager.flush();
        }
    }

    public static String getAllCookiesString() {
        // Reads the cookies of a fixed site address instead of a parameter, and gives null when
        // none are stored.
        String cookieString = CookieManager.getInstance().getCookie("https://www.shop.example");
        return cookieString;
    }

    /**
     * CookieManagerから以下に達するCookieを取得して文字列を生成する。
     * ssi= & dsi=
     * ディスプレイ表示やデバッグで使用する。
     *
     * @param url URL
     */
    public static String printCookie(String url) {
        String result = "";
        String authToken = "";
        String cookieString = CookieManager.getInstance().getCookie("https://www.shop.example");
        if(cookieString == null){
            return "";
        }
        // All ssi= matches come first and then all dsi= matches, each followed by a semicolon, so
        // ssi=abc; dsi=xyz gives ssi=abc;dsi=xyz;. Each value stops at its first non-alphanumeric
        // character.
        Pattern pattern = Pattern.compile("(ssi=[a-zA-Z0-9]+)");
        Matcher matcher = pattern.matcher(cookieString);
        while (matcher.find()) {
            result += matcher.group();
            result += ";";
        }

        pattern = Pattern.compile("(dsi=[a-zA-Z0-9]+)");
        matcher = pattern.matcher(cookieString);
        while (matcher.find()) {
            result += matcher.group();
            result += ";";
        }

        // authenticatedToken matches are collected only so the log line can report whether one
        // exists; they are not part of the result.
        pattern = Pattern.compile("(authenticatedToken=[a-zA-Z0-9]+)");
        matcher = pattern.matcher(cookieString);
        while (matcher.find()) {
            authToken += matcher.group();
            authToken += ";";
        }

        // Cookieの値そのものはログに出さない
        Log.d("NSSApp", "HttpUtil - printCookie: hasResult="+ !result.isEmpty() + " hasAuthToken="+ !authToken.isEmpty());


        return result;
    }

    public static void printAllCookies(String url) {
    }

    /**
     * 文字列をJSONに置き換える
     * @param resultString jsonp の文字列
     * @return JSONを取り出した文字列
     */
    public static String jsonpToJson(String resultString) {
        // 純粋なJSON文字列の場合はそのまま返す
        if (resultString != null && !resultString.startsWith("{")) {
            // Keeps the text from the first { to the last }, so cb({"a":1}); becomes {"a":1}.
            // Null, text that already starts with {, and text without both braces come back
            // unchanged.
            int firstBrace = resultString.indexOf("{");// 最初の "{" の場所を特定
            int lastBrace = resultString.lastIndexOf("}");// 最後の "}" の場所を特定

            if (firstBrace > -1 && lastBrace > -1) {
                // JSONBodyがあった場合、波括弧（ここでは "{"と"}"）を残し、それ以外のコールバック関数名などを消す
                resultString = resultString.substring(firstBrace, lastBrace + 1);
            }
        }
        return resultString;
    }

}
