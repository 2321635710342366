// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient). The Play Store is
// not here: the client works on the plain store below, which nothing in the app or the stand-in
// fills, so it answers unpaid: it connects, offers no product details, finds no purchases, and a
// purchase flow ends with ITEM_UNAVAILABLE. Only test code (in this package, under src/test) lists
// products, puts purchases on the account or pays at checkout. Answers arrive on the main thread,
// as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_NOT_OWNED = 8;
    /** The store's product listings. */
    static final List<SkuDetails> listings = new ArrayList<>();
    /** The account's purchases. */
    static final List<Purchase> owned = new ArrayList<>();
    /** The purchase that a checkout of a product id pays with; none, so a checkout ends unpaid. */
    static final Map<String, Purchase> checkout = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            for (SkuDetails listing : listings) {
                if (listing.getSku().equals(purchase.getSkus().get(0)) && listing.getType().equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.getProductType(), responseListener);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails listing : listings) {
            if (listing.getType().equals(params.getSkuType()) && params.getSkusList().contains(listing.getSku())) {
                found.add(listing);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase paid = checkout.remove(params.skuDetails.getSku());
        if (paid == null) {
            BillingResult result = new BillingResult(ITEM_UNAVAILABLE);
            main.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }
        owned.add(paid);
        BillingResult result = new BillingResult(OK);
        main.post(() -> listener.onPurchasesUpdated(result, Collections.singletonList(paid)));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int index = indexOfOwned(params.getPurchaseToken());
        if (index >= 0) {
            owned.remove(index);
        }
        BillingResult result = new BillingResult(index >= 0 ? OK : ITEM_NOT_OWNED);
        main.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int index = indexOfOwned(params.getPurchaseToken());
        if (index >= 0) {
            try {
                JSONObject json = new JSONObject(owned.get(index).getOriginalJson()).put("acknowledged", true);
                owned.set(index, new Purchase(json.toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        BillingResult result = new BillingResult(index >= 0 ? OK : ITEM_NOT_OWNED);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static int indexOfOwned(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
