/*
 * Cart summary built by CartParser and passed to GetCartInfoCallback: item count, total price and
 * SKU codes, each set separately. Only the item count has a getter here.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.util.ArrayList;

/**
 * カート情報Entity
 */
public class Cart {

    /** カート内の商品数 */
    private int totalAmount;
    /** カート内の合計金額 */
    private int totalPrice;
    /** カート内の商品コード(SKU) */
    private ArrayList<String> itemCodes;

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalPrice(int totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setItemCodes(ArrayList<String> itemCodes) {
        this.itemCodes = itemCodes;
    }
}
