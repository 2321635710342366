// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed(MBridgeIds ids);
    void onShowFailed(MBridgeIds ids, String msg);
    void onAdClicked(MBridgeIds ids);
    void onDismiss(MBridgeIds ids, int type);
    void onAdTick(MBridgeIds ids, long millis);
    void onZoomOutPlayStart(MBridgeIds ids);
    void onZoomOutPlayFinish(MBridgeIds ids);
}
