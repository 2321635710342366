// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.mbbid.out;

public class BannerBidRequestParams {
    final String placementId, unitId;
    public BannerBidRequestParams(String placementId, String unitId, String floorPrice, int width, int height) {
        this.placementId = placementId;
        this.unitId = unitId;
    }
}
