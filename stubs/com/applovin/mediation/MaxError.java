// Stand-in for com.applovin.mediation.MaxError.
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();

    /** The 'no fill' error (code 204) that the stand-in loads answer with. */
    MaxError NO_FILL = new MaxError() {
        public int getCode() { return 204; }
        public String getMessage() { return "No Fill"; }
    };
}
