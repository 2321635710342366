// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean completeView;
    public RewardInfo(boolean completeView) { this.completeView = completeView; }
    public boolean isCompleteView() { return completeView; }
}
