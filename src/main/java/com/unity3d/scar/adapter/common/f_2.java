/*
 * Declares the ad operations an adapter offers: loading by ad unit, passing consent, fetching
 * signal tokens, showing a stored ad, and three AdConfig-driven requests with their listeners.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import ads.AdConfig;
import ads.AdRequest2;
import signals.ScarListener;

import java.util.List;

public interface f_2 {
    /**
     * k_2 implements this by passing the call straight to its ScarBridge loadAd.
     */
    void a(Context context, String adUnitId, AdRequest2 adRequest, ScarListener scarListener);

    void b(Context context, boolean hasUserConsent, ScarListener scarListener);

    void c(Context context, List signals, ScarListener scarListener);

    /**
     * Shows the ad stored for the given placement.
     */
    void d(Activity activity, String adUnitId, String placement);

    void e(Context context, RelativeLayout parent, final AdConfig config,
           int bannerWidth, int bannerHeight, g_2 listener);

    void f(Context context, final AdConfig config, h_2 adListener);

    void g(Context context, final AdConfig config, i_2 adListener);
}
