package com.lorriria.licensing.store;

public class LicenseException extends Exception {
    BillingResult error;

    public LicenseException(int i, String s) {
        this(new BillingResult(i, s));
    }

    public LicenseException(int i, String s, Exception exception) {
        this(new BillingResult(i, s), exception);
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
