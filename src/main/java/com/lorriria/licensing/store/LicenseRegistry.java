/*
 * Two in-memory maps: product details keyed by product id, and purchases keyed by purchase id. The
 * add methods fill them and the getters read them.
 */
package com.lorriria.licensing.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseRegistry {

    Map<String, SkuDetails> products = new HashMap<>();
    Map<String, Purchase> licenses = new HashMap<>();


    public SkuDetails getProduct(String productId) {
        return products.get(productId);
    }

    List<Purchase> getLicenses() {
        // Returns a new list, so callers such as storeLicenses cannot change the map through it.
        return new ArrayList<>(licenses.values());
    }

    public void addLicense(Purchase purchase) {
        // A later purchase with the same id replaces the earlier one.
        licenses.put(purchase.getId(), purchase);
    }

    public void addProduct(SkuDetails skuDetails) {
        products.put(skuDetails.getProductId(), skuDetails);
    }

    public Purchase getLicense(String id) {
        return licenses.get(id);
    }

    /**
     * Scans every purchase and returns an empty list when none belongs to the product.
     */
    List<String> findLicenseIds(String productId) {
        List<String> licenseIds = new ArrayList<>();
        for (Purchase purchase : licenses.values()) {
            if (purchase.getProductId().equals(productId)) {
                licenseIds.add(purchase.getId());
            }
        }
        return licenseIds;
    }
}
