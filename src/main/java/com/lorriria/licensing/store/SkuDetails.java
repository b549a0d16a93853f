/*
 * Reads only productId from an item-details JSON object; the constructor throws JSONException when
 * it is absent.
 */
package com.lorriria.licensing.store;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String productId;

    public SkuDetails(String json) throws JSONException {
        productId = new JSONObject(json).getString("productId");
    }

    public String getProductId() {
        return productId;
    }
}
