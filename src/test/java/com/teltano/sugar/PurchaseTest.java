/*
 * Drives in-app purchases through a started MainActivity and checks the calls the game side
 * receives, which Sugar.calls records as strings such as "onPayResult[gems, false, -1,
 * payment_invalid]". Each test first lists products in TestPlayStore, and may set them to be paid
 * at checkout or already owned, before start() builds the activity. startBilling then attaches a
 * GooglePlayBilling whose base URL is the MockWebServer; the server answers subscription validate
 * calls with codes from validateCodes and any other path with an inactive vip subscription. The
 * work runs on the main looper and on background threads, so await polls by idling the looper and
 * sleeping until a condition holds. setUp resets the shared static Sugar state before each test,
 * and tearDown waits for background work before it stops the server.
 */
package com.teltano.sugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.billing.GooglePlayBilling;

import com.android.billingclient.api.TestPlayStore;
import com.google.firebase.provider.FirebaseInitProvider;
import com.teltano.blockudoku.MainActivity;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** In-app purchases the game asks for, through GooglePlayBilling, the Play Billing stand-in and a loopback game server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * A new server is started in each setUp and shut down in tearDown; its host and port become
     * the base URL handed to GooglePlayBilling.
     */
    private final MockWebServer server = new MockWebServer();
    /** The game server's answer codes to validate calls, in turn; 200 once they run out. */
    private final ConcurrentLinkedQueue<Integer> validateCodes = new ConcurrentLinkedQueue<>();

    @Before
    public void setUp() throws Exception {
        // Sugar's fields are static and outlive a test, so the recorded calls, the item list and
        // the session token are reset here each time.
        Sugar.calls.clear();
        Sugar.iapItems = new String[] {"gems", "coins", "vip"};
        Sugar.iapItemTypes.put("gems", 0);
        Sugar.iapItemTypes.put("coins", 0);
        Sugar.iapItemTypes.put("vip", 2);
        // A null token means no signed-in player; restoreRedeliversOwnedItemsAndFinishes relies on
        // it, expecting the subscription token to be kept and no request to reach the server.
        Sugar.userToken = null;
        // TestPlayStore is static too, so it is cleared to make each test see only what it lists
        // or owns itself.
        TestPlayStore.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only paths ending in /validate take a queued code, and poll returns null on an
                // empty queue, which becomes 200. For example, with 503 queued, the first validate
                // gets 503 and the next one 200.
                if (request.getPath().endsWith("/validate")) {
                    Integer code = validateCodes.poll();
                    return new MockResponse().setResponseCode(code == null ? 200 : code);
                }
                // Every other request, such as the subscription query, gets a body that marks vip
                // inactive; the game receives this as setSubscriptionExpired[vip, true].
                return new MockResponse().setBody("[{\"subscriptionId\":\"vip\",\"active\":false}]");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the app's background work first, so that its requests are done before the
        // server goes away.
        AppStartTest.awaitBackgroundWork();
        server.shutdown();
    }

    /** The app start up to the game screen, resumed. */
    private SugarActivity start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // setup() runs create, start and resume, and idling the main looper then runs whatever the
        // startup posted.
        SugarActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Sets the billing as MainActivity does, with the loopback game server, and lets it connect. */
    private void startBilling(SugarActivity activity) {
        String serverUrl = "http://" + server.getHostName() + ":" + server.getPort();
        // Replacing activity.payment swaps in billing that talks to the loopback server; calling
        // this a second time, as the subscription test does, stands for the next app start with a
        // fresh connection.
        activity.payment = new GooglePlayBilling(activity, serverUrl, "", new HashMap<>());
        // Idling lets the connection and product query callbacks run, so prices and titles can be
        // read straight afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, idling the main looper before each check and sleeping 10 ms after
     * each miss, which gives roughly 5 seconds plus idle time; on timeout the failure message
     * lists every call the game received.
     */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("not reached: " + what + "; game received " + Sugar.calls);
    }

    private static void awaitCall(String call) throws InterruptedException {
        await(() -> Sugar.calls.contains(call), call);
    }

    /**
     * The billing saves an unsent subscription validation under the key "token" in the "iap"
     * preferences; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences iapPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("iap", 0);
    }

    @Test
    public void withoutBillingTheGameGetsPaymentInvalid() throws Exception {
        // No GooglePlayBilling is attached, so the purchase fails with -1 and payment_invalid, the
        // restore still finishes with an empty list, and price, title and localized string fall
        // back to 0 and null.
        SugarActivity activity = start();

        activity.purchaseProduct("gems");
        activity.restorePurchases();

        awaitCall("onPayResult[gems, false, -1, payment_invalid]");
        awaitCall("onIapRestoreFinish[]");
        assertEquals(0L, activity.getPriceAmount("gems"));
        assertNull(activity.getProductTitle("gems"));
        assertNull(activity.getLocalizedString("gems"));
    }

    @Test
    public void storeGivesPricesAndTitlesAndAPurchaseEndsUnpaid() throws Exception {
        // Prices are in micros, so 990_000 stands for $0.99.
        TestPlayStore.list("gems", "inapp", "Gems", "$0.99", 990_000L);
        TestPlayStore.list("vip", "subs", "VIP", "$4.99", 4_990_000L);
        SugarActivity activity = start();
        startBilling(activity);

        assertEquals("$0.99", activity.getLocalizedString("gems"));
        assertEquals(990_000L, activity.getPriceAmount("gems"));
        assertEquals("Gems", activity.getProductTitle("gems"));
        assertEquals("$4.99", activity.getLocalizedString("vip"));
        assertEquals(4_990_000L, activity.getPriceAmount("vip"));
        assertEquals("VIP", activity.getProductTitle("vip"));

        // No payAtCheckout is set for gems, so checkout does not pay and the game gets code 4 with
        // item_unavailable.
        activity.purchaseProduct("gems");
        awaitCall("onPayResult[gems, false, 4, item_unavailable]");
        // An item the store does not list.
        activity.purchaseProduct("coins");
        awaitCall("onPayResult[coins, false, -1, payment_invalid]");
    }

    @Test
    public void paidConsumableIsConsumedAndSubscriptionAcknowledgedValidatedAndQueried() throws Exception {
        // With a session token the subscription validation is posted to the server at once, and
        // the token goes into the X-SNB-SESSION-TOKEN header.
        Sugar.userToken = "session-1";
        TestPlayStore.list("gems", "inapp", "Gems", "$0.99", 990_000L);
        TestPlayStore.list("vip", "subs", "VIP", "$4.99", 4_990_000L);
        TestPlayStore.payAtCheckout("gems", "token-gems");
        TestPlayStore.payAtCheckout("vip", "token-vip");
        // Only the first validate call gets 503; the retry on the next start gets the default 200.
        validateCodes.add(503);
        SugarActivity activity = start();
        startBilling(activity);

        activity.purchaseProduct("gems");
        awaitCall("onPayResult[gems, true, 0, ok]");
        activity.purchaseProduct("vip");
        awaitCall("onPayResult[vip, true, 0, ok]");
        // The consumable has been consumed, which leaves the subscription as the only owned item,
        // and that item is acknowledged.
        assertEquals(1, TestPlayStore.owned().size());
        assertEquals("token-vip", TestPlayStore.owned().get(0).getPurchaseToken());
        assertTrue(TestPlayStore.owned().get(0).isAcknowledged());

        // The validate POST is the first request the server sees in this test; takeRequest returns
        // null if nothing comes within 5 seconds.
        RecordedRequest validate = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /api/purchase/google/subscription/validate", validate.getMethod() + " " + validate.getPath());
        assertEquals("session-1", validate.getHeader("X-SNB-SESSION-TOKEN"));
        JSONObject sent = new JSONObject(validate.getBody().readUtf8());
        assertEquals("vip", sent.getString("subscriptionId"));
        assertEquals("token-vip", sent.getString("purchaseToken"));
        // The server answered 503: the token stays for the next start.
        Thread.sleep(100);
        assertEquals(sent.toString(), iapPrefs().getString("token", null));

        // The next start validates it again and asks the server about the subscription.
        startBilling(activity);
        // A 2xx answer to the retried validate removes the saved token.
        await(() -> iapPrefs().getString("token", null) == null, "token cleared after a 2xx");
        awaitCall("setSubscriptionExpired[vip, true]");
        // The retried validate POST and the subscription GET query may arrive in either order, so
        // the query is picked out by its method.
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest query = "GET".equals(first.getMethod()) ? first : second;
        assertEquals("/api/purchase/google/subscription/query?subscription=vip", query.getPath());
        assertEquals("session-1", query.getHeader("X-SNB-SESSION-TOKEN"));
    }

    @Test
    public void restoreRedeliversOwnedItemsAndFinishes() throws Exception {
        // No signed-in player: the subscription's token is kept until a session can send it.
        TestPlayStore.list("gems", "inapp", "Gems", "$0.99", 990_000L);
        TestPlayStore.list("vip", "subs", "VIP", "$4.99", 4_990_000L);
        // Both items are owned before the start, so connecting billing delivers the vip purchase
        // without any purchaseProduct call.
        TestPlayStore.own("gems", "token-gems", true);
        TestPlayStore.own("vip", "token-vip", true);
        SugarActivity activity = start();
        startBilling(activity);
        awaitCall("onPayResult[vip, true, 0, ok]");
        // Without a session the subscription token is saved and no request is made.
        assertTrue(iapPrefs().getString("token", "").contains("token-vip"));
        assertEquals(0, server.getRequestCount());

        // Clearing the calls makes the restore's own deliveries the first entries, so index 0 is
        // the redelivered gems.
        Sugar.calls.clear();
        activity.restorePurchases();
        awaitCall("onIapRestoreFinish[]");
        assertEquals("onPayResult[gems, true, 0, ok]", Sugar.calls.get(0));

        // The game hands the item back to be consumed.
        activity.sendPaymentReceipt("gems");
        // Consuming gems leaves only vip owned, and the latest toast then reads "consumed".
        await(() -> TestPlayStore.owned().size() == 1, "gems consumed");
        assertEquals("consumed", ShadowToast.getTextOfLatestToast());
    }
}
