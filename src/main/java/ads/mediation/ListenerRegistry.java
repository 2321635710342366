/*
 * Offers a static register call for ad event listeners that returns without acting on the
 * listener.
 */
package ads.mediation;

public abstract class ListenerRegistry {
    public static void register(AdEventListener adEventListener) {
    }
}
