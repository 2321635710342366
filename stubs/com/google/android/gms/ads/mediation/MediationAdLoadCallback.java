// Stand-in for com.google.android.gms.ads.mediation.MediationAdLoadCallback: an adapter answers a
// load with onSuccess, which returns the callback for the ad's later events, or with onFailure.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(AdError adError);
}
