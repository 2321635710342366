package ads.mediation;

import app.rewardedads.RewardData;

/**
 * Refinement of {@link AdEventListener} that registers itself with {@link ListenerRegistry} when an
 * ad is opened and adds a {@link #notifyAdLoaded} hook carrying reward data and waterfall metadata.
 */
public abstract class BaseAdListener implements AdEventListener {

    /**
     * Registers this listener with {@link ListenerRegistry}.
     */
    @Override
    public void onAdOpened() {
        // Each open registers this listener with ListenerRegistry. A subclass that overrides
        // onAdOpened must call super to keep that registration.
        ListenerRegistry.register(this);
    }

    /**
     * Hook that delivers the loaded ad's data together with waterfall and creative metadata.
     *
     * @param rewardData  The raw {@link RewardData} object.
     * @param adUnitId    Ad unit ID.
     * @param placementId Placement identifier.
     * @param networkName Name of the winning network.
     * @param creativeId  Creative identifier.
     * @param waterfallSize Number of entries in the network waterfall.
     * @param waterfallName Name of the waterfall.
     * @param revenue     Revenue of the ad.
     */
    public abstract void notifyAdLoaded(RewardData rewardData, String adUnitId, String placementId, String networkName, String creativeId, int waterfallSize, String waterfallName, double revenue);

}
