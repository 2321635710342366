// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdView: inflates the binder's layout and
// fills the title, body, call-to-action and icon views when an ad is rendered into it.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (binder.layoutResourceId != 0) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        }
    }

    void render(String adUnitId) {
        setText(binder.titleTextViewId, "Ad " + adUnitId);
        setText(binder.bodyTextViewId, "Stand-in native ad");
        setText(binder.callToActionButtonId, "Open");
        View icon = binder.iconImageViewId == 0 ? null : findViewById(binder.iconImageViewId);
        if (icon instanceof ImageView) ((ImageView) icon).setImageDrawable(new ColorDrawable(Color.BLUE));
    }

    private void setText(int id, String text) {
        View v = id == 0 ? null : findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }
}
