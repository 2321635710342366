// Stand-in for com.applovin.impl.mediation.MaxRewardImpl: the reward an adapter hands the MAX SDK.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxReward;

public class MaxRewardImpl implements MaxReward {
    private final int amount;
    private final String label;

    private MaxRewardImpl(int amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    public static MaxReward create(int amount, String label) {
        return new MaxRewardImpl(amount, label);
    }

    public String getLabel() { return label; }
    public int getAmount() { return amount; }
}
