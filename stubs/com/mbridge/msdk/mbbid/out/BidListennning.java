// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.mbbid.out;

public interface BidListennning {
    void onFailed(String msg);
    void onSuccessed(BidResponsed response);
}
