// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import com.mbridge.msdk.out.StandInMintegralNetwork;

/** Bidding interstitial: loadFromBid(token) / showFromBid() as the waterfall handler. */
public class MBBidNewInterstitialHandler extends MBNewInterstitialHandler {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) { super(context, placementId, unitId); }
    public void loadFromBid(String token) { answer(StandInMintegralNetwork.tokenFills(token, ids.getUnitId())); }
    public boolean isBidReady() { return ready; }
    public void showFromBid() { play(); }
}
