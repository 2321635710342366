// Stand-in for com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationInterstitialAdConfiguration extends MediationAdConfiguration {
    /**
     * Public constructor also takes bid response.
     */
    public MediationInterstitialAdConfiguration(Context context, Bundle serverParameters) { super(context, serverParameters); }
}
