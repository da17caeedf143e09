// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.HitBuilders); see
// GoogleAnalytics.java for why.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders for hits. Each build() returns the hit's parameters under their Measurement Protocol
 * names ("t" is the hit type).
 */
public class HitBuilders {

    /** Common part of the builders: the parameters set so far. */
    protected static class HitBuilder {

        protected final Map<String, String> params = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            // The keys here carry no "&" prefix, unlike the real SDK, whose builders use names
            // such as "&t" and "&ec".
            params.put("t", hitType);
        }

        /** Returns a copy of the hit's parameters. */
        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }

    /** A screen view hit; the screen name comes from the tracker. */
    public static class ScreenViewBuilder extends HitBuilder {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /** An app view hit, the older name of a screen view. */
    public static class AppViewBuilder extends HitBuilder {

        public AppViewBuilder() {
            super("appview");
        }
    }

    /** An event hit, with optional products and a product action. */
    public static class EventBuilder extends HitBuilder {

        private final List<Product> products = new ArrayList<>();
        private ProductAction productAction;

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            params.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }

        /** Adds a product; products are numbered from 1 in the order added (pr1, pr2, ...). */
        public EventBuilder addProduct(Product product) {
            products.add(product);
            return this;
        }

        public EventBuilder setProductAction(ProductAction action) {
            productAction = action;
            return this;
        }

        @Override
        public Map<String, String> build() {
            Map<String, String> hit = super.build();
            for (int i = 0; i < products.size(); i++) {
                hit.putAll(products.get(i).toParameters("pr" + (i + 1)));
            }
            if (productAction != null) {
                hit.putAll(productAction.toParameters());
            }
            return hit;
        }
    }

    /** A social interaction hit. */
    public static class SocialBuilder extends HitBuilder {

        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            params.put("sn", network);
            return this;
        }

        public SocialBuilder setAction(String action) {
            params.put("sa", action);
            return this;
        }

        public SocialBuilder setTarget(String target) {
            params.put("st", target);
            return this;
        }
    }
}
