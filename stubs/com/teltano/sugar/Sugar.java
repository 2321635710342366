// Stand-in for the game's side of the JNI bridge (com.teltano.sugar.Sugar): in the shipped game
// these are native methods of the cocos2d-x game. Here every call the app hands the game is
// recorded in calls, and the game's answers come from fields that a run or a test sets.
package com.teltano.sugar;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sugar {
    /** What the app handed the game, one "name[args]" entry a call, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The game's purchasable item ids. */
    public static String[] iapItems = new String[0];
    /** The game's item types by id: 0 consumable, 2 subscription, other values non-consumable. */
    public static final Map<String, Integer> iapItemTypes = new HashMap<>();
    /** The signed-in player's session token, or null. */
    public static String userToken;

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    public static String[] getIapItems() {
        return iapItems;
    }

    public static int getIapItemType(String itemId) {
        Integer type = iapItemTypes.get(itemId);
        return type == null ? -1 : type;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static void onPayResult(String sku, boolean success, int code, String message) {
        record("onPayResult", sku, success, code, message);
    }

    public static void onIapRestoreFinish() {
        record("onIapRestoreFinish");
    }

    public static void setSubscriptionExpired(String sku, boolean expired) {
        record("setSubscriptionExpired", sku, expired);
    }

    public static void onImagePicked(String path, int result) {
        record("onImagePicked", path, result);
    }

    public static void onImageSaved(int result) {
        record("onImageSaved", result);
    }

    public static void onFacebookSignInRsp(String token, String id, String name, String email) {
        record("onFacebookSignInRsp", token, id, name, email);
    }

    public static void onFacebookAvatarRsp(String url) {
        record("onFacebookAvatarRsp", url);
    }

    public static void openUrl(String url) {
        record("openUrl", url);
    }

    public static void trackFirebaseToken(String token) {
        record("trackFirebaseToken", token);
    }

    public static void trackFirebaseAnalyticsId() {
        record("trackFirebaseAnalyticsId");
    }

    public static void onFirebaseRemoteConfigFetched() {
        record("onFirebaseRemoteConfigFetched");
    }

    /** Opens the link in a browser, as the game does. */
    public static void openLink(String url) {
        record("openLink", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Cocos2dxActivity.getContext().startActivity(intent);
    }

    public static void onBannerDisplayed() {
        record("onBannerDisplayed");
    }

    public static void onInterstitialDisplayed() {
        record("onInterstitialDisplayed");
    }

    public static void onInterstitialClosed() {
        record("onInterstitialClosed");
    }

    public static void onRewardedDisplayed() {
        record("onRewardedDisplayed");
    }

    public static void onRewardedClosed() {
        record("onRewardedClosed");
    }

    public static void onRewardedFailed() {
        record("onRewardedFailed");
    }

    public static void onRewardEarned() {
        record("onRewardEarned");
    }

    public static void onRewardedCompleted() {
        record("onRewardedCompleted");
    }

    public static void onAdFailure(String type, String placement) {
        record("onAdFailure", type, placement);
    }
}
