/*
 * Keeps a bought subscription's purchase token in the iap preferences and posts it to the
 * verification server, clearing it once the server accepts it. storePurchase records and sends a
 * new token. checkPurchases, which needs the server URL set first, resends any token still stored
 * and asks the server for the state of each configured subscription, passing each answer to
 * GooglePlayBilling.notifyPurchaseState. Both requests need a signed-in Sugar user token, and
 * their results arrive on OkHttp callback threads.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.teltano.sugar.Sugar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.ContextHolder;

public class PurchaseVerifier {
    private static final String KEY_STATE = "iap";
    private GooglePlayBilling billing;
    private static final String KEY_TOKEN = "token";
    /**
     * Set together with the first stored token and cleared nowhere here, so it marks that a
     * subscription was bought on this install.
     */
    private static final String KEY_PURCHASED = "purchased";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private String serverUrl;

    PurchaseVerifier(GooglePlayBilling billing) {
        this.billing = billing;
    }

    static void log(String line) {
        logMessage(line);
    }

    private void refreshSubscriptions() {
        ArrayList subscriptionIds = this.billing.getSubscriptionItems();
        // No request goes out without subscription ids, a recorded purchase and a session token.
        if (subscriptionIds.isEmpty() || !this.isPurchased() || TextUtils.isEmpty(Sugar.getUserToken())) {
            return;
        }
        // Ids become one comma-separated query value: ids a and b give subscription=a,b.
        String subscriptionParam = TextUtils.join(",", subscriptionIds);
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(this.serverUrl + "/api/purchase/google/subscription/query?subscription=" + subscriptionParam).addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken()).build();
        client.newCall(request).enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                PurchaseVerifier.log("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String result = body.string();
                        PurchaseVerifier.log("verify result:" + result);
                        // Expects a JSON array of objects holding subscriptionId and active; a
                        // missing active field reads as false, so that subscription is reported
                        // expired.
                        JSONArray arr = new JSONArray(result);
                        for (int n = 0; n < arr.length(); ++n) {
                            JSONObject item = arr.getJSONObject(n);
                            String subscriptionId = item.optString("subscriptionId");
                            boolean expired = !item.optBoolean("active");
                            PurchaseVerifier.this.billing.notifyPurchaseState(subscriptionId, expired);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void logMessage(String message) {
    }

    private SharedPreferences getPreferences() {
        Context context = ContextHolder.getContext();
        return context.getSharedPreferences(KEY_STATE, 0);
    }

    private JSONObject getStoredToken() {
        // A missing stored value and an unparseable one both come back as null.
        String value = this.getPreferences().getString(KEY_TOKEN, null);
        if (value != null) {
            try {
                return new JSONObject(value);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void clearToken() {
        // Only the token is removed; the purchased flag stays set.
        this.getPreferences().edit().remove(KEY_TOKEN).apply();
    }

    private void storeToken(JSONObject token) {
        this.getPreferences().edit().putString(KEY_TOKEN, token.toString()).putBoolean(KEY_PURCHASED, true).apply();
    }

    private void validateStoredToken() {
        JSONObject token = this.getStoredToken();
        if (token != null) {
            this.validateToken(token);
        }
    }

    /**
     * Posts the token JSON with the session header. Only a 2xx reply clears it, so a network
     * failure or a rejected token leaves it stored for the next checkPurchases.
     */
    private void validateToken(JSONObject token) {
        if (TextUtils.isEmpty(Sugar.getUserToken())) {
            // No signed-in player: the token stays stored until a start with a session sends it.
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().build();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, token.toString());
        Request request = new Request.Builder().url(this.serverUrl + "/api/purchase/google/subscription/validate").addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken()).post(body).build();
        client.newCall(request).enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                PurchaseVerifier.log("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                PurchaseVerifier.log("Success" + response.toString());
                if (response.isSuccessful()) {
                    PurchaseVerifier.this.clearToken();
                }
            }
        });
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Must follow setServerUrl; with no URL, neither the stored token nor the subscription query
     * is sent.
     */
    void checkPurchases() {
        if (TextUtils.isEmpty(this.serverUrl)) {
            PurchaseVerifier.logMessage("Verify Server was not configured");
            return;
        }
        this.validateStoredToken();
        this.refreshSubscriptions();
    }

    boolean isPurchased() {
        return this.getPreferences().getBoolean(KEY_PURCHASED, false);
    }

    /**
     * The token holds subscriptionId and purchaseToken, and it is stored before sending so it
     * survives a failed request.
     */
    void storePurchase(Purchase purchase) {
        JSONObject token = new JSONObject();
        try {
            token.put("subscriptionId", GooglePlayBilling.getSku(purchase));
            token.put("purchaseToken", purchase.getPurchaseToken());
        }
        catch (Exception e) {
        }
        this.storeToken(token);
        this.validateToken(token);
    }

}
