// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdView: inflates the binder's layout and
// keeps its asset views (found once, so an adapter may move the main view); rendering an ad fills
// the title, advertiser, body, call-to-action and icon views and puts the media (or main image) and
// options views into their groups.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MaxNativeAdView extends FrameLayout {
    private final TextView titleView, advertiserView, bodyView;
    private final Button callToActionButton;
    private final ImageView iconView;
    private final ViewGroup mediaGroup, optionsGroup;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        if (binder.layoutResourceId != 0) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        }
        titleView = (TextView) find(binder.titleTextViewId);
        advertiserView = (TextView) find(binder.advertiserTextViewId);
        bodyView = (TextView) find(binder.bodyTextViewId);
        callToActionButton = (Button) find(binder.callToActionButtonId);
        iconView = (ImageView) find(binder.iconImageViewId);
        mediaGroup = (ViewGroup) find(binder.mediaContentViewGroupId);
        optionsGroup = (ViewGroup) find(binder.optionsContentViewGroupId);
    }

    /** The inflated layout (the view's first child), or null without a layout. */
    public View getMainView() { return getChildCount() > 0 ? getChildAt(0) : null; }
    /**
     * Only these asset getters exist here; the SDK's view also exposes its media and options
     * content groups.
     */
    public ImageView getIconImageView() { return iconView; }
    public TextView getTitleTextView() { return titleView; }
    public TextView getAdvertiserTextView() { return advertiserView; }
    public TextView getBodyTextView() { return bodyView; }
    public Button getCallToActionButton() { return callToActionButton; }

    private View find(int id) { return id == 0 ? null : findViewById(id); }

    void render(MaxNativeAd ad) {
        setText(titleView, ad.getTitle());
        setText(advertiserView, ad.getAdvertiser());
        setText(bodyView, ad.getBody());
        setText(callToActionButton, ad.getCallToAction());
        MaxNativeAd.MaxNativeAdImage icon = ad.getIcon();
        if (iconView != null && icon != null) {
            if (icon.getDrawable() != null) iconView.setImageDrawable(icon.getDrawable());
            else if (icon.getUri() != null) iconView.setImageURI(icon.getUri());
        }
        View media = ad.getMediaView();
        // A main image given only by URI is never shown here, since only a drawable is turned into
        // an image view.
        if (media == null && ad.getMainImage() != null && ad.getMainImage().getDrawable() != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(ad.getMainImage().getDrawable());
            media = image;
        }
        place(mediaGroup, media);
        place(optionsGroup, ad.getOptionsView());
    }

    /** The asset views that MAX hands the adapter as clickable. */
    List<View> clickableViews() {
        List<View> views = new ArrayList<>();
        for (View v : new View[] {titleView, advertiserView, bodyView, callToActionButton, iconView, mediaGroup}) {
            if (v != null) views.add(v);
        }
        return views;
    }

    private static void setText(TextView view, String text) {
        if (view != null && text != null) view.setText(text);
    }

    private static void place(ViewGroup group, View asset) {
        if (group == null || asset == null) return;
        if (asset.getParent() instanceof ViewGroup) ((ViewGroup) asset.getParent()).removeView(asset);
        group.removeAllViews();
        group.addView(asset);
    }
}
