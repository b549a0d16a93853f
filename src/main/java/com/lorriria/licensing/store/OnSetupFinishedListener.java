/*
 * Receives startSetup's outcome, either immediately when binding fails or once the billing service
 * has connected.
 */
package com.lorriria.licensing.store;

public interface OnSetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
