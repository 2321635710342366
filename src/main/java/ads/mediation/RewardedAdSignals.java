/*
 * Ad event listener that is also told when a rewarded ad starts and ends.
 */
package ads.mediation;

public interface RewardedAdSignals extends AdEventListener {
    void onAdEnded();

    void onAdStarted();
}
