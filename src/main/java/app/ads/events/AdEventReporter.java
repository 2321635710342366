/*
 * Builds analytics event bundles for each ad lifecycle step (request, load, show, impression,
 * click, close, credit, failure, revenue) and for SDK state, then routes them to analytics sinks.
 * Most report methods post a task to the IO handler from AppExecutors. That task fills a Bundle,
 * usually starting from buildAdBundle, and hands it to dispatchEvent. dispatchEvent posts again
 * and keeps an event only if AdEventNames treats it as an LTV event or it sits in a group that
 * AdConfig's LTV event level allows. Kept events pass through trackEvent, which drops events whose
 * format AdConfig blocks, records them with AnalyticsTracker and sends them through logEvent.
 * logEvent counts selected events in SharedPreferences. Revenue reports take a separate path: they
 * add to lifetime value and then go straight to AnalyticsSink.
 */
package app.ads.events;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ads.mediation.AdEventNames;
import ads.mediation.AnalyticsHub;
import ads.mediation.AppExecutors;
import ads.mediation.InstallDaysUtil;
import ads.mediation.LtvUtils;
import ads.mediation.AdLog;
import ads.mediation.SdkPreferenceStore;
import ads.mediation.UserValuePreferences;

import app.config.DeviceInfo;
import app.config.KeywordManager;

import app.sdk.SdkCore;

import ads.config.AdConfig;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.ads.AdValue;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods and constants and keeps no instance state; the shared state it touches
 * lives in SharedPreferences and in the singletons it calls.
 */
public abstract class AdEventReporter {

    /**
     * Returns false for a null bundle. Otherwise it reads the format from "AdFormat", the key
     * buildAdBundle writes, and falls back to lower-case "adformat", the key the revenue bundles
     * use, when the first key is missing or empty. The result is whatever isValidAdFormat answers
     * for that label, and a true result makes trackEvent drop the event.
     */
    public static boolean hasValidAdFormat(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        final String adFormatValue = bundle.getString("AdFormat");
        return isValidAdFormat(TextUtils.isEmpty(adFormatValue)
                ? bundle.getString("adformat")
                : adFormatValue);
    }

    /**
     * Builds the bundle on the calling thread and leaves the threading to dispatchEvent. A null or
     * empty error omits the Error key, so only Session_ID is sent.
     */
    public static void reportInstallDayError(String error) {
        final Bundle params = new Bundle();
        if (!TextUtils.isEmpty(error)) {
            params.putString("Error", error);
        }
        // Events in this class use SdkCore's init timestamp as Session_ID, so events from the same
        // initialization carry the same value.
        params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
        dispatchEvent("Ad_Get_Install_Day_Error", params);
    }

    /**
     * NET_NOT_AVAILABLE serves as both the disconnected value compared with isNetworkConnected and
     * the no-VPN value of getVpnCode. NET_VPN is added on top of a network type code.
     */
    private static final int NET_NOT_AVAILABLE = 0;
    private static final int NET_VPN = 10;
    /**
     * Names the SharedPreferences file that holds one counter per counted event, stored under
     * PREF_KEY_FREQUENCY_OF followed by the event name.
     */
    private static final String PREF_KEY_EVENTS_FREQUENCY = "PrilaRen_events_frequency";
    private static final String PREF_KEY_FREQUENCY_OF = "frequency_of";

    /**
     * 0-未连接网络
     * 1-2G
     * 2-3G
     * 3-4G
     * 4-5G
     * 5-wifi
     * 6-无权限或未知
     */
    public static int getNetworkTypeCode(@NonNull final Context context) {
        // The checks run in a fixed order. No active connection gives 0 before anything else, and
        // Wi-Fi gives 5 without touching telephony. READ_PHONE_STATE matters only after that, so a
        // device on Wi-Fi without the permission still reports 5 rather than 6.
        if (isNetworkConnected(context) == NET_NOT_AVAILABLE) {
            return 0;
        } else if (isWifiConnected(context)) {
            return 5;
        }
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return 6;
        }
        // "phone" is the value of Context.TELEPHONY_SERVICE. Example: an active LTE cellular
        // connection with the permission granted yields 3 and NR yields 4. Any type not listed
        // below, including unknown, falls to the default and yields 6.
        final int networkType = ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 2;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            default:
                return 6;
        }
    }

    /**
     * Runs on the caller's thread until dispatchEvent posts. Channel and Campaign are omitted when
     * KeywordManager returns null, and Install_Days comes from InstallDaysUtil for the given
     * context.
     */
    public static void reportSdkInit(
            final Context context,
            final long initSdkDuration,
            final boolean isInstallWebView
    ) {
        final Bundle params = new Bundle();
        final String channel = KeywordManager.getInstance().getSanitizedChannel();
        if (channel != null) {
            params.putString("Channel", channel);
        }
        final String campaign = KeywordManager.getInstance().getSanitizedCampaign();
        if (campaign != null) {
            params.putString("Campaign", campaign);
        }
        params.putLong("initSdkDuration", initSdkDuration);
        params.putBoolean("isInstallWebView", isInstallWebView);
        params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
        params.putLong("Install_Days", InstallDaysUtil.getNaturalInstallDays(context));
        dispatchEvent("Init_Sdk", params);
    }

    /**
     * Keeps at most the first 99 characters. A 150-character message becomes characters 0 to 98, a
     * message of 99 or fewer is returned unchanged, and null stays null. Each failure report in
     * this class passes its error through here before storing it.
     */
    public static String truncateError(String error) {
        return error != null && error.length() > 99
                ? error.substring(0, 99)
                : error;
    }

    /**
     * Posts to the IO handler so bundle building, including the network and package lookups in
     * buildAdBundle, happens off the calling thread. The event is always Listener_Interrupt; the
     * eventName argument is only stored as the event_name field.
     */
    public static void reportListenerInterrupt(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String eventName,
            final String listenerInterrupt,
            final long requestTag
    ) {

        AppExecutors
                .getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    params.putString("ListenerInterrupt", listenerInterrupt);
                    params.putString("event_name", eventName);
                    dispatchEvent("Listener_Interrupt", params);
                });
    }

    /**
     * Builds its bundle by hand instead of through buildAdBundle, so it carries no AdUnitId,
     * Placement, Version, network codes or AdUserValueConfig. The old and new id/value pairs are
     * stored as given, and cacheSize is sent under cache_ad_size.
     */
    public static void reportDeleteReplaceAd(
            final String adFormat, final String oldId, final String newId, final double oldValue,
            final double newValue, final long requestTag, String cacheModel, int cacheSize
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = new Bundle();
                    params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
                    params.putString("AdFormat", adFormat);
                    params.putString("cache_model", cacheModel);
                    params.putLong("Request_Tag", requestTag);
                    params.putString("old_id", oldId);
                    params.putDouble("old_value", oldValue);
                    params.putString("new_id", newId);
                    params.putDouble("new_value", newValue);
                    params.putInt("cache_ad_size", cacheSize);

                    dispatchEvent("Delete_Replace_Ad", params);
                });
    }


    /**
     * @return 0-未连接网络
     * 1-2G
     * 2-3G
     * 3-4G
     * 4-5G
     * 5-wifi
     * 6-无权限或未知
     * VPN网络时再加10
     */
    public static int getNetworkInfoCode(
            @NonNull final Context context
    ) {
        // Adds the VPN offset to the type code, so the result has two parts. 13 means VPN plus
        // LTE, 15 means VPN plus Wi-Fi, 10 means VPN with no active connection, and 3 means LTE
        // without VPN. Each part queries ConnectivityManager separately, so the two parts are read
        // at slightly different moments.
        return getVpnCode(context) + getNetworkTypeCode(context);
    }

    /**
     * Matches the label case-insensitively against a plain name and the MAX format labels, with
     * banner and leader grouped together. Each group asks AdConfig.isFormatEventBlocked with its
     * own value (1, 2, 4 or 8) and returns that answer unchanged. Null, empty or unmatched labels
     * return false, so events with those labels are never filtered by format.
     */
    public static boolean isValidAdFormat(String adFormatLabel) {
        if (TextUtils.isEmpty(adFormatLabel)) {
            return false;
        }
        if ("banner".equalsIgnoreCase(adFormatLabel)
                || MaxAdFormat.BANNER.getLabel().equalsIgnoreCase(adFormatLabel)
                || MaxAdFormat.LEADER.getLabel().equalsIgnoreCase(adFormatLabel)) {
            return AdConfig.isFormatEventBlocked(1);
        }
        if ("mrec".equalsIgnoreCase(adFormatLabel)
                || MaxAdFormat.MREC.getLabel().equalsIgnoreCase(adFormatLabel)) {
            return AdConfig.isFormatEventBlocked(2);
        }
        if ("interstitial".equalsIgnoreCase(adFormatLabel)
                || MaxAdFormat.INTERSTITIAL.getLabel().equalsIgnoreCase(adFormatLabel)) {
            return AdConfig.isFormatEventBlocked(4);
        }
        if ("rewarded".equalsIgnoreCase(adFormatLabel)
                || MaxAdFormat.REWARDED.getLabel().equalsIgnoreCase(adFormatLabel)) {
            return AdConfig.isFormatEventBlocked(8);
        }
        return false;
    }


    /**
     * The CPM floor is passed in buildAdBundle's placement slot, so it is stored under the
     * Placement key and omitted when null.
     */
    public static void reportApsRequest(
            final String adFormat,
            final String adUnitId,
            final String adUnitCpmFloor,
            final long requestTag
    ) {
        AppExecutors.getInstance().getIoHandler().post(() -> {
            final Bundle params = buildAdBundle(adFormat, adUnitId, adUnitCpmFloor, requestTag);
            dispatchEvent("Aps_Request", params);
        });
    }

    /**
     * Handles Placement the same way as reportApsRequest. Error is cut to 99 characters, Error and
     * ad_status are omitted when null, and FailedDuration is always set.
     */
    public static void reportApsFinish(
            final String adFormat,
            final String adUnitId,
            final String adUnitCpmFloor,
            final String adapterError,
            final long failedDuration,
            final String adStatus,
            final long requestTag
    ) {
        AppExecutors.getInstance().getIoHandler().post(() -> {
            final Bundle params = buildAdBundle(adFormat, adUnitId, adUnitCpmFloor, requestTag);
            if (adapterError != null) {
                params.putString("Error", truncateError(adapterError));
            }
            if (adStatus != null) {
                params.putString("ad_status", adStatus);
            }
            params.putLong("FailedDuration", failedDuration);
            dispatchEvent("Aps_Finish", params);
        });
    }

    /**
     * Delegates to reportAdShow with empty strings for adStatus and preAdErrorCode and with
     * isLoadFailRetry set to false. Because reportAdShow skips only null values, ad_status and
     * pre_ad_error_code are still sent, as empty strings.
     */
    public static void reportAdShowWithStatus(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String limitation,
            final long failedDuration,
            final boolean isReady,
            long requestTag,
            String errorCode

    ) {
        reportAdShow(
                adFormat,
                adUnitIdentifier,
                placement,
                limitation,
                "",
                "",
                false,
                failedDuration,
                isReady,
                requestTag,
                errorCode
        );
    }

    /**
     * Limitation, ad_status and pre_ad_error_code are filtered on null only, but ErrorCode is also
     * filtered on empty. Passing "" therefore omits ErrorCode while keeping the other three keys
     * with empty values.
     */
    public static void reportAdShow(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String limitation,
            final String adStatus,
            final String preAdErrorCode,
            boolean isLoadFailRetry,
            long failedDuration,
            boolean isReady,
            long requestTag,
            String errorCode
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (limitation != null) {
                        params.putString("Limitation", limitation);
                    }
                    if (adStatus != null) {
                        params.putString("ad_status", adStatus);
                    }
                    if (preAdErrorCode != null) {
                        params.putString("pre_ad_error_code", preAdErrorCode);
                    }
                    if (!TextUtils.isEmpty(errorCode)) {
                        params.putString("ErrorCode", errorCode);
                    }
                    params.putBoolean("is_load_fail_retry", isLoadFailRetry);
                    params.putBoolean("is_ready", isReady);
                    params.putLong("FailedDuration", failedDuration);
                    dispatchEvent("Ad_Show", params);
                });
    }

    /**
     * Fills the remaining reportAdRequest arguments with fixed values: RequestNumber -1, an empty
     * loadStatus and isReload false.
     */
    public static void reportAdRequestSimple(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            long requestTag
    ) {
        reportAdRequest(
                adFormat,
                adUnitIdentifier,
                placement,
                -1,
                requestTag,
                "",
                false
        );
    }

    /**
     * Adds channel, campaign, request number, load status, reload flag and install days to
     * buildAdBundle's fields before dispatching Ad_Request.
     */
    public static void reportAdRequest(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final int requestNumber,
            final long requestTag,
            String loadStatus,
            boolean isReload
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    final String channel = KeywordManager.getInstance().getSanitizedChannel();
                    if (channel != null) {
                        params.putString("Channel", channel);
                    }
                    params.putInt("RequestNumber", requestNumber);
                    final String campaign = KeywordManager.getInstance().getSanitizedCampaign();
                    if (campaign != null) {
                        params.putString("Campaign", campaign);
                    }
                    // Both values are stored as text. A null loadStatus becomes the string "null",
                    // and isReload becomes "true" or "false".
                    params.putString("loadStatus", String.valueOf(loadStatus));
                    params.putString("isReload", String.valueOf(isReload));
                    // Install days use SdkCore's context, which is read when the task runs on the
                    // IO thread, not when the method is called.
                    params.putLong("Install_Days", InstallDaysUtil.getNaturalInstallDays(SdkCore.getInstance().getContext()));

                    dispatchEvent("Ad_Request", params);

                });
    }


    /**
     * 获取vpn网络状态
     */
    public static int getVpnCode(@NonNull final Context context) {
        // Returns exactly 10 or 0. Adding it to a type code in the range 0 to 6 therefore never
        // overlaps: 0 to 6 means no VPN and 10 to 16 means VPN.
        return isVpnActive(context)
                ? NET_VPN
                : NET_NOT_AVAILABLE;
    }

    /**
     * Returns the versionName of this app's own package. It returns null when the lookup throws
     * NameNotFoundException, and buildAdBundle and reportSdkState then store that null as Version.
     */
    public static String getAppVersion(@NonNull final Context context) {
        String version = null;
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Prefers the capabilities of the active network and answers with its VPN transport flag. Only
     * when those capabilities are null does it fall back to scanning network interfaces.
     */
    public static boolean isVpnActive(@NonNull final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (cap != null) {
            return cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // The fallback collects the names of interfaces that are up and reports a VPN only if one
        // of them is named tun0. A VPN on an interface with any other name reads as inactive on
        // this path.
        final List<String> networkList = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                if (networkInterface.isUp()) {

                    networkList.add(networkInterface.getName());
                }
            }
        } catch (Exception ignored) {

        }

        // An exception during enumeration is swallowed and can leave the list empty or partial. In
        // that case the result is false unless tun0 was added before the failure.
        return networkList.contains("tun0");
    }

    /**
     * True only when an active network exists, is connected and has the Wi-Fi type; a null active
     * network gives false.
     */
    public static boolean isWifiConnected(@NonNull final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * return 0 未联网
     */
    public static int isNetworkConnected(@NonNull final Context context) {
        // Returns 1 when the active network is connected and 0 when there is none or it is not
        // connected. getNetworkTypeCode compares this result with NET_NOT_AVAILABLE, and the
        // bundles store it as NetworkState.
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        final boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return isConnected
                ? 1
                : 0;
    }

    /**
     * Empty activity or lifecycle names are omitted. The bundle is built on the calling thread and
     * posted by dispatchEvent.
     */
    public static void reportActivityRecord(final String activityName, final String lifecycleType) {
        final Bundle params = new Bundle();
        if (!TextUtils.isEmpty(activityName))
            params.putString("activityName", activityName);
        if (!TextUtils.isEmpty(lifecycleType))
            params.putString("lifecycleType", lifecycleType);
        params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
        dispatchEvent("Ad_Activity_Record_Test", params);
    }

    /**
     * order and function are always stored, even when null, and only error is dropped when empty.
     * Unlike most reports here, no Session_ID is added.
     */
    public static void reportAdUserValueError(
            final String order,
            final String function,
            final String error
    ) {

        final Bundle params = new Bundle();
        params.putString("order", order);
        params.putString("function", function);
        if (!TextUtils.isEmpty(error))
            params.putString("error", error);
        dispatchEvent("Ad_User_Value_Error", params);
    }

    /**
     * Handles revenue from AdValue callbacks. It bypasses dispatchEvent and trackEvent and sends
     * its bundle to AnalyticsSink.logAdValueRevenue.
     */
    public static void reportAdRevenue(
            final String adUnit,
            final String adFormat,
            final String adNetwork,
            final AdValue adValue,
            final String placement,
            final long requestTag,
            final long adTag
    ) {
        AppExecutors.getInstance().getIoHandler().post(() -> {
            // Converts micros to currency units for lifetime value: 2500 micros becomes 0.0025.
            // The value is added before the format check, so formats whose events are blocked
            // still count toward LTV.
            final double accumulate = adValue.getValueMicros() / 1000000D;
            LtvUtils.accumulateLtv(accumulate);

            // Stops here when the format check returns true. In that case neither AdUnitTracker
            // nor AnalyticsSink hears about this revenue.
            if (isValidAdFormat(adFormat)) {
                return;
            }
            // The bundle keeps the raw micros as a long under revenue, not the converted value
            // that was added to LTV.
            final long revenue = adValue.getValueMicros();
            final int precisionType = adValue.getPrecisionType();
            // core_level is the game level that SdkPreferenceStore holds when the task runs.
            int core_level = SdkPreferenceStore.getInstance().getGameLevel();

            AdUnitTracker.getInstance().onAdRevenue(adUnit);

            final Bundle params = new Bundle();
            params.putLong("revenue", revenue);
            if (!TextUtils.isEmpty(placement)) {
                params.putString("placement", placement);
            }
            // The precision type int is sent as text, so 2 becomes "2".
            params.putString("precisionType", String.valueOf(precisionType));
            if (!TextUtils.isEmpty(adNetwork)) {
                params.putString("NetworkName", adNetwork);
            }
            if (!TextUtils.isEmpty(adUnit)) {
                params.putString("adUnitIdentifier", adUnit);
            }
            // Lower-case adformat is the fallback key that hasValidAdFormat reads.
            if (!TextUtils.isEmpty(adFormat)) {
                params.putString("adformat", adFormat);
            }

            params.putInt("core_level", core_level);
            params.putLong("Request_Tag", requestTag);
            params.putLong("Ad_Tag", adTag);
            params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
            AnalyticsSink.getInstance().logAdValueRevenue(params);
        });
    }

    /**
     * Handles MAX revenue with the same shape as reportAdRevenue, but it reads every field from
     * the MaxAd and sends the bundle to AnalyticsSink.logMaxAdRevenue.
     */
    public static void reportMaxAdRevenue(
            final MaxAd ad,
            final String placement,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance().getIoHandler().post(() -> {
            // MaxAd revenue is already in currency units, so it is added to LTV unchanged, again
            // before the format check.
            final double revenue = ad.getRevenue();
            final double accumulate = revenue;
            LtvUtils.accumulateLtv(accumulate);
            if (isValidAdFormat(ad.getFormat().getLabel())) {
                return;
            }

            // The country comes from the AppLovin SDK configuration for SdkCore's context and is
            // omitted when empty.
            final AppLovinSdkConfiguration configuration = AppLovinSdk.getInstance(SdkCore.getInstance().getContext()).getConfiguration();
            final String countryCode = configuration.getCountryCode();

            final String adUnitId = ad.getAdUnitId();
            final String networkName = ad.getNetworkName();
            final String networkPlacement = ad.getNetworkPlacement();
            final String creativeIdentifier = ad.getCreativeId();
            final String maxPlacement = ad.getPlacement();
            final String adFormat = ad.getFormat().getLabel();

            int core_level = SdkPreferenceStore.getInstance().getGameLevel();

            final Bundle params = new Bundle();
            params.putString("adUnitIdentifier", adUnitId);
            if (!TextUtils.isEmpty(networkName)) {
                params.putString("networkName", networkName);
            }
            if (!TextUtils.isEmpty(networkPlacement)) {
                params.putString("networkPlacement", networkPlacement);
            }
            if (!TextUtils.isEmpty(creativeIdentifier)) {
                params.putString("creativeIdentifier", creativeIdentifier);
            }
            // Prefers MAX's own placement and uses the caller's placement only when MAX reports
            // none. For example, an empty MAX placement with caller placement "home" yields
            // "home". The chosen value is stored even when null.
            final String adPlacement = !TextUtils.isEmpty(maxPlacement) ? maxPlacement : placement;
            params.putString("placement", adPlacement);
            // The value is stored as a double here, whereas reportAdRevenue stores long micros
            // under the same revenue key.
            params.putDouble("revenue", revenue);
            if (!TextUtils.isEmpty(adFormat)) {
                params.putString("adformat", adFormat);
            }
            if (!TextUtils.isEmpty(countryCode)) {
                params.putString("country", countryCode);
            }
            params.putInt("core_level", core_level);
            params.putLong("Request_Tag", requestTag);
            params.putLong("Ad_Tag", adTag);
            params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());

            // AdUnitTracker is notified after the bundle is built here, whereas reportAdRevenue
            // notifies it before building the bundle.
            AdUnitTracker.getInstance().onAdRevenue(adUnitId);
            AnalyticsSink.getInstance().logMaxAdRevenue(params);
        });

    }

    /**
     * Sends the same fields as reportAdRequest's channel, campaign and request number, but without
     * load status, reload flag or install days.
     */
    public static void reportAdapterRequest(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final int requestNumber,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    final String channel = KeywordManager.getInstance().getSanitizedChannel();
                    if (channel != null) {
                        params.putString("Channel", channel);
                    }
                    params.putInt("RequestNumber", requestNumber);
                    final String campaign = KeywordManager.getInstance().getSanitizedCampaign();
                    if (campaign != null) {
                        params.putString("Campaign", campaign);
                    }
                    dispatchEvent("Ad_Adapter_Request", params);
                });
    }


    /**
     * Optional strings are dropped when null, and NetworkResponses and LatencyMillis are dropped
     * when negative, so callers can pass -1 for an unknown value. LoadedDuration and Revenue are
     * always sent.
     */
    public static void reportAdLoaded(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long loadedDuration,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    params.putLong("LoadedDuration", loadedDuration);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_Loaded", params);
                });
    }

    /**
     * Sends the same fields and filtering as reportAdLoaded, emitted as Ad_Adapter_Loaded.
     */
    public static void reportAdapterLoaded(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long loadedDuration,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    params.putLong("LoadedDuration", loadedDuration);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_Adapter_Loaded", params);
                });
    }

    /**
     * 加载事件埋点扩展
     */
    public static void reportAdapterLoadedWithFloor(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long loadedDuration,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag,
            final String floor) {
        // Sends the same fields as reportAdapterLoaded plus floorPrice when floor is non-null.
        // Both methods emit Ad_Adapter_Loaded, so only the presence of floorPrice separates their
        // events.
        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    params.putLong("LoadedDuration", loadedDuration);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    if (floor != null) {
                        params.putString("floorPrice", floor);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_Adapter_Loaded", params);
                });

    }

    /**
     * Error is cut to 99 characters and omitted when null; FailedDuration is always set.
     */
    public static void reportAdFailed(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String adapterError,
            final long failedDuration,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (adapterError != null) {
                        params.putString("Error", truncateError(adapterError));
                    }
                    params.putLong("FailedDuration", failedDuration);

                    dispatchEvent("Ad_Failed", params);
                });
    }

    /**
     * Sends the same fields as reportAdFailed, emitted as Ad_Adapter_Failed.
     */
    public static void reportAdapterFailed(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String adapterError,
            final long failedDuration,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (adapterError != null) {
                        params.putString("Error", truncateError(adapterError));
                    }
                    params.putLong("FailedDuration", failedDuration);

                    dispatchEvent("Ad_Adapter_Failed", params);
                });
    }

    /**
     * Sends the same optional fields as reportAdLoaded without LoadedDuration. It carries no
     * Ad_Tag, unlike reportAdapterImpression.
     */
    public static void reportAdImpression(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_Impression", params);
                });
    }

    /**
     * Sends the impression fields plus Ad_Tag, which is stored unconditionally, as in each adapter
     * report here that takes an adTag.
     */
    public static void reportAdapterImpression(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);
                    params.putLong("Ad_Tag", adTag);

                    dispatchEvent("Ad_Adapter_Impression", params);
                });
    }


    /**
     * Has no LatencyMillis. A negative networkResponses omits that key, and Error is cut to 99
     * characters and omitted when null.
     */
    public static void reportAdShowFailed(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final String adapterError,
            final long failedDuration,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    if (adapterError != null) {
                        params.putString("Error", truncateError(adapterError));
                    }
                    params.putLong("FailedDuration", failedDuration);

                    dispatchEvent("Ad_Show_Failed", params);
                });
    }

    /**
     * Adds only the network name, creative id and adapter id to buildAdBundle's fields, each
     * omitted when null.
     */
    public static void reportAdShowing(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String networkName,
            final String creativeIdentifier,
            final long requestTag,
            final String adAdapterId
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    if (adAdapterId != null) {
                        params.putString("AdAdapterId", adAdapterId);
                    }

                    dispatchEvent("Ad_Showing", params);
                });
    }

    /**
     * Sends the same fields as reportAdShowFailed plus an unconditional Ad_Tag, emitted as
     * Ad_Adapter_Show_Failed.
     */
    public static void reportAdapterShowFailed(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final String adapterError,
            final long failedDuration,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    if (adapterError != null) {
                        params.putString("Error", truncateError(adapterError));
                    }
                    params.putLong("FailedDuration", failedDuration);
                    params.putLong("Ad_Tag", adTag);

                    dispatchEvent("Ad_Adapter_Show_Failed", params);
                });
    }

    /**
     * Sends size, network, waterfall, response count and creative id with the usual null or
     * negative filtering; Revenue is always sent.
     */
    public static void reportAdClick(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_Click", params);
                });
    }

    /**
     * Sends the same fields as reportAdClick plus Ad_Tag, emitted as Ad_Adapter_Click.
     */
    public static void reportAdapterClick(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);
                    params.putLong("Ad_Tag", adTag);

                    dispatchEvent("Ad_Adapter_Click", params);
                });
    }

    /**
     * Sends the impression fields plus a showing duration.
     */
    public static void reportAdClose(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long showingDuration,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);
                    // The long duration is widened to a double, so 1500 arrives as 1500.0.
                    params.putDouble("ShowingDuration", showingDuration);

                    dispatchEvent("Ad_Close", params);
                });
    }

    /**
     * Sends the same fields as reportAdClose plus Ad_Tag; ShowingDuration is again stored as a
     * double.
     */
    public static void reportAdapterClose(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final long latencyMillis,
            final String creativeIdentifier,
            final double revenue,
            final long showingDuration,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (latencyMillis >= 0) {
                        params.putLong("LatencyMillis", latencyMillis);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);
                    params.putDouble("ShowingDuration", showingDuration);
                    params.putLong("Ad_Tag", adTag);

                    dispatchEvent("Ad_Adapter_Close", params);
                });
    }

    /**
     * Uses the same field set as reportAdClick, emitted as Ad_GottenCredit.
     */
    public static void reportAdGottenCredit(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);

                    dispatchEvent("Ad_GottenCredit", params);
                });
    }

    /**
     * Sends the same fields as reportAdGottenCredit plus Ad_Tag, emitted as
     * Ad_Adapter_GottenCredit.
     */
    public static void reportAdapterGottenCredit(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final String size,
            final String networkName,
            final String waterfallName,
            final int networkResponses,
            final String creativeIdentifier,
            final double revenue,
            final long requestTag,
            final long adTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    if (size != null) {
                        params.putString("Size", size);
                    }
                    if (networkName != null) {
                        params.putString("NetworkName", networkName);
                    }
                    if (waterfallName != null) {
                        params.putString("WaterfallName", waterfallName);
                    }
                    if (networkResponses >= 0) {
                        params.putInt("NetworkResponses", networkResponses);
                    }
                    if (creativeIdentifier != null) {
                        params.putString("CreativeId", creativeIdentifier);
                    }
                    params.putDouble("Revenue", revenue);
                    params.putLong("Ad_Tag", adTag);

                    dispatchEvent("Ad_Adapter_GottenCredit", params);
                });
    }


    /**
     * Stores adapter under NetworkType, the key buildAdBundle uses for the numeric network code,
     * but here it holds a string. adId is stored as networkId. Each empty value is omitted, and
     * the bundle is built on the calling thread.
     */
    public static void reportAdapterCloseTest(
            final String adFormat,
            final String adapter,
            final String step,
            final String adId,
            final String activityName
    ) {

        final Bundle params = new Bundle();
        if (!TextUtils.isEmpty(adFormat))
            params.putString("AdFormat", adFormat);
        if (!TextUtils.isEmpty(adapter))
            params.putString("NetworkType", adapter);
        if (!TextUtils.isEmpty(step))
            params.putString("step", step);
        if (!TextUtils.isEmpty(adId))
            params.putString("networkId", adId);
        if (!TextUtils.isEmpty(activityName))
            params.putString("activityName", activityName);
        params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
        dispatchEvent("Ad_Adapter_Close_Test", params);
    }

    public static void reportDeleteExpireAd(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long requestTag,
            final int cacheSize,
            final int deleteSize
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    // Both int sizes are widened and stored as longs.
                    params.putLong("Cache_Size", cacheSize);
                    params.putLong("Delete_Size", deleteSize);

                    dispatchEvent("Delete_Expire_Ad", params);
                });
    }

    /**
     * 事件发送
     */
    public static void dispatchEvent(
            String eventName,
            Bundle params
    ) {

        // Posts to the IO handler even when the caller already runs there, so filtering and
        // sending happen after any work already queued. params is read later, so callers should
        // not change it after the call. eventName must be non-null because equals is called on it
        // inside the task.
        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {

                    // Ad_Impression_Revenue goes to AnalyticsTracker.onImpressionRevenue whenever
                    // SdkCore is enabled, independent of the level filter below.
                    if (SdkCore.getInstance().isEnabled() && eventName.equals("Ad_Impression_Revenue"))
                        AnalyticsTracker.getInstance().onImpressionRevenue(params);
                    // LTV events skip the level filter entirely and are always passed to
                    // trackEvent.
                    if (AdEventNames.isLtvEvent(eventName)) {
                        trackEvent(eventName, params);
                        return;
                    }

                    // Levels open groups cumulatively: level 1 allows group 1, level 2 allows
                    // groups 1 and 2, and level 3 allows groups 1 to 3. For example, at level 2 an
                    // event listed only in group 3 falls through every check and is dropped. Level
                    // 0 or any negative level drops every non-LTV event, and levels above 3 behave
                    // like 3.
                    final int ltvEventLevel = AdConfig.getLtvEventLevel();
                    if (ltvEventLevel == 0) {
                        return;
                    }

                    if (ltvEventLevel >= 1) {
                        // The eventGroups value is cast to List<String> without a check. A missing
                        // group yields null and that group's check is skipped.
                        final List<String> levelOnePercentNameList = (List<String>) AdEventNames.eventGroups.get(1);
                        if (levelOnePercentNameList != null && levelOnePercentNameList.contains(eventName)) {
                            trackEvent(eventName, params);
                            return;
                        }
                    }

                    if (ltvEventLevel >= 2) {
                        final List<String> levelTenPercentNameList = (List<String>) AdEventNames.eventGroups.get(2);
                        if (levelTenPercentNameList != null && levelTenPercentNameList.contains(eventName)) {
                            trackEvent(eventName, params);
                            return;
                        }
                    }

                    if (ltvEventLevel >= 3) {
                        final List<String> levelTwentyPercentNameList = (List<String>) AdEventNames.eventGroups.get(3);
                        if (levelTwentyPercentNameList != null && levelTwentyPercentNameList.contains(eventName)) {
                            trackEvent(eventName, params);
                            return;
                        }
                    }
                });
    }

    /**
     * 事件埋点
     */
    public static void trackEvent(final String eventName, final Bundle params) {
        // Called from dispatchEvent and directly from reportSdkState. The format check is its only
        // gate.
        if (hasValidAdFormat(params)) {
            //该广告格式的事件被屏蔽时，不再继续触发event_name
            return;
        }
        // AnalyticsTracker records the event before logEvent counts and sends it, and both receive
        // the same Bundle instance.
        AnalyticsTracker.getInstance().recordEvent(eventName, params);
        //事件上报
        logEvent(eventName, params);
    }

    //event_name打点上报
    public static void logEvent(final String eventName, final Bundle params) {
        // Bumps the counter before AnalyticsHub sends the event. Only names in ltvTopPercentNames
        // are counted.
        incrementEventFrequency(eventName);
        AnalyticsHub.logEvent(eventName, params);
    }

    /**
     * 只统计指定事件的触发次数
     */
    public static void incrementEventFrequency(String eventName) {
        // Without a context the count is skipped silently, but logEvent still sends the event
        // afterwards.
        if (AdEventNames.ltvTopPercentNames.contains(eventName)) {
            final Context context = SdkCore.getInstance().getContext();
            if (context == null) {
                return;
            }
            final SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_KEY_EVENTS_FREQUENCY, Context.MODE_PRIVATE);
            // An event named Foo is counted under the key frequency_ofFoo.
            final String eventFrequencyKey = PREF_KEY_FREQUENCY_OF + eventName;
            int frequency = sharedPreferences.getInt(eventFrequencyKey, 0);
            //发生溢出时重置为零
            if (frequency == Integer.MAX_VALUE) {
                // The next write then stores 1, not 0, so the count restarts from 1 after reaching
                // Integer.MAX_VALUE.
                frequency = 0;
            }
            // apply writes to disk in the background but updates the in-memory value at once, so a
            // later getEventFrequency call sees the new count.
            sharedPreferences.edit().putInt(eventFrequencyKey, ++frequency).apply();
        }
    }

    public static int getEventFrequency(int eventSuffix) {

        // Maps the suffix to an event name through AdEventNames. It returns -1 when that name is
        // empty, not in the counted set, or when no context exists. Otherwise it returns the
        // stored count, which is 0 if the event was never counted.
        final String eventName = AdEventNames.getLtvEventName(eventSuffix);
        if (TextUtils.isEmpty(eventName) || !AdEventNames.ltvTopPercentNames.contains(eventName)) {
            AdLog.d2("Frequency of event " + eventName + " is not counted.");
            return -1;
        }
        final Context context = SdkCore.getInstance().getContext();
        if (context == null) {
            AdLog.d2("Failed to get context.");
            return -1;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_KEY_EVENTS_FREQUENCY, Context.MODE_PRIVATE);
        final String frequencyKey = PREF_KEY_FREQUENCY_OF + eventName;
        return sharedPreferences.getInt(frequencyKey, 0);
    }

    public static void reportSdkState(
            final String eventName,
            final Bundle data
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    // A supplied bundle is filled in place, so the caller's Bundle gains these
                    // keys.
                    Bundle params = data != null
                            ? data
                            : new Bundle();
                    // Without a context only Session_ID is added. With a context, Mediation comes
                    // from SdkCore and IsSdkReady reflects whether SdkCore is initialized when the
                    // task runs.
                    final Context context = SdkCore.getInstance().getContext();
                    if (context != null) {
                        final String version = getAppVersion(context);
                        final int netWorkType = getNetworkInfoCode(context);
                        int netWorkState = isNetworkConnected(context);
                        params.putString("Version", version);
                        params.putInt("NetworkType", netWorkType);
                        params.putInt("NetworkState", netWorkState);
                        params.putBoolean("IsSdkReady", SdkCore.getInstance().isInitialized());
                        params.putInt("Mediation", SdkCore.getInstance().getNetworkType(context));
                    }
                    params.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
                    // Goes straight to trackEvent and skips dispatchEvent's LTV level filter, so
                    // only format blocking can stop this event.
                    trackEvent(eventName, params);
                });

    }

    /**
     * Builds the base bundle for per-ad events. The report methods call it on the IO thread, and
     * each call queries the package manager, ConnectivityManager and possibly telephony.
     */
    public static Bundle buildAdBundle(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long requestTag
    ) {

        final Bundle bundle = new Bundle();

        // AdFormat, AdUnitId and AdUserValueConfig are stored even when null; Placement is the
        // only optional key in this group.
        bundle.putString("AdFormat", adFormat);
        bundle.putString("AdUnitId", adUnitIdentifier);
        bundle.putString("AdUserValueConfig", UserValuePreferences.getInstance().getOrderVersion());
        bundle.putLong("Request_Tag", requestTag);
        bundle.putLong("Session_ID", SdkCore.getInstance().getInitTimestamp());
        if (placement != null) {
            bundle.putString("Placement", placement);
        }
        final Context context = SdkCore.getInstance().getContext();
        // Without a context, Version, NetworkType and NetworkState are absent. NetworkType
        // combines the VPN and type codes as getNetworkInfoCode does, and NetworkState is 0 or 1.
        if (context != null) {
            final String version = getAppVersion(context);
            final int netWorkType = getNetworkInfoCode(context);
            int netWorkState = isNetworkConnected(context);
            bundle.putString("Version", version);
            bundle.putInt("NetworkType", netWorkType);
            bundle.putInt("NetworkState", netWorkState);
        }

        return bundle;
    }

    public static void reportMemoryLimited(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final long requestTag
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    final long appAvailableMemory = DeviceInfo.getAppAvailableMemory();
                    final long deviceAvailableMemory = DeviceInfo.getDeviceAvailableMemory();
                    // FreeMemory is the smaller of the app and device available memory, and the
                    // limit type names the smaller side, with ties counted as app. Example: app
                    // 300 and device 200 give 200 and device_memory_limit.
                    final long freeMemory = Math.min(appAvailableMemory, deviceAvailableMemory);
                    final String memoryLimitType = deviceAvailableMemory < appAvailableMemory
                            ? "device_memory_limit"
                            : "app_memory_limit";
                    params.putLong("FreeMemory", freeMemory);
                    params.putString("MemoryLimitType", memoryLimitType);

                    dispatchEvent("Ad_Memory_Limited", params);
                    // Logs right after queuing the event, so the log line can appear before
                    // dispatchEvent's task has run.
                    AdLog.d2("Memory limit reached!"
                            + "\nadFormat:" + adFormat
                            + "\nadUnitId:" + adUnitIdentifier
                            + "\nplacement:" + placement
                            + "\n" + "freeMemory" + freeMemory);
                });
    }

    /**
     * Sends the same fields as reportAdapterRequest plus floorPrice when non-null and
     * jumpHeightPer as text, so 0.25f becomes "0.25". It shares the Ad_Adapter_Request event name
     * with reportAdapterRequest.
     */
    public static void reportAdapterRequestWithFloor(
            final String adFormat,
            final String adUnitIdentifier,
            final String placement,
            final int requestNumber,
            final long requestTag,
            final String floor,
            final float jumpHeightPer
    ) {

        AppExecutors.getInstance()
                .getIoHandler()
                .post(() -> {
                    final Bundle params = buildAdBundle(adFormat, adUnitIdentifier, placement, requestTag);
                    final String channel = KeywordManager.getInstance().getSanitizedChannel();
                    if (channel != null) {
                        params.putString("Channel", channel);
                    }
                    params.putInt("RequestNumber", requestNumber);
                    final String campaign = KeywordManager.getInstance().getSanitizedCampaign();
                    if (campaign != null) {
                        params.putString("Campaign", campaign);
                    }
                    if (floor != null) {
                        params.putString("floorPrice", floor);
                    }
                    params.putString("jumpHeightPer", String.valueOf(jumpHeightPer));
                    dispatchEvent("Ad_Adapter_Request", params);
                });
    }
}
