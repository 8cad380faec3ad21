/*
 * Stand-in for Google Analytics in Play services (not rebuilt here): a product in an e-commerce hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> fields = new HashMap<String, String>();

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", String.valueOf(price));
        return this;
    }

    public Map<String, String> fields(String prefix) {
        Map<String, String> out = new HashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
        }
        return out;
    }
}
