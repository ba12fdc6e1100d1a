// A stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics-impl),
// because no registry serves that artifact. The builders build the map of what was set, keyed by
// Measurement Protocol parameter names as the real library does.
package com.google.android.gms.analytics;

import android.net.Uri;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {

        // URL query parameter -> hit parameter, for setCampaignParamsFromUrl.
        private static final String[][] CAMPAIGN_PARAMS = {
                {"utm_source", "&cs"},
                {"utm_medium", "&cm"},
                {"utm_campaign", "&cn"},
                {"utm_term", "&ck"},
                {"utm_content", "&cc"},
                {"utm_id", "&ci"},
                {"gclid", "&gclid"},
        };

        private final Map<String, String> params = new HashMap<>();
        private ProductAction productAction;
        private final List<Product> products = new ArrayList<>();
        private final List<Promotion> promotions = new ArrayList<>();
        private final Map<String, List<Product>> impressions = new LinkedHashMap<>();

        protected T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public T setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            for (String[] param : CAMPAIGN_PARAMS) {
                String value = uri.getQueryParameter(param[0]);
                if (value != null) {
                    set(param[1], value);
                }
            }
            return (T) this;
        }

        /**
         * A null product is kept here and reaches build(); the real builder logs a warning and
         * skips it, as it also does for a null promotion or a null impression product.
         */
        public T addProduct(Product product) {
            products.add(product);
            return (T) this;
        }

        public T setProductAction(ProductAction action) {
            productAction = action;
            return (T) this;
        }

        public T addImpression(Product product, String impressionList) {
            if (impressionList == null) {
                impressionList = "";
            }
            if (!impressions.containsKey(impressionList)) {
                impressions.put(impressionList, new ArrayList<Product>());
            }
            impressions.get(impressionList).add(product);
            return (T) this;
        }

        public T addPromotion(Promotion promotion) {
            promotions.add(promotion);
            return (T) this;
        }

        public T setPromotionAction(String action) {
            return set("&promoa", action);
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(params);
            if (productAction != null) {
                hit.putAll(productAction.build());
            }
            int i = 1;
            for (Product product : products) {
                hit.putAll(product.build("&pr" + i++));
            }
            i = 1;
            for (Promotion promotion : promotions) {
                hit.putAll(promotion.build("&promo" + i++));
            }
            i = 1;
            for (Map.Entry<String, List<Product>> list : impressions.entrySet()) {
                String prefix = "&il" + i++;
                int j = 1;
                for (Product product : list.getValue()) {
                    hit.putAll(product.build(prefix + "pi" + j++));
                }
                if (!list.getKey().isEmpty()) {
                    hit.put(prefix + "nm", list.getKey());
                }
            }
            return hit;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}
