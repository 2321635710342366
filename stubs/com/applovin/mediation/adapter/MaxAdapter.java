// Stand-in for com.applovin.mediation.adapter.MaxAdapter: what the MAX SDK asks of every network
// adapter it creates by class name (versions, initialize, onDestroy).
package com.applovin.mediation.adapter;

import android.app.Activity;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    String getSdkVersion();
    String getAdapterVersion();
    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener);
    void onDestroy();

    enum InitializationStatus { INITIALIZED_SUCCESS, INITIALIZED_FAILURE }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }
}
