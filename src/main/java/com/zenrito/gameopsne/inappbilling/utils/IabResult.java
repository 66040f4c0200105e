package com.zenrito.gameopsne.inappbilling.utils;

/**
 * The outcome of a billing operation: the store's response code (or one of IabHelper's own,
 * which are negative) and a message that names it.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the message. For example, "Setup successful." with 0 gives
        // "Setup successful. (response: 0)".
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
