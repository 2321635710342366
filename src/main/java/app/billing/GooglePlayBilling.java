/*
 * Connects the app's purchase calls to Google Play Billing. Once the connection is up, it caches
 * SKU details for the configured in-app and subscription ids and replays purchases the user
 * already owns. A purchase request loads the matching details, records the SKU as pending and
 * launches the billing flow. Play answers through onPurchasesUpdated, where each purchase is
 * consumed (in-app items) or acknowledged (others), and the outcome goes to the activity as
 * notifyPayResult. Acknowledged subscriptions are also passed to PurchaseVerifier, which keeps the
 * token for server validation and reports expiry back through notifyPurchaseState.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import core.ContextHolder;

public class GooglePlayBilling
extends IapManager
implements PurchasesUpdatedListener {
    /**
     * Name of the shared-preferences file this class uses; it is separate from the file
     * PurchaseVerifier uses.
     */
    private static final String KEY_STATE = "GooglePayV1";
    private static final String KEY_PURCHASED_SUBS_ID = "purchasedSUBSId";
    private SugarActivity activity;
    /**
     * SKU of the billing flow launched last, used to name the item when Play reports a failure; it
     * is cleared only on that failure path.
     */
    private String pendingSku;
    private BillingClient billingClient;
    private PurchaseVerifier verifier;
    /**
     * Cached SkuDetails from Play for in-app ids and for subscription ids; null until the first
     * query returns, and queried again while empty.
     */
    private List inAppDetails;
    private List subsDetails;
    /**
     * Maps Play BillingResponseCode values to the short error names sent to the activity.
     */
    private final Map errorMessages = new HashMap();

    public GooglePlayBilling(SugarActivity activity, String verifyUrl, String verifyKey, Map verifiers) {
        this.activity = activity;
        // Building fails unless pending purchases are enabled, and setting this object as the
        // listener routes every purchase update to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        this.billingClient.startConnection(new BillingClientStateListener(){

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Code 0 is OK; only a successful setup caches SKU details and replays owned
                // purchases.
                if (result.getResponseCode() == 0) {
                    GooglePlayBilling.this.loadInAppDetails(null);
                    GooglePlayBilling.this.loadSubsDetails(null);
                    GooglePlayBilling.this.queryPurchases();
                }
            }
        });
        this.verifier = new PurchaseVerifier(this);
        this.verifier.setServerUrl(verifyUrl);
        // Runs independently of the billing connection, since it only talks to the verification
        // server, and does nothing if verifyUrl is empty.
        this.verifier.checkPurchases();
        // Codes -3 to 8 mirror BillingClient.BillingResponseCode; getErrorMessage reports any
        // other code as unknown.
        this.errorMessages.put(-3, "service_timeout");
        this.errorMessages.put(-2, "feature_not_supported");
        this.errorMessages.put(-1, "service_disconnected");
        this.errorMessages.put(0, "ok");
        this.errorMessages.put(1, "user_canceled");
        this.errorMessages.put(2, "service_unavailable");
        this.errorMessages.put(3, "billing_unavailable");
        this.errorMessages.put(4, "item_unavailable");
        this.errorMessages.put(5, "developer_error");
        this.errorMessages.put(6, "error");
        this.errorMessages.put(7, "item_already_owned");
        this.errorMessages.put(8, "item_not_owned");
    }

    private String getStoredSubscriptionSku() {
        // An empty string means no subscription SKU has been recorded yet.
        return this.getBillingPrefs().getString(KEY_PURCHASED_SUBS_ID, "");
    }

    private String getErrorMessage(int responseCode) {
        if (this.errorMessages.containsKey(responseCode)) {
            return (String)this.errorMessages.get(responseCode);
        }
        return "unknown";
    }

    private SharedPreferences getBillingPrefs() {
        Context context = ContextHolder.getContext();
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(KEY_STATE, 0);
    }

    /**
     * Only the first SKU of a purchase is used; a purchase with no SKUs yields an empty string.
     */
    public static String getSku(Purchase purchase) {
        ArrayList skus = purchase.getSkus();
        return skus != null && !skus.isEmpty() ? (String)skus.get(0) : "";
    }

    /**
     * Searches the subscription cache for subscription ids and the in-app cache for all other ids.
     * It returns null when that cache is not loaded yet or lacks the id, so the price and title
     * getters give null or 0 until the details queries finish.
     */
    private SkuDetails findSkuDetails(String id) {
        List details;
        if (this.isSubscription(id)) {
            details = this.subsDetails;
            if (details == null) {
                return null;
            }
        } else {
            details = this.inAppDetails;
            if (details == null) {
                return null;
            }
        }
        for (SkuDetails info : (List<SkuDetails>) details) {
            if (!info.getSku().equals(id)) continue;
            return info;
        }
        return null;
    }

    /**
     * Hands the callback the recorded subscription SKU at once when there is one; otherwise it
     * asks Play for owned subscriptions, and the callback runs later from the billing response.
     */
    private void withActiveSubscription(Consumer callback) {
        String sku = this.getStoredSubscriptionSku();
        if (!sku.isEmpty()) {
            callback.accept(sku);
            return;
        }
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener(){

            @Override
            public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                String activeSku = "";
                // Only the first owned subscription is taken and recorded; with none, the callback
                // receives an empty string.
                for (Purchase purchase : (List<Purchase>) purchases) {
                    activeSku = GooglePlayBilling.getSku(purchase);
                    GooglePlayBilling.this.storeSubscriptionSku(activeSku);
                    break;
                }
                callback.accept(activeSku);
            }
        });
    }

    /**
     * Replays purchases Play already knows about. Unacknowledged ones go through handlePurchase.
     * Acknowledged subscriptions are reported as paid only until the verifier has recorded a
     * purchase. Acknowledged purchases of any other type are reported as paid on every call.
     */
    private void processPurchases(List purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : (List<Purchase>) purchases) {
            if (!purchase.isAcknowledged()) {
                this.handlePurchase(purchase);
                continue;
            }
            if (this.isSubscription(GooglePlayBilling.getSku(purchase))) {
                if (this.verifier.isPurchased()) continue;
                this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), true, 0, this.getErrorMessage(0));
                this.verifier.storePurchase(purchase);
                continue;
            }
            this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), true, 0, this.getErrorMessage(0));
        }
    }

    /**
     * In-app items are consumed so they can be bought again, and every other type is acknowledged
     * instead; an acknowledged subscription is also stored with the verifier. Either way, the
     * activity gets one notifyPayResult when Play answers.
     */
    private void handlePurchase(Purchase purchase) {
        if (this.isInApp(GooglePlayBilling.getSku(purchase))) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this.billingClient.consumeAsync(params, (result, token) -> {
                if (result.getResponseCode() == 0) {
                    this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), true, 0, this.getErrorMessage(0));
                } else {
                    int code = result.getResponseCode();
                    this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), false, code, this.getErrorMessage(code));
                }
            });
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this.billingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == 0) {
                    this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), true, 0, this.getErrorMessage(0));
                    if (this.isSubscription(GooglePlayBilling.getSku(purchase))) {
                        this.verifier.storePurchase(purchase);
                    }
                } else {
                    int code = result.getResponseCode();
                    this.activity.notifyPayResult(GooglePlayBilling.getSku(purchase), false, code, this.getErrorMessage(code));
                }
            });
        }
    }

    /**
     * Queries Play only while the cache is null or empty, then runs the callback when details
     * arrive, whatever the result code. When the cache is already filled, the callback runs at
     * once on the calling thread. With no in-app ids configured, nothing is queried and the
     * callback is not run.
     */
    private void loadInAppDetails(Runnable callback) {
        if (this.inAppDetails == null || this.inAppDetails.isEmpty()) {
            ArrayList<String> ids = this.getInAppItems();
            if (!ids.isEmpty()) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType("inapp").build();
                this.billingClient.querySkuDetailsAsync(params, (result, details) -> {
                    // Stored as returned, so a failed query can leave the cache null or empty, and
                    // the next call queries again.
                    this.inAppDetails = details;
                    if (callback != null) {
                        callback.run();
                    }
                });
                return;
            }
        } else if (callback != null) {
            callback.run();
            return;
        }
    }

    /**
     * Same caching rules as loadInAppDetails, applied to subscription ids and the subs product
     * type.
     */
    private void loadSubsDetails(Runnable callback) {
        if (this.subsDetails == null || this.subsDetails.isEmpty()) {
            ArrayList<String> ids = this.getSubscriptionItems();
            if (!ids.isEmpty()) {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType("subs").build();
                this.billingClient.querySkuDetailsAsync(params, (result, details) -> {
                    this.subsDetails = details;
                    if (callback != null) {
                        callback.run();
                    }
                });
                return;
            }
        } else if (callback != null) {
            callback.run();
            return;
        }
    }

    private void launchInAppPurchase(String sku) {
        this.loadInAppDetails(() -> {
            SkuDetails details = this.findSkuDetails(sku);
            if (details == null) {
                // A SKU that Play does not list, or any SKU while the details query failed, is
                // reported as failed with code -1, and no flow opens.
                this.activity.notifyPayResult(sku, false, -1, "payment_invalid");
                return;
            }
            // Recorded before the flow starts so that a cancel or error in onPurchasesUpdated can
            // still name the item.
            this.pendingSku = sku;
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            this.billingClient.launchBillingFlow(this.activity, params);
        });
    }

    private void launchSubsPurchase(String sku) {
        this.loadSubsDetails(() -> {
            SkuDetails details = this.findSkuDetails(sku);
            if (details == null) {
                this.activity.notifyPayResult(sku, false, -1, "payment_invalid");
                return;
            }
            this.pendingSku = sku;
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            this.billingClient.launchBillingFlow(this.activity, params);
        });
    }

    /**
     * Replays owned in-app and subscription purchases; the two queries run independently, and each
     * returned list goes through processPurchases.
     */
    private void queryPurchases() {
        this.billingClient.queryPurchasesAsync("inapp", (result, purchases) -> this.processPurchases(purchases));
        this.billingClient.queryPurchasesAsync("subs", (result, purchases) -> this.processPurchases(purchases));
    }

    private void storeSubscriptionSku(String sku) {
        this.getBillingPrefs().edit().putString(KEY_PURCHASED_SUBS_ID, sku).apply();
    }

    /**
     * Called by PurchaseVerifier with the server's view of a subscription; expired is true when
     * the server did not mark it active.
     */
    void notifyPurchaseState(String subscriptionSku, boolean expired) {
        this.activity.notifySubscriptionExpired(subscriptionSku, expired);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {
        // A successful update handles every purchase in the list. On any other code, such as 1 for
        // a user cancel, the pending SKU receives one failure result and is then cleared; a
        // failure with no pending SKU is not reported.
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                this.handlePurchase(purchase);
            }
        } else if (this.pendingSku != null) {
            int code = result.getResponseCode();
            this.activity.notifyPayResult(this.pendingSku, false, code, this.getErrorMessage(code));
            this.pendingSku = null;
        }
    }

    @Override
    public void consume(String itemId) {
        // Every owned in-app purchase whose SKUs include itemId is consumed; each success shows a
        // toast, and failures are not reported.
        this.billingClient.queryPurchasesAsync("inapp", (result, purchases) -> {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (!purchase.getSkus().contains(itemId)) continue;
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    this.billingClient.consumeAsync(params, (consumeResult, token) -> {
                        if (consumeResult.getResponseCode() == 0) {
                            // Duration 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(this.activity, "consumed", 0).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getPriceCurrency(String itemId) {
        SkuDetails detail = this.findSkuDetails(itemId);
        if (detail == null) {
            return null;
        }
        return detail.getPriceCurrencyCode();
    }

    @Override
    public long getPriceMicros(String itemId) {
        SkuDetails detail = this.findSkuDetails(itemId);
        if (detail == null) {
            return 0L;
        }
        // Price in micros, one millionth of the currency unit: a price of 0.99 gives 990000.
        return detail.getPriceAmountMicros();
    }

    @Override
    public String getProductTitle(String itemId) {
        SkuDetails detail = this.findSkuDetails(itemId);
        if (detail == null) {
            return null;
        }
        return detail.getTitle();
    }

    @Override
    public String getPrice(String itemId) {
        SkuDetails detail = this.findSkuDetails(itemId);
        if (detail == null) {
            return null;
        }
        return detail.getPrice();
    }

    @Override
    public void openSubscriptionManagement() {
        // The page opened names the SKU and the app package when a subscription is known, and
        // falls back to the general subscriptions page when the SKU is empty.
        this.withActiveSubscription((Consumer<String>) sku -> {
            if (sku == null || sku.isEmpty()) {
                Sugar.openLink("https://play.google.com/store/account/subscriptions");
                return;
            }
            Sugar.openLink("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + this.activity.getPackageName());
        });
    }

    @Override
    public void purchase(String itemId) {
        // Any item not typed as a subscription goes down the in-app purchase path, including items
        // Sugar does not type as in-app.
        if (this.isSubscription(itemId)) {
            this.launchSubsPurchase(itemId);
        } else {
            this.launchInAppPurchase(itemId);
        }
    }

    @Override
    public void restore() {
        // Counts down once per product-type query, so the waiting thread wakes only after both
        // purchase lists have gone through processPurchases.
        CountDownLatch waiter = new CountDownLatch(2);
        this.billingClient.queryPurchasesAsync("inapp", (result, purchases) -> {
            this.processPurchases(purchases);
            waiter.countDown();
        });
        this.billingClient.queryPurchasesAsync("subs", (result, purchases) -> {
            this.processPurchases(purchases);
            waiter.countDown();
        });
        new Thread(() -> {
            try {
                // The wait happens off the caller's thread. notifyIapRestore sits in finally, so
                // the activity hears of the restore even if the wait is interrupted. Consume or
                // acknowledge results started by processPurchases may still arrive afterwards.
                waiter.await();
            }
            catch (Exception e) {
                Log.e("Sugar", e.getMessage());
            }
            finally {
                if (this.activity != null) {
                    this.activity.notifyIapRestore();
                }
            }
        }).start();
    }


}
