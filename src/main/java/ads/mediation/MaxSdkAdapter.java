/*
 * Wraps the AppLovin MAX SDK behind AdSdkAdapter as a lazily created singleton. initialize2 stores
 * the application context, queues the caller's listener, builds segments from the app version,
 * keyword pairs and user-value segments, and starts the SDK. The completion callback applies
 * manifest cache-disabled ids, marks the adapter initialized, maps consent geography into
 * consentState, notifies and clears the queued listeners, and reports the init duration. The
 * context field is read by the key lookup and the cache-id methods, so those depend on initialize2
 * having run. disableAdCache later merges more ids into the same SDK extra parameter.
 */
package ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import app.ads.events.AdEventReporter;
import app.config.ApsAdManager;
import app.config.DeviceInfo;
import app.config.KeywordManager;
import app.sdk.InitializationListener;
import ads.config.AdConfig;
import app.consent.ConsentState;
import app.consent.ConsentStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaxSdkAdapter implements AdSdkAdapter {

    /**
     * Becomes true only in the SDK completion callback and is reset to false when a new
     * initialization starts. It is volatile so other threads see the change.
     */
    public volatile boolean initialized;

    /**
     * Application context stored by initialize2. It is null until then, and getMaxAppKey,
     * applyDisabledCacheIds and disableAdCache read it.
     */
    public Context context;

    public static volatile MaxSdkAdapter instance;

    /**
     * Runs from the SDK's initialization callback. Cache-disabled ids are applied before
     * initialized becomes true. GDPR geography maps to APPLIES, OTHER maps to DOES_NOT_APPLY, and
     * anything else maps to UNKNOWN.
     */
    private void onSdkInitialized(String sdkName, Context context, AppLovinSdkConfiguration sdkConfiguration) {
        applyDisabledCacheIds();
        initialized = true;
        AdLog.iTagged("OxAdSdk", getSdkVersion() + " (" + sdkName + ") initialization completed.");

        AppLovinSdkConfiguration.ConsentFlowUserGeography consentFlowUserGeography = sdkConfiguration.getConsentFlowUserGeography();
        AdLog.iTagged("OxAdSdk", "state: (" + sdkName + ")" + consentFlowUserGeography);
        if (consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
            consentState.setStatus(ConsentStatus.APPLIES);
        } else if (consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
            consentState.setStatus(ConsentStatus.DOES_NOT_APPLY);
        } else {
            consentState.setStatus(ConsentStatus.UNKNOWN);
        }

        // Each listener queued since the last completion is called once. Clearing the list
        // afterwards keeps a later completion from notifying them again.
        for (InitializationListener initCallback : initCallbacks) {
            if (initCallback != null) {
                initCallback.onInitializationComplete();
            }
        }
        initCallbacks.clear();

        ConsentManager.INSTANCE.initMaxSdk(context);

        // The duration is measured from startTimeMillis, which initialize2 set when this run
        // began.
        AdEventReporter.reportSdkInit(context, System.currentTimeMillis() - startTimeMillis,
                DeviceInfo.isWebViewInstalled(context));
    }

    public boolean paused = false;
    /**
     * Wall-clock start of the latest initialization, used only for the reported init duration.
     */
    public long startTimeMillis = 0;

    // Reaches AppLovin's internal core SDK object via reflection and switches its flag off
    public static void disableCoreSdkFlag(Context context) {
        // If the private coreSdk field cannot be found or read, the failure is rethrown unchecked.
        // If the field holds another type, nothing changes.
        try {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            Field coreSdkField = sdk.getClass().getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);
            Object coreSdkObj = coreSdkField.get(sdk);
            if (coreSdkObj instanceof com.applovin.impl.sdk.j) {
                com.applovin.impl.sdk.j coreSdk = (com.applovin.impl.sdk.j) coreSdkObj;
                coreSdk.D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String TAG = "OxAdSdk";
    public final ConsentState consentState = new ConsentState();
    /**
     * Listeners waiting for the current initialization. initialize2 fills it and onSdkInitialized
     * empties it.
     */
    public final ArrayList<InitializationListener> initCallbacks = new ArrayList<>();

    /**
     * Double-checked locking on the volatile field creates a single adapter even when the first
     * calls run concurrently.
     */
    public static MaxSdkAdapter getInstance() {
        if (instance == null) {
            synchronized (MaxSdkAdapter.class) {
                if (instance == null) {
                    instance = new MaxSdkAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public void setMuted2(Context context, boolean muted) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(muted);
    }

    @Override
    public void setUserIdentifier2(Context context, String userId) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(userId);
    }


    @Override
    public void initialize2(Context context, InitializationListener callback) {
        // The application context is kept instead of the argument, so this long-lived singleton
        // does not hold an Activity.
        this.context = context.getApplicationContext();
        // An already initialized adapter answers a non-null callback at once and returns without
        // reinitializing, also when no callback is given.
        if (isInitialized()) {
            if (callback != null) callback.onInitializationComplete();
            return;
        }
        startTimeMillis = System.currentTimeMillis();
        AdLog.iTagged(TAG, getSdkVersion() + " " + "(MAX)" + " is initializing...");
        initialized = false;
        if (callback != null) {
            initCallbacks.add(callback);
        }
        // An empty manifest key stops initialization with an exception. By this point the callback
        // is already queued.
        String SDK_KEY = getMaxAppKey();

        if (TextUtils.isEmpty(getMaxAppKey())) {
            throw new IllegalStateException("Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }
        // The segment collection is built once here, so keywords or user-value segments changed
        // later do not reach this initialization.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(SDK_KEY, context)
                .setMediationProvider("max")
                .setSegmentCollection(buildSegments(context).build())
                .build();
        // Completion arrives asynchronously. Until then isInitialized stays false, so another
        // initialize2 call queues its listener and calls initialize again.
        AppLovinSdk.getInstance(context).initialize(initConfig, sdkConfiguration -> {
            onSdkInitialized("MAX", context, sdkConfiguration);
        });

        // The APS SDK is started only when the caller passed an Activity; an application context
        // skips it.
        if (context instanceof Activity) {
            registerActivity((Activity) context);
        }
    }

    @Override
    public void handleMemoryLevel(Context context, int level) {
        // Levels at or above the configured threshold mark the user as a deep user; lower levels
        // change nothing.
        if (level >= AdConfig.getMemoryThreshold()) {
            KeywordManager.getInstance().setDeepUser(true);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void showMediationDebugger2(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public String getSdkVersion() {
        return SdkInfo.getSdkVersion(this);
    }

    /**
     * Returns the builder even on failure: any exception is logged, and the segments added so far
     * are kept.
     */
    public final MaxSegmentCollection.Builder buildSegments(Context context) {
        List<String> keywords = KeywordManager.getInstance().getKeywords();
        MaxSegmentCollection.Builder builder = MaxSegmentCollection.builder();
        try {
            int version = DeviceInfo.getVersionNumber(context);
            // Falls back to the version code when no version number exists. Codes above 32000 are
            // treated as unknown, so a version code of 45000 gives -1.
            if (version == -1) {
                version = DeviceInfo.getVersionCode(context);
                if (version != -1 && version > 32000) {
                    version = -1;
                }
            }
            // Segment key 100 carries the version, with an unknown version sent as 1. For example,
            // version 120 gives 100 -> [120], and -1 gives 100 -> [1].
            if (version == -1) {
                builder.addSegment(new MaxSegment(100, Collections.singletonList(1)));
            } else {
                builder.addSegment(new MaxSegment(100, Collections.singletonList(version)));
            }
            if (keywords != null && !keywords.isEmpty()) {
                // Each keyword of the form "k:v" adds segment k -> [v], so "5:3" adds 5 -> [3].
                // The first keyword with a non-numeric part ends the loop, and the keywords after
                // it are skipped.
                for (String keyword : keywords) {
                    String[] split = keyword.split(":");
                    if (!DeviceInfo.isNumeric(split[0]) || !DeviceInfo.isNumeric(split[1])) {
                        break;
                    }
                    if (split.length == 2) {
                        builder.addSegment(new MaxSegment(Integer.parseInt(split[0]),
                                Collections.singletonList(Integer.parseInt(split[1]))));
                    }
                }
            }
            // Always added last, carrying the user-value segments under their own key.
            builder.addSegment(new MaxSegment(UserValueKeys.SEGMENT_KEY, UserValueSegmentManager.getInstance().getSegmentsForInitSdk()));

        } catch (Throwable throwable) {
            AdLog.d2(throwable.getMessage());
        }

        return builder;
    }

    /**
     * Joins with a comma and treats a null or empty base as no list. ("", "7") gives "7", and
     * ("3,5", "7") gives "3,5,7".
     */
    public final String appendCommaSeparated(String base, String add) {
        if (TextUtils.isEmpty(base)) {
            return add;
        } else {
            return base + "," + add;
        }
    }

    /**
     * Copies the comma list from the manifest meta-data "ox.cache.disabled.ids" into the SDK extra
     * parameter. When the meta-data is empty, nothing is written.
     */
    public final void applyDisabledCacheIds() {
        String metaDataString = DeviceInfo.getMetaDataString(context, "ox.cache.disabled.ids");
        if (!TextUtils.isEmpty(metaDataString)) {
            AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
            if (settings != null) {
                settings.setExtraParameter("disable_b2b_ad_unit_ids", metaDataString);
            }
        }
    }

    public final void registerActivity(Activity activity) {
        ApsAdManager.getInstance().initApsSdk(activity);
    }

    /**
     * Adds one id to the SDK's disabled list without duplicates. With current "a,b", id "c" yields
     * "a,b,c" and id "b" leaves it unchanged. Empty ids and a missing SDK or settings are logged
     * and ignored, and errors while updating are logged, not thrown.
     */
    public void disableAdCache(String id) {
        if (TextUtils.isEmpty(id)) {
            AdLog.wTagged(TAG, "disableAdCache: id is null or empty");
            return;
        }

        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        if (sdk == null) {
            AdLog.eTagged(TAG, "disableAdCache: AppLovinSdk instance is null");
            return;
        }

        AppLovinSdkSettings settings = sdk.getSettings();
        if (settings == null) {
            AdLog.eTagged(TAG, "disableAdCache: AppLovinSdkSettings is null");
            return;
        }

        try {
            String extraParameterKey = "disable_b2b_ad_unit_ids";

            // 获取当前已禁用的id
            String currentIds = (String) settings.getExtraParameters().get(extraParameterKey);

            // 检查id是否已存在
            if (containsId(currentIds, id)) {
                AdLog.dTagged(TAG, "disableAdCache: id " + id + " is already disabled");
                return;
            }

            // 添加新id到禁用列表
            String necessaryIds = appendCommaSeparated(currentIds, id);
            // 更新设置
            settings.setExtraParameter(extraParameterKey, necessaryIds);
            AdLog.dTagged(TAG, "disableAdCache: successfully disabled cache for id: " + id);

        } catch (Exception e) {
            AdLog.eTagged(TAG, "disableAdCache: error disabling cache for id: " + id + ", Error: " + e);
        }
    }

    /**
     * Reads the key from manifest meta-data through the stored application context, so initialize2
     * must have set it.
     */
    public final String getMaxAppKey() {
        return DeviceInfo.getMetaDataString(context, "max.sdk.key");
    }

    /**
     * Matches whole entries after trimming, so "a, b" contains "b" but "ab" does not contain "a".
     * An empty list or empty target gives false.
     */
    public final boolean containsId(String idList, String targetId) {
        if (TextUtils.isEmpty(idList) || TextUtils.isEmpty(targetId))
            return false;

        String[] ids = idList.split(",");
        for (String id : ids) {
            if (targetId.equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    public ConsentState getConsentState() {
        return consentState;
    }

    /**
     * True only when the status is APPLIES, which onSdkInitialized sets for GDPR geography.
     */
    public boolean isGdprApplicable() {
        return getConsentState().getStatus() == ConsentStatus.APPLIES;
    }

}
