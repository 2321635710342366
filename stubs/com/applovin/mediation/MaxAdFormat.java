// Stand-in for com.applovin.mediation.MaxAdFormat: the formats the app names, with label and size.
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", 0, 0);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", 0, 0);

    private final String label;
    private final int width, height;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }

    public AppLovinSdkUtils.Size getSize() { return new AppLovinSdkUtils.Size(width, height); }

    /**
     * Returns the fixed size and ignores the context, while the real SDK works out an adaptive
     * banner height from the screen width.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) { return getSize(); }

    @Override
    public String toString() { return label; }
}
