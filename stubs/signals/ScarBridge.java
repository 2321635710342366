// Stand-in for Unity Ads' SCAR bridge to the Google Mobile Ads SDK (unity-ads is not served):
// the load, consent and signal calls that the adapter hands on.
package signals;

import ads.AdRequest2;

import android.content.Context;

import java.util.List;

public interface ScarBridge {
    void loadAd(Context context, String adUnitId, AdRequest2 request, ScarListener listener);

    void setConsent(Context context, boolean hasUserConsent, ScarListener listener);

    void fetchTokens(Context context, List signals, ScarListener listener);
}
