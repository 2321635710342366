/*
 * Base for ad loaders built from a comma-separated string of ad unit ids: it keeps caller-supplied
 * ad lists ordered by descending revenue and decides when to load again. The constructor parses
 * the ids, reads the reload interval and cache size from AdConfig, subscribes to network changes
 * (for three loader kinds) and to SdkCore, and starts the application-wide ad flow. Subclasses
 * supply loadAd and hasNetwork. requestAd, the network listener, ad close and show failure all
 * lead to loadAd. addAdToCache and findInsertPosition keep a list sorted, replace an entry that
 * has the same unit id, and trim it to cacheSize. destroy undoes both listener registrations.
 */
package ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.config.KeywordManager;
import app.interstitial.InterstitialAdHelper;
import ads.config.AdConfig;
import app.rewardedads.RewardedAdBase;
import app.sdk.SdkCore;
import ads.nativead.BaseNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseAdLoader {
    protected final Map<String, AdControllerBase> adsById = new LinkedHashMap<>();
    protected final HashMap<String, String> extras = new HashMap<>(2);
    protected List<String> adUnitIds = new ArrayList<>();
    public String unitId;
    protected String adType, placementName, requestId;
    /**
     * lastErrorCode starts at -1. reloadInterval keeps its default of 6 unless the config gives a
     * positive value. A cacheSize of 0 means addAdToCache never trims.
     */
    protected int lastErrorCode = -1, retryCount, reloadInterval = 6, cacheSize = 0;
    protected boolean loading = false, loaded;
    protected long lastShowTime, lastFailTime = 0, cacheDuration, lastLoadTime;
    protected String adSource = "", adUnitKeys, currentKey, pendingPlacement, statusText = "Ad is idle";
    /**
     * activeAdKey and cachedAds are read together by isActiveAdCached, whose result can suspend
     * cache trimming.
     */
    protected volatile String activeAdKey, cacheSource;
    protected volatile List<String> cachedAds = new ArrayList<>();
    /** The ids string the loader was built with: the key of its explore config and registry. */
    private final String placementKey;

    /**
     * The four setup calls at the end are all final methods, so construction never reaches a
     * subclass override of them.
     */
    public BaseAdLoader(Activity activity, String adUnitIds) {
        this.activity = activity;
        // Stored before the spaces are stripped below, so getPlacement returns the string exactly
        // as passed.
        this.placementKey = adUnitIds;
        // A null or empty string leaves adUnitIds empty and adUnitKeys null. Otherwise "a, b"
        // becomes the ids a and b.
        if (!TextUtils.isEmpty(adUnitIds)) {
            adUnitIds = adUnitIds.replaceAll(" ", "");
            String[] split = adUnitIds.split(",");
            this.adUnitIds.addAll(Arrays.asList(split));
            adUnitKeys = DeviceInfo.firstFiveItems(this.adUnitIds).toString();
        }
        loadRemoteConfig();
        registerNetworkListener();
        registerAdListener();
        initLifecycle();
    }

    private void reloadAd(String placement) {
        loadAd(placement, false);
    }

    public void onPause() {
    }

    /**
     * Sorts by descending revenue into a copy and writes it back with clear and addAll, so the
     * caller keeps the same list object.
     */
    public <T extends AdControllerBase> void sortByRevenue(CopyOnWriteArrayList<T> adSourceArrayList) {
        CopyOnWriteArrayList<T> sortedList = new CopyOnWriteArrayList<>(adSourceArrayList);
        Collections.sort(sortedList, (o1, o2) -> Double.compare(o2.getRevenue(), o1.getRevenue()));
        adSourceArrayList.clear();
        adSourceArrayList.addAll(sortedList);
    }

    public void reportAdEvent(String adapterName) {
        AdEventReporter.reportAdapterRequest(adapterName, unitId, placementName, lastErrorCode, cacheDuration);
    }

    public void refreshConfig() {
        loadRemoteConfig();
    }

    // Binary search for the position that keeps the list sorted by descending revenue
    public final <T extends AdControllerBase> int findInsertPosition(T ad, CopyOnWriteArrayList<T> list) {
        // Equal revenue moves the search right, so a new ad lands after existing ads with the same
        // revenue. For revenues [5,3,1] and an ad of 3: mid 1 sets start to 2, mid 2 sets end to
        // 2, and 2 is returned. Any throwable is logged, and the position reached so far is
        // returned.
        int start = 0;
        try {
            int end = list.size();
            while (start < end) {
                int mid = (start + end) / 2;
                if (ad.getRevenue() > list.get(mid).getRevenue()) {
                    end = mid;
                } else {
                    start = mid + 1;
                }
            }
        } catch (Throwable e) {
            AdLog.dTagged("OxAdHelper", e.getMessage());
        }
        return start;
    }

    /**
     * Runs from the constructor and from refreshConfig. A non-positive reload time keeps the
     * current reloadInterval. cacheSize is always overwritten, with negative values clamped to 0.
     */
    public final void loadRemoteConfig() {
        int reloadTime = AdConfig.getReloadTime();
        AdLog.dTagged("OxAdHelper", "OxRemoteConfigHelper ReloadTime : " + reloadTime);
        if (reloadTime > 0) {
            reloadInterval = reloadTime;
        }
        int cacheSize = AdConfig.getCacheSize();
        AdLog.dTagged("OxAdHelper", "OxRemoteConfigHelper cacheSize : " + cacheSize);
        this.cacheSize = Math.max(cacheSize, 0);
    }

    /**
     * Expects the list to be sorted by descending revenue. The first entry with the same unit id
     * is either replaced or causes the new ad to be dropped. After the insert, at most one entry
     * is trimmed: the last and lowest-revenue one.
     */
    public <T extends AdControllerBase> void addAdToCache(T ad, CopyOnWriteArrayList<T> list) {
        String unitIdCache = ad.getAdUnitId();
        AdLog.dTagged("OxAdHelper", "addAd2Cache " + unitIdCache + " Layers " + ad.getLayers() + ", Revenue == " + ad.getRevenue());

        AdControllerBase control = null;
        int position = -1;
        for (int i = 0; i < list.size(); i++) {
            AdControllerBase existing = list.get(i);
            if (unitIdCache.equals(existing.getAdUnitId())) {
                control = existing;
                position = i;
                break;
            }
        }
        if (control != null) {
            // Equal revenue also replaces the cached entry; only a strictly lower revenue skips
            // caching.
            if (ad.getRevenue() >= control.getRevenue()) {
                list.remove(position);
                AdEventReporter.reportDeleteReplaceAd(ad.getAdType(), control.getAdUnitId(), ad.getAdUnitId(), control.getRevenue(), ad.getRevenue(), cacheDuration, cacheSource, cacheSize);
                AdLog.dTagged("OxAdHelper", "Replaced higher revenue ad: " + unitIdCache + ", New Revenue: " + ad.getRevenue());
            } else {
                AdLog.dTagged("OxAdHelper", "Skip caching due to lower or equal revenue: " + unitIdCache);
                return;
            }
        }

        int insertIndex = findInsertPosition(ad, list);
        list.add(insertIndex, ad);
        AdLog.dTagged("OxAdHelper", "addAd2Cache " + unitIdCache + " insertPosition == " + insertIndex);

        // Example: with cacheSize 2 and revenues [5,3], adding 4 gives [5,4,3]. Size 3 exceeds 2,
        // so the 3 is removed and reported. While isActiveAdCached is true, no trimming happens.
        if (isActiveAdCached() || cacheSize <= 0 || list.size() <= cacheSize) {
            return;
        }
        AdControllerBase removed = list.remove(list.size() - 1);
        AdEventReporter.reportDeleteExpireAd(ad.getAdType(), removed.toString(), placementName, cacheDuration, list.size(), 1);
        AdLog.dTagged("OxAdHelper", "Removed lowest revenue ad: " + removed.getAdUnitId() + ", Revenue: " + removed.getRevenue());
    }

    /**
     * Null passes through without touching lastFailTime. Otherwise, with the default statusText,
     * "x" becomes "x, Reason: Ad is idle" and lastFailTime is set to now.
     */
    public String withFailReason(String eventName) {
        if (eventName == null) return null;
        String reasonEvent = eventName + ", Reason: " + statusText;
        lastFailTime = System.currentTimeMillis();
        return reasonEvent;
    }

    /**
     * Does nothing without an activity; otherwise it hands the activity's Application to
     * AdFlowStarter.
     */
    public final void initLifecycle() {
        if (activity != null) {
            Application application = activity.getApplication();
            AdFlowStarter.getInstance().startAdFlow(application);
        }
    }

    /**
     * Only a null fromType clears lastFailTime. id is not consulted.
     */
    public void resetFailTime(String id, String fromType) {
        if (fromType == null) lastFailTime = 0;
    }

    public abstract void loadAd(String placement, boolean isReload);

    /**
     * Combines hasNetwork() and the reported flag into a 2-bit state. Only states 0 and 1, where
     * hasNetwork() is false, take action; states 2 and 3 match no case.
     */
    private final NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connectivity) {
            boolean isNetworkAvailable = hasNetwork();
            // bit 1: hasNetwork(), bit 0: reported connectivity
            int state = (isNetworkAvailable ? 1 : 0) << 1 | (connectivity ? 1 : 0);
            AdLog.dTagged("OxAdHelper", "ConnectivityEngine Network Change ，connectivity : " + connectivity + ",state : " + state);
            AdLog.dTagged("OxAdHelper", "isNetworkAvailable : " + DeviceInfo.isNetworkConnected(activity));

            switch (state) {
                case 0:
                    // A null token makes the Handler drop every pending callback and message on
                    // the shared main handler, not just this loader's.
                    AppExecutors.getInstance().getMainHandler().removeCallbacksAndMessages(null);
                    break;
                case 1:
                    AppExecutors.getInstance().getMainHandler().removeCallbacksAndMessages(null);
                    // shouldReloadOnNetwork returns false in this class, so the reload only runs
                    // when a subclass overrides it. retryCount is set to 0 before the load.
                    if (shouldReloadOnNetwork()) {
                        retryCount = 0;
                        loadAd(pendingPlacement, true);
                    }
                    break;
            }
        }
    };
    protected Activity activity;

    public abstract boolean hasNetwork();

    /**
     * Kept so that destroy removes the same instance that registerAdListener added.
     */
    private ValueProviderHolder sdkListener;

    public final void registerAdListener() {
        SdkCore.getInstance().addListener(sdkListener = new ValueProviderHolder(this));
    }

    public void unregisterNetworkListener() {
        NetworkChangeNotifier.getInstance().removeListener(networkListener);
    }

    /**
     * Only instances of InterstitialAdHelper, RewardedAdBase or BaseNativeAd subscribe; other
     * loaders never receive network callbacks.
     */
    public final void registerNetworkListener() {
        if (this instanceof InterstitialAdHelper || this instanceof RewardedAdBase || this instanceof BaseNativeAd) {
            AdLog.dTagged("OxAdHelper",  "ConnectivityEngine registerNetworkChangeListener");
            NetworkChangeNotifier.getInstance().addListener(networkListener);
        }
    }


    /**
     * Returns false here, so reloadOnAdClose returns without loading unless a subclass overrides
     * this.
     */
    public boolean isAutoReloadEnabled() {
        return false;
    }

    /**
     * Wall-clock milliseconds since ts; a ts in the future gives a negative value.
     */
    public long elapsedSince(long ts) {
        return System.currentTimeMillis() - ts;
    }

    /**
     * Expects two comma-separated values, rewarded first and interstitial second. Reload is
     * disabled only when the chosen value parses to exactly -1. Any other part count or ad type
     * falls back to "0", which allows reload. Values are not trimmed: with "0, -1", interstitial's
     * " -1" fails to parse, is logged, and leaves reload allowed.
     */
    public boolean isCloseReloadAllowed(String adType) {
        String disableReload;
        boolean reload = true;
        disableReload = AdConfig.getDisableIsCloseReload();
        AdLog.dTagged("OxAdHelper", "OxRemoteConfigHelper disableIsCloseReload : " + disableReload);
        if (!TextUtils.isEmpty(disableReload)) {
            String[] parts = disableReload.split(",");
            String value = "0";
            if (parts.length == 2) {
                switch (adType) {
                    case "interstitial" -> value = parts[1];
                    case "rewarded" -> value = parts[0];
                }
            }
            try {
                reload = Integer.parseInt(value) != -1;
            } catch (Throwable e) {
                AdLog.dTagged("OxAdHelper", e.getMessage());
            }
        }
        return reload;
    }

    /**
     * Returns the constructor's ids string with its spaces intact.
     */
    public String getPlacement() {
        return placementKey;
    }

    /**
     * Calls removal for both listeners, including the network listener for loader types that never
     * registered it.
     */
    public void destroy() {
        unregisterNetworkListener();
        SdkCore.getInstance().removeListener(sdkListener);
    }

    public String getAdUnitKeys() {
        return adUnitKeys;
    }

    /**
     * Uses the same scheme with four values, in the order rewarded, interstitial, "opneAds",
     * native. Any other count or an unknown name allows reload. Example: "0,-1,0,0" disables only
     * interstitial.
     */
    public boolean isReloadAllowed(String name) {
        String disableReload;
        boolean reload = true;
        disableReload = AdConfig.getDisableReload();
        AdLog.dTagged("OxAdHelper", "OxRemoteConfigHelper disableReload : " + disableReload);
        if (!TextUtils.isEmpty(disableReload)) {
            String[] constants = disableReload.split(",");
            String value = "0";
            if (constants.length == 4) {
                switch (name) {
                    case "interstitial" -> value = constants[1];
                    case "rewarded" -> value = constants[0];
                    case "opneAds" -> value = constants[2];
                    case "native" -> value = constants[3];
                }
            }
            try {
                reload = Integer.parseInt(value) != -1;
            } catch (Throwable e) {
                AdLog.dTagged("OxAdHelper", e.getMessage());
            }
        }
        return reload;
    }

    /**
     * True only when cachedAds is non-empty, activeAdKey is set, and that key is absent from
     * cachedAds.
     */
    public boolean isActiveAdCached() {
        return !cachedAds.isEmpty() && !TextUtils.isEmpty(activeAdKey) && !cachedAds.contains(activeAdKey);
    }

    public boolean shouldReloadOnNetwork() {
        return false;
    }

    /**
     * Both branches end in a non-reload loadAd. It is called directly when SdkCore is initialized,
     * and otherwise through reloadAd in the initialize2 callback.
     */
    public void requestAd(String placementName) {
        KeywordManager.getInstance().getKeywords();
        if (SdkCore.getInstance().isInitialized()) {
            loadAd(placementName, false);
        } else {
            SdkCore.getInstance().initialize2(activity, () -> reloadAd(placementName));
        }
    }

    /**
     * Requires isAutoReloadEnabled and a connected network. It loads the placementName field, not
     * the argument, with isReload true.
     */
    public void reloadOnAdClose(String placementName) {
        AdLog.d2("reloadOnAdClose isNetworkAvailable : " + DeviceInfo.isNetworkConnected(activity));
        if (!isAutoReloadEnabled() || !DeviceInfo.isNetworkConnected(activity)) return;
        loadAd(this.placementName, true);
    }

    /**
     * Unlike reloadOnAdClose, this needs only a connected network, not isAutoReloadEnabled.
     */
    public void reloadOnAdShowFail() {
        AdLog.d2("reloadOnAdShowFail isNetworkAvailable : " + DeviceInfo.isNetworkConnected(activity));
        if (!DeviceInfo.isNetworkConnected(activity)) return;
        loadAd(placementName, true);
    }
}
