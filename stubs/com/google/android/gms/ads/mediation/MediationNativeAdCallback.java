// Stand-in for com.google.android.gms.ads.mediation.MediationNativeAdCallback.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}
