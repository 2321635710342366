package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import ads.AdObject;
import ads.AdRequest2;
import signals.ScarBridge;
import signals.ScarListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base adapter that keeps the loaded ads by placement and shows them.
 */
public abstract class k_2 implements f_2 {
    /**
     * Holds loaded ads keyed by placement. Being a ConcurrentHashMap, it rejects null keys, so d
     * with a null placement throws instead of reporting an error.
     */
    protected Map b = new ConcurrentHashMap<>();
    protected AdObject c;
    protected ScarBridge a;
    protected d_2 d;

    public k_2(d_2 d) {
        this.d = d;
    }

    @Override
    public void a(Context context, String adUnitId, AdRequest2 request, ScarListener listener) {
        a.loadAd(context, adUnitId, request, listener);
    }

    @Override
    public void b(Context context, boolean hasUserConsent, ScarListener listener) {
        a.setConsent(context, hasUserConsent, listener);
    }

    @Override
    public void c(Context context, List signals, ScarListener listener) {
        a.fetchTokens(context, signals, listener);
    }

    @Override
    public void d(Activity activity, String adUnitId, String placement) {
        // A missing placement is reported through d.handleError and nothing is shown.
        AdObject ad = (AdObject) b.get(placement);
        if (ad == null) {
            d.handleError(b_2.f(placement, adUnitId, "Could not find ad for placement '" + placement + "'."));
            return;
        }
        // The Runnable shows the local ad captured here, so a later call to d before it runs
        // does not change which ad is shown.
        c = ad;

        l_2.a(new Runnable() {
            @Override
            public void run() {
                ad.show(activity);
            }
        });
    }
}
