package ads.mediation;

/**
 * Lightweight base class for ad listeners that registers the listener with
 * {@link ListenerRegistry} when an ad is opened.
 */
public abstract class BaseAd implements AdEventListener {

    @Override
    public void onAdOpened() {
        // Overrides must call super.onAdOpened() to stay registered.
        ListenerRegistry.register(this);
    }
}
