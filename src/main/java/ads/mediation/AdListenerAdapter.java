package ads.mediation;

/**
 * Every callback is a no-op; subclasses override only what they need.
 */
public abstract class AdListenerAdapter {
    public void onAdReady() {
    }

    public void onAdClosed() {
    }

    public void onAdError(String adType, String msg) {
    }

    public void onAdClicked() {
    }

    public void onAdReport(String adType, String amount) {
    }

    public void onAdDismissed() {
    }

    public void onAdExpired() {
    }
}
