// Stand-in for com.google.android.gms.ads.AdSize.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 8)));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override
    public String toString() { return width + "x" + height; }
}
