// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.mbbid.out;

public class BidLossCode {
    private final int code;
    private BidLossCode(int code) { this.code = code; }
    public static BidLossCode bidPriceNotHighest() { return new BidLossCode(102); }
}
