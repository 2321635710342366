// Stand-in for com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxNativeAdAdapterListener {
    void onNativeAdLoaded(MaxNativeAd ad, Bundle extraInfo);
    void onNativeAdLoadFailed(MaxAdapterError error);
    void onNativeAdClicked();
}
