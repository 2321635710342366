// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A native ad: its image and icon URLs ("" when it has none) and plain colour drawables. */
public class Campaign {
    private final String appName, appDesc, adCall, imageUrl, iconUrl;
    public Campaign(String appName, String appDesc, String adCall, String imageUrl, String iconUrl) {
        this.appName = appName; this.appDesc = appDesc; this.adCall = adCall; this.imageUrl = imageUrl; this.iconUrl = iconUrl;
    }
    public int getVideoLength() { return 0; }
    public String getImageUrl() { return imageUrl; }
    public String getIconUrl() { return iconUrl; }
    public String getAppName() { return appName; }
    public String getAppDesc() { return appDesc; }
    public String getAdCall() { return adCall; }
    public double getRating() { return 4.5; }
    public Drawable getBigDrawable() { return new ColorDrawable(Color.rgb(40, 110, 200)); }
    public Drawable getIconDrawable() { return new ColorDrawable(Color.rgb(230, 140, 30)); }
}
