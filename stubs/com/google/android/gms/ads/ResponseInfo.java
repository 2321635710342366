// Stand-in for com.google.android.gms.ads.ResponseInfo.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String adapterClassName, responseId;

    public ResponseInfo(String adapterClassName, String responseId) {
        this.adapterClassName = adapterClassName;
        this.responseId = responseId;
    }

    public String getMediationAdapterClassName() { return adapterClassName; }
    public String getResponseId() { return responseId; }

    @Override
    public String toString() { return "{ResponseId: " + responseId + ", Mediation Adapter Class Name: " + adapterClassName + "}"; }
}
