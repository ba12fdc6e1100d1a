// A stand-in for com.google.android.gms.analytics.ecommerce.ProductAction (play-services-analytics-impl),
// because no registry serves that artifact.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers an ecommerce action's hit parameters under fixed keys; setters return this for chaining,
 * and build() returns a copy.
 */
public class ProductAction {

    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> params = new HashMap<>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setProductActionList(String productActionList) {
        params.put("&pal", productActionList);
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        params.put("&tr", Double.toString(revenue));
        return this;
    }

    public ProductAction setCheckoutStep(int step) {
        params.put("&cos", Integer.toString(step));
        return this;
    }

    /** The hit parameters of this action. */
    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
