/*
 * Reads the two fields used from a purchase's JSON. productId is required, so its absence throws
 * JSONException, while a missing purchaseState reads as 0. getId and getLevel return the same
 * values as getProductId and getPurchaseState.
 */
package com.lorriria.licensing.store;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String productId;
    private final int purchaseState;

    // purchaseData: the purchase as the store signs it (JSON)
    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        productId = json.getString("productId");
        purchaseState = json.optInt("purchaseState");
    }

    public String getId() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    // 0 = purchased, 1 = canceled, 2 = refunded
    public int getPurchaseState() {
        return purchaseState;
    }

    public int getLevel() {
        return purchaseState;
    }
}
