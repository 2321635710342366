/*
 * Callback contract: an integer priority per ad type string, plus a no-argument ready
 * notification.
 */
package ads.mediation;

public interface AdRequestHandler {
    int getPriority(String adType);
    void onAdReady();
}
