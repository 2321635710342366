package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Test side of the Play Billing stand-in: fills its store; the only code that sets anything paid. */
public final class TestPlayStore {
    private TestPlayStore() {
    }

    public static void clear() {
        BillingClient.listings.clear();
        BillingClient.owned.clear();
        BillingClient.checkout.clear();
    }

    /** Lists a product; type is "inapp" or "subs". */
    public static void list(String sku, String type, String title, String price, long priceMicros) throws JSONException {
        BillingClient.listings.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                .put("title", title).put("price", price).put("price_amount_micros", priceMicros)
                .put("price_currency_code", "USD").toString()));
    }

    /** The next checkout of sku is paid, giving a purchase with this token. */
    public static void payAtCheckout(String sku, String token) throws JSONException {
        BillingClient.checkout.put(sku, purchase(sku, token, false));
    }

    public static void own(String sku, String token, boolean acknowledged) throws JSONException {
        BillingClient.owned.add(purchase(sku, token, acknowledged));
    }

    public static List<Purchase> owned() {
        return BillingClient.owned;
    }

    private static Purchase purchase(String sku, String token, boolean acknowledged) throws JSONException {
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("acknowledged", acknowledged).toString(), "");
    }
}
