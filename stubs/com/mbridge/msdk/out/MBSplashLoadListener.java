// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int reqType);
    void onLoadFailed(MBridgeIds ids, String msg, int reqType);
    void isSupportZoomOut(MBridgeIds ids, boolean support);
}
