// Stand-in for com.applovin.mediation.MaxAdWaterfallInfo.
package com.applovin.mediation;

import java.util.Collections;
import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();
    List<Object> getNetworkResponses();
    long getLatencyMillis();

    /**
     * The real interface has no SINGLE constant.
     */
    MaxAdWaterfallInfo SINGLE = new MaxAdWaterfallInfo() {
        public String getName() { return "stand-in waterfall"; }
        public List<Object> getNetworkResponses() { return Collections.singletonList("stand-in"); }
        public long getLatencyMillis() { return 1; }
    };
}
