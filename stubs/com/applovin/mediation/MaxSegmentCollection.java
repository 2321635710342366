// Stand-in for com.applovin.mediation.MaxSegmentCollection and its builder.
package com.applovin.mediation;

import java.util.ArrayList;
import java.util.List;

public class MaxSegmentCollection {
    private final List<MaxSegment> segments;

    private MaxSegmentCollection(List<MaxSegment> segments) { this.segments = segments; }

    public List<MaxSegment> getSegments() { return segments; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final List<MaxSegment> segments = new ArrayList<>();
        public Builder addSegment(MaxSegment s) { segments.add(s); return this; }
        public MaxSegmentCollection build() { return new MaxSegmentCollection(new ArrayList<>(segments)); }
    }
}
