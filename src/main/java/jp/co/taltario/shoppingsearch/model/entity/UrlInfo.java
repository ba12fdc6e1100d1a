/*
 * Splits a URL once, at construction, into the path after the host and the query, and exposes all
 * three as read-only values.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import jp.co.taltario.shoppingsearch.util.StringUtil;

/**
 * URLをホスト以降のパスとクエリに分けて保持するEntity
 */
public class UrlInfo {

    /** URL */
    private String url;
    /** ホストを除いたパス(クエリを含まない) 例: "/item/ABC123456789" */
    private String path;
    /** "?"以降のクエリ 例: "uri=fav_list&ref=app_search" */
    private String param;

    public UrlInfo(String url) {
        this.url = url;
        // getExcludedHostPath keeps the query, so it is cut off here; the query is kept in param.
        String pathAndParam = StringUtil.getExcludedHostPath(url);
        int index = pathAndParam.indexOf("?");
        // For "/item/ABC123456789?uri=fav_list" the index is 18, so path becomes
        // "/item/ABC123456789". Without a "?" the whole string is the path.
        this.path = index > -1 ? pathAndParam.substring(0, index) : pathAndParam;
        // param is taken from the full URL by StringUtil, separately from the path split above.
        this.param = StringUtil.getParamStringFromUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getParam() {
        return param;
    }
}
