/*
 * Holds one page of a product search result: the current and last page numbers, the total hit
 * count, the first and last item numbers shown, and the items. It is a plain mutable holder. The
 * int fields start at 0 and the list at null until their setters run, and the list is kept by
 * reference, not copied.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.util.List;

/**
 * 商品検索結果Entity
 */
public class SearchResult {

    /** ページ番号 */
    private int pageNo;
    /** 最大ページ番号 */
    private int maxPageNo;
    /** 総ヒット件数 */
    private int totalHit;
    /** 開始番号 */
    private int startNo;
    /** 終了番号 */
    private int endNo;
    /** 商品一覧 */
    private List<Item> itemList;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getMaxPageNo() {
        return maxPageNo;
    }

    public void setMaxPageNo(int maxPageNo) {
        this.maxPageNo = maxPageNo;
    }

    public int getTotalHit() {
        return totalHit;
    }

    public void setTotalHit(int totalHit) {
        this.totalHit = totalHit;
    }

    public int getStartNo() {
        return startNo;
    }

    public void setStartNo(int startNo) {
        this.startNo = startNo;
    }

    public int getEndNo() {
        return endNo;
    }

    public void setEndNo(int endNo) {
        this.endNo = endNo;
    }

    /**
     * Returns null until setItemList has been called, because the field has no initial value.
     */
    public List<Item> getItemList() {
        return itemList;
    }

    public void setItemList(List<Item> itemList) {
        this.itemList = itemList;
    }
}
