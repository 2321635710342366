// Stand-in for Unity Ads' SCAR ad error (unity-ads is not served): the error that the adapter
// hands its error handler when no ad is loaded for a placement.
package com.unity3d.scar.adapter.common;

public class b_2 {
    final String placementId;
    final String adUnitId;
    final String message;

    private b_2(String placementId, String adUnitId, String message) {
        this.placementId = placementId;
        this.adUnitId = adUnitId;
        this.message = message;
    }

    /** The error for a placement that has no loaded ad. */
    public static b_2 f(String placementId, String adUnitId, String message) {
        return new b_2(placementId, adUnitId, message);
    }
}
