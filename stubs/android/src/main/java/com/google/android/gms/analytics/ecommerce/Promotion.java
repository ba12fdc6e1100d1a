// A stand-in for com.google.android.gms.analytics.ecommerce.Promotion (play-services-analytics-impl),
// because no registry serves that artifact.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Promotion {

    public static final String ACTION_CLICK = "click";

    private final Map<String, String> params = new HashMap<>();

    public Promotion setName(String name) {
        params.put("nm", name);
        return this;
    }

    /** The hit parameters of this promotion, each name prefixed (e.g. "&promo1"). */
    public Map<String, String> build(String prefix) {
        Map<String, String> hit = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            hit.put(prefix + param.getKey(), param.getValue());
        }
        return hit;
    }
}
