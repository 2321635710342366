// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.content.Context;
import java.util.Map;

/** Bidding native: bidLoad(token) answers as MBNativeHandler.load. */
public class MBBidNativeHandler extends MBNativeHandler {
    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        return MBNativeHandler.getNativeProperties(placementId, unitId);
    }

    public MBBidNativeHandler(Map<String, Object> properties, Context context) { super(properties, context); }
    public void bidLoad(String token) { answer(StandInMintegralNetwork.tokenFills(token, unitId)); }
    public void bidRelease() { listener = null; }
}
