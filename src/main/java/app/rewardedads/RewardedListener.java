/*
 * Listener for rewarded ads, adding a reward callback to AdListenerAdapter.
 */
package app.rewardedads;

import ads.mediation.AdListenerAdapter;

public abstract class RewardedListener extends AdListenerAdapter {
    public abstract void onRewardEarned(RewardData data);
}
