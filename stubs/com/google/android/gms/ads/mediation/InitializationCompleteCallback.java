// Stand-in for com.google.android.gms.ads.mediation.InitializationCompleteCallback.
package com.google.android.gms.ads.mediation;

/**
 * Unlike Google's interface, this stub has no onInitializationFailed(String) method.
 */
public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
