/*
 * Returns as priority the integer stored in UserValuePreferences under the summary with
 * targetSegmentKey appended; onAdReady does nothing.
 */
package ads.mediation;

public class EcpmSummaryProvider implements AdRequestHandler {

    @Override
    public void onAdReady() {}

    @Override
    public int getPriority(String summary) {
        int targetSegment = UserValuePreferences.getInstance().getInt(summary + UserValueKeys.targetSegmentKey);
        AdLog.dTagged("OxUserValueManager", "getEcpmBySummary targetSegment == " + targetSegment);
        return targetSegment;
    }

}
