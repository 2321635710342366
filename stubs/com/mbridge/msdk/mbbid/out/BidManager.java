// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.out.StandInMintegralNetwork;

/** bid() answers a BidResponsed at StandInMintegralNetwork.bidPrice, or "no bid" for a no-fill unit. */
public class BidManager {
    private final String unitId;
    private BidListennning listener;

    public BidManager(String placementId, String unitId, String floorPrice) { this.unitId = unitId; }
    public BidManager(BannerBidRequestParams params) { this.unitId = params.unitId; }
    public void setBidListener(BidListennning listener) { this.listener = listener; }

    public void bid() {
        boolean fills = StandInMintegralNetwork.fills(unitId);
        StandInMintegralNetwork.post(() -> {
            if (listener == null) return;
            if (fills) listener.onSuccessed(new BidResponsed(StandInMintegralNetwork.bidPrice, StandInMintegralNetwork.token(unitId)));
            else listener.onFailed("no bid");
        });
    }
}
