/*
 * Segment strategy that returns the integer stored in UserValuePreferences under the ad unit id
 * followed by UserValueKeys.targetSegmentKey. Its ready callback does nothing.
 */
package ads.mediation;

public class EcpmSegmentProvider implements AdRequestHandler {
    @Override
    public void onAdReady() {
    }

    /**
     * 获取与广告单元ID对应的目标segment
     */
    @Override
    public int getPriority(String adUnitId) {
        int targetSegment = UserValuePreferences.getInstance().getInt(adUnitId + UserValueKeys.targetSegmentKey);
        
        AdLog.dTagged("OxUserValueManager", "getEcpmByQuantity targetSegment == " + targetSegment);
        
        return targetSegment;
    }
}
