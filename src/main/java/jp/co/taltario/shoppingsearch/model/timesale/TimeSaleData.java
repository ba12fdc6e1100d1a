/*
 * Holds one time-sale result: a result code, the current date-time string, the item list, and a
 * flag marking the data invalid.
 */
package jp.co.taltario.shoppingsearch.model.timesale;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;

public class TimeSaleData {
    /**
     * Starts true, so an instance counts as invalid until setIsInvalid(false) is called.
     */
    private boolean isInvalid = true;

    private String resultCd = "";
    private String nowDateTime = "";
    private List<TimeSaleItem> timeSaleItemList = new ArrayList<>();

    public boolean isInvalidData() {
        return isInvalid;
    }

    public void setIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }

    public String getResultCd() {
        return resultCd;
    }

    public void setResultCd(String resultCd) {
        this.resultCd = resultCd;
    }

    public String getNowDateTime() {
        return nowDateTime;
    }

    public void setNowDateTime(String nowDateTime) {
        this.nowDateTime = nowDateTime;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up here. The setter likewise
     * keeps the given reference, even null.
     */
    public List<TimeSaleItem> getTimeSaleItemList() {
        return timeSaleItemList;
    }

    public void setTimeSaleItemList(List<TimeSaleItem> timeSaleItemList) {
        this.timeSaleItemList = timeSaleItemList;
    }

}
