// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdView: inflates the binder's layout and
// fills the title, body, call-to-action and icon views when an ad is rendered into it.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

    /** The inflated layout (the view's only child), or null without a layout. */
    public View getMainView() { return getChildCount() > 0 ? getChildAt(0) : null; }
    public ImageView getIconImageView() { return (ImageView) find(binder.iconImageViewId); }
    public TextView getTitleTextView() { return (TextView) find(binder.titleTextViewId); }
    public TextView getAdvertiserTextView() { return (TextView) find(binder.advertiserTextViewId); }
    public TextView getBodyTextView() { return (TextView) find(binder.bodyTextViewId); }
    public Button getCallToActionButton() { return (Button) find(binder.callToActionButtonId); }

    private View find(int id) { return id == 0 ? null : findViewById(id); }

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
