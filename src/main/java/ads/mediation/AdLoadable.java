/*
 * Ad objects whose owner can hide them or destroy them.
 */
package ads.mediation;

public interface AdLoadable {
    void hideAd();

    void destroy();
}
