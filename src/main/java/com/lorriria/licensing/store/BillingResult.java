/*
 * Carries a response code and its message; only code 0 counts as success, so every service error
 * code and each negative code produced in BillingHelper is a failure.
 */
package com.lorriria.licensing.store;

public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
