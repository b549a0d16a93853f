/*
 * Receives a purchase's outcome; the purchase is non-null only when the result succeeded and its
 * signature verified.
 */
package com.lorriria.licensing.store;

public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
}
