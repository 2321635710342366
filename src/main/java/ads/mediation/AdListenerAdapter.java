/*
 * Base listener with an empty body for every ad event, so a subclass overrides only the callbacks
 * it needs.
 */
package ads.mediation;

public abstract class AdListenerAdapter {
    public void onAdLoaded() {
    }

    public void onAdLoadFailed(String adUnitId, String msg) {
    }

    public void onAdDisplayed() {
    }

    public void onAdDisplayFailed(String adUnitId, String msg) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdExpired() {
    }
}
