/*
 * Holds one time sale's area ID, its start and end times as strings, and its category list. The
 * area ID is fixed at construction. The times stay null until set, and the list starts empty.
 */
package jp.co.taltario.shoppingsearch.model.timesale;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.Shop;

/**
 * タイムセール情報(エリアID・開始終了日時・カテゴリ一覧)
 */
public class TimeSaleInfo {

    /** エリアID */
    private String areaId;
    /** 開始日時 "yyyy-MM-dd HH:mm:ss" */
    private String startDatetime;
    /** 終了日時 "yyyy-MM-dd HH:mm:ss" */
    private String endDatetime;
    /**
     * Starts empty; the fragments fetch the categories when it is still empty.
     */
    private List<Shop> categoryList = new ArrayList<>();

    /**
     * Only the area ID is taken here, so the dates and categories are filled in later through the
     * setters.
     */
    public TimeSaleInfo(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(String startDatetime) {
        this.startDatetime = startDatetime;
    }

    public void setEndDatetime(String endDatetime) {
        this.endDatetime = endDatetime;
    }

    /**
     * Returns the held list itself, so adding to it changes this object. setCategoryList replaces
     * the reference outright.
     */
    public List<Shop> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Shop> categoryList) {
        this.categoryList = categoryList;
    }
}
