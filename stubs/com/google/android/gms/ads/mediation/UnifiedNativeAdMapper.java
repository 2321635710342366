// Stand-in for com.google.android.gms.ads.mediation.UnifiedNativeAdMapper: the native ad assets an
// adapter hands to the SDK; the AdLoader stand-in builds the app's NativeAd from them.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;
import com.google.android.gms.ads.formats.NativeAd;

public class UnifiedNativeAdMapper {
    private String headline, body, callToAction, advertiser, price, store;
    private NativeAd.Image icon;
    private Double starRating;
    private Bundle extras = new Bundle();
    private View mediaView, adChoicesContent;
    private float mediaContentAspectRatio;
    private boolean overrideClickHandling, overrideImpressionRecording;

    public final String getHeadline() { return headline; }
    public final void setHeadline(String headline) { this.headline = headline; }
    public final String getBody() { return body; }
    public final void setBody(String body) { this.body = body; }
    public final String getCallToAction() { return callToAction; }
    public final void setCallToAction(String callToAction) { this.callToAction = callToAction; }
    public final String getAdvertiser() { return advertiser; }
    public final void setAdvertiser(String advertiser) { this.advertiser = advertiser; }
    public final String getPrice() { return price; }
    public final void setPrice(String price) { this.price = price; }
    public final String getStore() { return store; }
    public final void setStore(String store) { this.store = store; }
    public final NativeAd.Image getIcon() { return icon; }
    public final void setIcon(NativeAd.Image icon) { this.icon = icon; }
    public final Double getStarRating() { return starRating; }
    public final void setStarRating(Double starRating) { this.starRating = starRating; }
    public final Bundle getExtras() { return extras; }
    public final void setExtras(Bundle extras) { this.extras = extras; }
    /**
     * The media view, AdChoices content and both override flags are only stored here, and nothing
     * reads them back; the real mapper has getters for them that the SDK reads.
     */
    public final void setMediaView(View mediaView) { this.mediaView = mediaView; }
    public void setAdChoicesContent(View adChoicesContent) { this.adChoicesContent = adChoicesContent; }
    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }
    public void setMediaContentAspectRatio(float ratio) { mediaContentAspectRatio = ratio; }
    public final void setOverrideClickHandling(boolean override) { overrideClickHandling = override; }
    public final void setOverrideImpressionRecording(boolean override) { overrideImpressionRecording = override; }
}
