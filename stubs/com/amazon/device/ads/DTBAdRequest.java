// Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdRequest): a bid request for
// its sizes, answered by StandInApsNetwork through DTBAdCallback.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        StandInApsNetwork.request(networkInfo, new ArrayList<>(sizes), callback);
    }
}
