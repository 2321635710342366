// Stand-in for Amazon Publisher Services (com.amazon.device.ads.AdError): why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode { NO_FILL, NETWORK_ERROR, NETWORK_TIMEOUT, INTERNAL_ERROR, REQUEST_ERROR }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() { return code; }
    public String getMessage() { return message; }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
