// Stand-in for com.google.android.gms.ads.formats.NativeAd: only its Image type, which the
// UnifiedNativeAdMapper stand-in takes as the icon.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
        public abstract Uri getUri();
        public abstract double getScale();
    }
}
