// Not an Adjust class: the stand-in for Adjust's servers. It records the events and ad revenue
// the app tracks and answers the adid and attribution that a run or test sets here (null until
// then).
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInAdjustServer {
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    public static volatile String adid;
    public static volatile AdjustAttribution attribution = new AdjustAttribution();

    private StandInAdjustServer() {}
}
