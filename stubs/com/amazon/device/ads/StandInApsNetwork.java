// Not an Amazon class: the stand-in bid service behind the APS stand-ins. It records the slot id of
// every size it is asked for and answers on the main looper with a bid, or with NO_FILL when a
// slot id is empty or listed in noFillSlotIds, or with REQUEST_ERROR before AdRegistration holds
// an app key.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInApsNetwork {
    public static final Set<String> noFillSlotIds = new HashSet<>();
    public static final List<String> requestedSlotIds = new ArrayList<>();
    public static final List<DTBAdNetwork> requestedNetworks = new ArrayList<>();
    static String[] mraidVersions;
    static MRAIDPolicy mraidPolicy;
    static boolean logging;
    static boolean testing;

    private StandInApsNetwork() {}

    static void request(DTBAdNetworkInfo info, List<DTBAdSize> sizes, DTBAdCallback callback) {
        boolean fills = AdRegistration.isInitialized() && !sizes.isEmpty();
        for (DTBAdSize size : sizes) {
            requestedSlotIds.add(size.getSlotUUID());
            String slot = size.getSlotUUID();
            if (slot == null || slot.isEmpty() || noFillSlotIds.contains(slot)) fills = false;
        }
        requestedNetworks.add(info.getAdNetwork());
        final boolean registered = AdRegistration.isInitialized();
        final boolean answer = fills;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer) {
                callback.onSuccess(new DTBAdResponse(sizes));
            } else if (!registered) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "APS is not registered"));
            } else {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "no fill"));
            }
        });
    }
}
