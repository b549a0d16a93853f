/*
 * Receives queryInventory's answer on the main thread, with a null registry whenever the result is
 * a failure.
 */
package com.lorriria.licensing.store;

public interface OnInventoryListener {
    void onInventoryFinished(BillingResult result, LicenseRegistry inventory);
}
