// Stand-in for com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAppOpenAdapterListener {
    void onAppOpenAdLoaded();
    void onAppOpenAdLoadFailed(MaxAdapterError error);
    void onAppOpenAdDisplayed();
    void onAppOpenAdDisplayFailed(MaxAdapterError error);
    void onAppOpenAdClicked();
    void onAppOpenAdHidden();
}
