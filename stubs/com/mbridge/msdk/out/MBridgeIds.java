// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;
    public MBridgeIds(String placementId, String unitId) { this.placementId = placementId; this.unitId = unitId; }
    public String getPlacementId() { return placementId; }
    public String getUnitId() { return unitId; }
}
