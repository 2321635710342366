// Stand-in for the Facebook SDK (com.facebook.FacebookRequestError).
package com.facebook;

/**
 * Holds only a message, with no error code or getErrorMessage as in the SDK.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorMessage + "}";
    }
}
