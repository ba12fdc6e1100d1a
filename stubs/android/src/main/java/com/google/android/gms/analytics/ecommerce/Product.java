// A stand-in for com.google.android.gms.analytics.ecommerce.Product (play-services-analytics-impl),
// because no registry serves that artifact.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> params = new HashMap<>();

    public Product setId(String id) {
        params.put("id", id);
        return this;
    }

    public Product setName(String name) {
        params.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        params.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        params.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The hit parameters of this product, each name prefixed (e.g. "&pr1"). */
    public Map<String, String> build(String prefix) {
        Map<String, String> hit = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            hit.put(prefix + param.getKey(), param.getValue());
        }
        return hit;
    }
}
