// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk;

import android.content.Context;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.mbridge.msdk.out.StandInMintegralNetwork;
import java.util.HashMap;
import java.util.Map;

/** Init and privacy settings; init answers on the main looper (fails when StandInMintegralNetwork.initError is set). */
public class MBridgeSDK {
    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        StandInMintegralNetwork.initCalls.incrementAndGet();
        StandInMintegralNetwork.post(() -> {
            String error = StandInMintegralNetwork.initError;
            if (error == null) listener.onInitSuccess(); else listener.onInitFail(error);
        });
    }

    public void setConsentStatus(Context context, int status) { StandInMintegralNetwork.consent = status; }
    public void setConsentStatus(Context context) { StandInMintegralNetwork.consent = 1; }
    public void setDoNotTrackStatus(Context context, boolean doNotTrack) { StandInMintegralNetwork.doNotTrack = doNotTrack; }
    public void setCoppaStatus(Context context, boolean coppa) { StandInMintegralNetwork.coppa = coppa; }
}
