/*
 * Adds itself to ListenerRegistry whenever an ad-opened callback fires.
 */
package ads.mediation;

public abstract class BaseAdListener2 implements AdEventListener {
    @Override
    public void onAdOpened() {
        ListenerRegistry.register(this);
    }
}
