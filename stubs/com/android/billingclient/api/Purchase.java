// Stand-in for Google Play Billing (com.android.billingclient.api.Purchase): one owned product.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private final ArrayList<String> skus;
    private final String purchaseToken;
    private final boolean acknowledged;

    public Purchase(ArrayList<String> skus, String purchaseToken, boolean acknowledged) {
        this.skus = skus;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
