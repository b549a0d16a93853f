/*
 * Checked exception that carries a BillingResult. Every constructor funnels into the last one,
 * which takes the message from the BillingResult, keeps the result for getError and accepts an
 * optional cause.
 */
package com.lorriria.licensing.store;

public class LicenseException extends Exception {
    BillingResult error;

    public LicenseException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public LicenseException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public LicenseException(BillingResult error) {
        this(error, null);
    }

    public LicenseException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);

        this.error = error;
    }

    public BillingResult getError() {
        return error;
    }
}
