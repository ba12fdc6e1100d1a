/*
 * Holds URL helpers. The ref check is done here with plain substring search, while adding a ref
 * and the item URL checks are passed on to RefParamManager and ItemUtil.
 */
package jp.co.taltario.shoppingsearch.util;

import jp.co.taltario.shoppingsearch.model.RefParamManager;

/**
 * 参照元(ref)パラメータと商品詳細URLのユーティリティ
 */
public class UrlUtil {

    /**
     * 参照元(ref)パラメータが無いURLかを返します。
     * Uses the same check as Urls.removeRefParamString.
     */
    public static boolean isNoReferrerUrl(String url) {
        // "/a?ref=x" returns false, but "/a?xref=1" returns true because neither "?ref=" nor
        // "&ref=" occurs in it.
        return url.indexOf("?ref=") == -1 && url.indexOf("&ref=") == -1;
    }

    /**
     * 参照元(ref)パラメータを付与したURLを返します。
     * @param url URL
     * @param referrer "ref="から始まるref。空の場合はアプリのデフォルトのref
     */
    public static String generateAddReferrerUrl(String url, String referrer) {
        // referrer must not be null, since isEmpty is called on it. An empty string selects the
        // app default.
        if (referrer.isEmpty()) {
            return RefParamManager.addRefDefault(url);
        }
        return RefParamManager.addRef(url, referrer);
    }

    /**
     * 商品詳細ページのURLかを返します。
     */
    public static boolean isItemDetail(String url) {
        return ItemUtil.isItemUrl(url);
    }

    /**
     * 商品詳細ページのURLから商品コードを返します。商品詳細ページでなければnull
     */
    public static String getItemCode(String url) {
        return ItemUtil.getItemCodeFromItemUrl(url);
    }
}
