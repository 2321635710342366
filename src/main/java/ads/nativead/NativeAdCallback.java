package ads.nativead;

import ads.mediation.AdListenerAdapter;

/**
 * Lifecycle and interaction callbacks for native ads.
 * Extend this in your activity or fragment and pass an instance to
 * {@link BaseNativeAd#setListener(NativeAdCallback)}.
 */
public abstract class NativeAdCallback extends AdListenerAdapter {
}
