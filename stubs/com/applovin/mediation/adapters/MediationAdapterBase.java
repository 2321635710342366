// Stand-in for com.applovin.mediation.adapters.MediationAdapterBase: the base class of network
// adapters, built with the MAX SDK instance.
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {
    }
}
