/*
 * A keyword history entry with read-only accessors. categoryName starts as the empty string, so an
 * entry filled without one reads as empty rather than null.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * キーワード検索履歴Entity
 * The fields are filled by Gson from the stored history.
 */
public class SearchKeyword {

    /** キーワード */
    private String keyword;
    /** カテゴリ名 */
    private String categoryName = "";

    public String getKeyword() {
        return keyword;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
