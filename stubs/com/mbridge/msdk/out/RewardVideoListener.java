// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

public interface RewardVideoListener {
    void onLoadSuccess(MBridgeIds ids);
    void onVideoLoadSuccess(MBridgeIds ids);
    void onVideoLoadFail(MBridgeIds ids, String errorMsg);
    void onAdShow(MBridgeIds ids);
    void onAdClose(MBridgeIds ids, RewardInfo rewardInfo);
    void onShowFail(MBridgeIds ids, String errorMsg);
    void onVideoAdClicked(MBridgeIds ids);
    void onVideoComplete(MBridgeIds ids);
    void onEndcardShow(MBridgeIds ids);
}
