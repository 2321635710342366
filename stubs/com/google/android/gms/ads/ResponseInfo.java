// Stand-in for com.google.android.gms.ads.ResponseInfo. Its text is JSON: the response id, the
// adapter class name and the adapter responses of the waterfall lines a run sets in
// StandInGoogleNetwork.adSources (ad source name and credentials).
package com.google.android.gms.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseInfo {
    private final String adapterClassName, responseId;

    public ResponseInfo(String adapterClassName, String responseId) {
        this.adapterClassName = adapterClassName;
        this.responseId = responseId;
    }

    public String getMediationAdapterClassName() { return adapterClassName; }
    public String getResponseId() { return responseId; }

    @Override
    public String toString() {
        try {
            JSONArray adapterResponses = new JSONArray();
            for (String[] source : StandInGoogleNetwork.adSources) {
                adapterResponses.put(new JSONObject().put("Ad Source Name", source[0])
                        .put("Credentials", new JSONObject().put("class_name", source[1]).put("parameter", source[2])));
            }
            return new JSONObject().put("Response ID", responseId).put("Mediation Adapter Class Name", adapterClassName)
                    .put("Adapter Responses", adapterResponses).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
