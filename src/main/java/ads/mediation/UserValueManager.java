/*
 * Works out whether today falls on a period boundary, from the days since first init and a
 * comma-separated list of day periods stored in user-value preferences. onAdReady runs the check
 * and stores the result in inTargetPeriod, along with the current period length and the boundary
 * day it is measured against. getPriority separately reads a stored target segment.
 */
package ads.mediation;

import app.ads.events.AdEventReporter;

import java.util.Arrays;
import java.util.regex.Pattern;

public class UserValueManager implements AdRequestHandler {
    public boolean inTargetPeriod;
    public long lastCheckTime;
    public final String durationKey = "duration";
    /**
     * -1 until onAdReady computes a period; 0 when the day count lies before the first boundary.
     */
    public int durationPeriod = -1;
    public int targetDurationPeriod = 0;

    @Override
    public void onAdReady() {
        this.lastCheckTime = System.currentTimeMillis();
        int daysBetween = CacheUtils.daysBetween(UserValuePreferences.getInstance().getFirstInitTime(), this.lastCheckTime);
        AdLog.dTagged("OxUserValueManager", "initDuration daysBetween == " + daysBetween);
        String duration = UserValuePreferences.getInstance().getDuration();
        AdLog.dTagged("OxUserValueManager", "initDuration Periods == " + duration);
        this.inTargetPeriod = initPeriods(daysBetween, duration);
        AdLog.dTagged("OxUserValueManager", "initDuration period == " + this.durationPeriod + ", targetDurationPeriod == " + this.targetDurationPeriod);
    }

    public final boolean initPeriods(int i, String str) {
        // Accepts only comma-separated positive integers without leading zeros; anything else is
        // reported and counts as not in the period.
        if (!Pattern.compile("^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$").matcher(str).matches()) {
            AdEventReporter.reportAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + str);
            AdLog.wTagged("OxUserValueManager", "initDuration valuePeriods REGEX error");
            return false;
        }
        int[] parseIntList = CacheUtils.parseIntList(str);
        if (parseIntList.length == 0 || (parseIntList.length == 1 && parseIntList[0] == 0)) {
            AdEventReporter.reportAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + str);
            AdLog.wTagged("OxUserValueManager", "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        } else if (parseIntList.length == 1 || i == 0) {
            this.durationPeriod = parseIntList[0];
            int remainder = i % this.durationPeriod;
            this.targetDurationPeriod = (i / this.durationPeriod) * this.durationPeriod;
            if (remainder == 0) {
                return true;
            }
            return false;
        } else {
            // Every entry except the last is a boundary day; the last entry is the period that
            // repeats after the final boundary.
            int[] copyOfRange = Arrays.copyOfRange(parseIntList, 0, parseIntList.length - 1);
            int index = CacheUtils.indexOfInt(copyOfRange, i);
            if (index < 0) {
                int lastBound = parseIntList[parseIntList.length - 2];
                int firstBound = parseIntList[0];
                // Past the final boundary the last entry repeats from it. Example: "2,5,3" on day
                // 11 gives overflow 6, target 11 and true; on day 9 it gives target 8 and false.
                if (i > lastBound) {
                    this.durationPeriod = parseIntList[parseIntList.length - 1];
                    int overflow = i - lastBound;
                    this.targetDurationPeriod = ((overflow / this.durationPeriod) * this.durationPeriod) + lastBound;
                    if (overflow % this.durationPeriod == 0) {
                        return true;
                    }
                    return false;
                } else if (i < firstBound) {
                    this.durationPeriod = 0;
                    this.targetDurationPeriod = 0;
                    return false;
                } else {
                    int boundIndex = CacheUtils.findInsertIndex(copyOfRange, i);
                    this.durationPeriod = copyOfRange[boundIndex] - copyOfRange[boundIndex - 1];
                    this.targetDurationPeriod = copyOfRange[boundIndex];
                    return false;
                }
            } else if (index >= copyOfRange.length - 1) {
                this.durationPeriod = parseIntList[parseIntList.length - 1];
                this.targetDurationPeriod = copyOfRange[copyOfRange.length - 1];
                return true;
            } else {
                // On an earlier boundary, the first bound or a two-entry list takes the entry
                // itself as the period; otherwise the period is the gap to the entry before it.
                int boundIndex = CacheUtils.findInsertIndex(copyOfRange, i);
                if (boundIndex == 0 || parseIntList.length == 2) {
                    this.durationPeriod = parseIntList[boundIndex];
                } else {
                    this.durationPeriod = parseIntList[boundIndex] - parseIntList[boundIndex - 1];
                }
                this.targetDurationPeriod = copyOfRange[boundIndex];
                return true;
            }
        }
    }

    @Override
    public int getPriority(String str) {
        // The segment is read under the argument followed by the target segment key.
        int i = UserValuePreferences.getInstance().getInt(str + UserValueKeys.targetSegmentKey);
        AdLog.dTagged("OxUserValueManager", "getEcpmByDuration targetSegment == " + i);
        return i;
    }
}
