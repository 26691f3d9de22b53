package com.alnotra.alnotra.Util.BillingUtils;

/**
 * The outcome of an in-app billing call: the store's response code and a message. IabException
 * carries one when a call fails.
 */
public class IabResult {
    private String mMessage;

    /**
     * The message always ends with the response code, for example "Purchase failed (response: 6)".
     */
    public IabResult(int response, String message) {
        if (message == null || message.trim().length() == 0) {
            mMessage = "(response: " + response + ")";
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() {
        return mMessage;
    }
}
