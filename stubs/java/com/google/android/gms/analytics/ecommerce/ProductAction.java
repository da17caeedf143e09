// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.ecommerce.ProductAction);
// see GoogleAnalytics.java for why.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What was done with the products of a hit (e.g. a purchase), with its transaction details.
 */
public class ProductAction {

    private final Map<String, String> params = new LinkedHashMap<>();

    /** The action is sent as "pa" as given. */
    public ProductAction(String action) {
        params.put("pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        params.put("ti", transactionId);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        params.put("tr", String.valueOf(revenue));
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        params.put("tt", String.valueOf(tax));
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        params.put("ts", String.valueOf(shipping));
        return this;
    }

    /** Returns a copy of the action's parameters. Used by HitBuilders. */
    public Map<String, String> toParameters() {
        return new LinkedHashMap<>(params);
    }
}
