/*
 * Banner callbacks beyond AdListenerAdapter, called by BannerAdBase for visible and hidden states.
 */
package ads.banner;

import ads.mediation.AdListenerAdapter;

public abstract class BannerListener extends AdListenerAdapter {
    public abstract void onAdHidden();

    public abstract void onAdVisible();
}
