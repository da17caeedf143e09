// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.ecommerce.Product); see
// GoogleAnalytics.java for why.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A product sent with a hit.
 */
public class Product {

    private final Map<String, String> params = new LinkedHashMap<>();

    public Product setName(String name) {
        params.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        params.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        params.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        params.put("qt", String.valueOf(quantity));
        return this;
    }

    /**
     * Returns the product's parameters, each name prefixed with the product's slot (e.g. "pr1"
     * gives "pr1nm"). Used by HitBuilders.
     */
    public Map<String, String> toParameters(String prefix) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.put(prefix + entry.getKey(), entry.getValue());
        }
        return result;
    }
}
