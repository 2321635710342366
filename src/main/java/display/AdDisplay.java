package display;

/**
 * A shown ad that can be hidden and shown again.
 */
public interface AdDisplay {
    void hideAd();

    void resumeAd();
}
