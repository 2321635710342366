// Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdResponse): the bid for the
// requested sizes.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    public int getAdCount() {
        return sizes.size();
    }
}
