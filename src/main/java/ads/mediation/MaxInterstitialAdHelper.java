package ads.mediation;

import android.app.Activity;
import android.text.TextUtils;

import app.ads.events.AdEventReporter;
import app.interstitial.InterstitialAdHelper;
import ads.config.AdConfig;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interstitial ad helper for AppLovin MAX. Loads interstitial and native-as-interstitial ad units,
 * keeps the loaded ads in a cache and shows the first cached ad.
 *
 * <h3>Explore mode</h3>
 * When an explore config exists for the placement, the {@link #adUnitIds} list is replaced with the
 * explored IDs for today plus the explored anchor ID.
 */
public class MaxInterstitialAdHelper extends InterstitialAdHelper {

    /**
     * Loaded ad tasks waiting to be shown.
     */
    public final CopyOnWriteArrayList<BaseAdTask> cacheAds = new CopyOnWriteArrayList<>();

    /**
     * The ad task selected for the current show call.
     * Set when {@link #showAd(String)} dequeues from {@code cacheAds}.
     */
    public BaseAdTask currentAd;
    public String adUnitId, creativeId, networkName;

    /**
     * Native-as-interstitial ad unit IDs read from remote config (comma-separated).
     */
    public volatile String native2InterIds;

    /**
     * Revenue of the loaded explored anchor ad; handed to load tasks as their floor revenue.
     */
    public double revenue = 0.0;

    /**
     * Creates the interstitial helper for the given placement.
     *
     * @param activity       Activity context.
     * @param placementName  Placement key for remote-config lookups.
     */
    public MaxInterstitialAdHelper(Activity activity, String placementName) {
        // refreshConfig() runs here, so adUnitIds and the explore state are built before any load
        // call.
        super(activity, placementName);
        refreshConfig();
    }

    /**
     * Reads the latest remote config and rebuilds the {@link #adUnitIds} list.
     */
    @Override
    public void refreshConfig() {
        // The base refresh runs first. orderedIds is then a copy of adUnitIds, so it survives the
        // adUnitIds.clear() further down.
        super.refreshConfig();

        // Build the ordered ad-unit list: Native2Inter and AddInterIds are prepended to the main IDs
        List<String> orderedIds = new ArrayList<>(adUnitIds);
        // removeDisabledIds never drops the last ID of adUnitIds, so the anchor read below is the
        // same ID with or without this call.
        removeDisabledIds(orderedIds);
        // Native2Inter IDs from remote config
        native2InterIds = AdConfig.getNative2InterIds();
        // Parse explore config for the main list (last ID)
        String exploreJson = AdConfig.getExploreConfig(
                getPlacement());
        if (!TextUtils.isEmpty(exploreJson)) {
            // The anchor is the last ID of the list, so orderedIds must be non-empty here.
            String exploreAnchorId = orderedIds.get(orderedIds.size() - 1);
            // addConfig returns whether the config has items for today. Without them, exploredId
            // and exploredIds keep their previous values.
            boolean hasItemsToday = DynamicConfigManager.getInstance().addConfig(exploreAnchorId, exploreJson);
            if (hasItemsToday) {
                DynamicConfigManager.getInstance().logStatus();
                activeAdKey = exploreAnchorId;
                cachedAds.clear();
                cachedAds.addAll(DynamicConfigManager.getInstance().getItemIdsForToday(activeAdKey));
            }
        } else {
            // The explore state is reset only when no explore config exists.
            cachedAds.clear();
            activeAdKey = "";
        }
        cacheSource = AdConfig.getExploredCacheModel();
        AdLog.dTagged("MaxInterstitialAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + cacheSource + ", ExploredInterID : " + cachedAds + ", Native2InterIds : " + native2InterIds);
        // Add configured and Native2Inter IDs
        addConfiguredIds(orderedIds, native2InterIds);
        AdLog.dTagged("MaxInterstitialAdHelper", "UpdateAdUnitIds ，" + placementName + ", mAdUnitIds : " + orderedIds);
        adUnitIds.clear();
        // In explore mode the list is the explored IDs followed by the anchor, so the anchor stays
        // last. createLoadTasks and removeDisabledIds rely on that. Example: explored [e1,e2] and
        // anchor A give [e1,e2,A].
        if (isActiveAdCached()) {
            adUnitIds.addAll(cachedAds);
            adUnitIds.add(activeAdKey);
            // Configure each explored ad with its ratio for today; pass all allowed IDs
            for (String adId : cachedAds) {
                // Only tasks already in adsById are updated here. Interstitial tasks created later
                // get exploredIds and today's ratio in createLoadTasks.
                AdControllerBase task = adsById.get(adId);
                if (task != null) {
                    task.setAllowedUnitIds(cachedAds);
                    task.setJumpHeightPercent(DynamicConfigManager.getInstance().getRatioForToday(activeAdKey, adId));
                }
            }
            // Also configure the explored anchor ID
            AdControllerBase exploredTask = adsById.get(activeAdKey);
            if (exploredTask != null) {
                exploredTask.setAllowedUnitIds(cachedAds);
                // The anchor's ratio is looked up under its own unit ID within the anchor's
                // config.
                exploredTask.setJumpHeightPercent(DynamicConfigManager.getInstance().getRatioForToday(activeAdKey, exploredTask.getAdUnitId()));
            }
        } else {
            adUnitIds.addAll(orderedIds);
        }

    }

    /**
     * Starts the first cached ad task, if any.
     */
    @Override
    public void requestAd() {
        // Only the head of the cache is started, and an empty cache does nothing.
        if (!cacheAds.isEmpty()) {
            cacheAds.get(0).onStart();
        }
    }

    /**
     * Dequeues the first cached ad and shows it.
     *
     * <p>Reports a failure to the listener when the ad is restricted, not ready or the memory
     * limit is reached.</p>
     */
    @Override
    public void showAd(String placement) {
        // The order of the checks decides the reported reason: restriction first, then readiness,
        // then memory limit.
        if (AdRestrictManager.getInstance().isRestrictedForShow("interstitial")) {
            AdLog.dTagged("MaxInterstitialAdHelper", "show ad Restrict " + adUnitId);
            onShowRestricted();
            return;
        }
        // hasNetwork() merges ads from AdCacheRegistry into cacheAds and drops not-ready ones, so
        // the cache is pruned before the dequeue below.
        if (!hasNetwork()) {
            notifyShowFailed(placement, "Ad Not Ready");
            resetFailTime(placement, "Ad Not Ready");
            return;
        }
        if (AdConfig.isMemoryLimitReached("interstitial")) {
            AdEventReporter.reportMemoryLimited("interstitial", adUnitId, placement, cacheDuration);
            notifyShowFailed(placement, "Memory limit reached");
            return;
        }
        if (!cacheAds.isEmpty()) {
            AdLog.dTagged("MaxInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
            resetFailTime(placement, null);
            // The ad is removed before it is shown, so the next show call takes the next cached
            // ad.
            currentAd = cacheAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            creativeId = currentAd.getCreativeId();
            networkName = currentAd.getNetworkName();
            currentAd.setRetryMillis(cacheDuration);
            super.showAd(placement);
            AdLog.dTagged("MaxInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.onFailure(placement);
        } else {
            // With an empty cache no listener callback is made; only adUnitId and the status are
            // reset.
            adUnitId = "";
            resetFailTime(placement, "ad is null");
        }
    }

    /**
     * Adds a successfully loaded ad to the cache.
     *
     * <p>In explore mode with the "New" cache model, an ad from the same ad unit already in the
     * cache is replaced and the cache is re-sorted by revenue. Otherwise the ad is handed to
     * {@link #addAdToCache(BaseAdTask, CopyOnWriteArrayList)}.</p>
     *
     * @param ad Successfully loaded {@link BaseAdTask}.
     */
    public final void addAdToCache(BaseAdTask ad) {
        AdLog.dTagged("MaxInterstitialAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getLayers() + ", Revenue == " + ad.getRevenue());

        // Explore mode with "New" cache strategy: one ad per ad-unit-id (most recent wins)
        if (isActiveAdCached() && cacheSource.equals("New")) {
            boolean found = false;
            // Linear scan for existing entry from same ad unit
            for (int i = 0; i < cacheAds.size(); i++) {
                BaseAdTask existing = cacheAds.get(i);
                if (ad.getAdUnitId().equals(existing.getAdUnitId())) {
                    cacheAds.set(i, ad);
                    AdEventReporter.reportDeleteReplaceAd("interstitial", existing.getAdUnitId(), ad.getAdUnitId(), existing.getRevenue(), ad.getRevenue(), cacheDuration, cacheSource, cacheSize);
                    AdLog.dTagged("MaxInterstitialAdHelper", "Replaced ad in explore mode: " + ad.getAdUnitId());
                    found = true;
                    break;
                }
            }
            if (found) {
                // The new ad may carry a different revenue than the one it replaced, so the order
                // is restored here.
                sortByRevenue(cacheAds);
                return;
            }
        }

        // This line is reached for new unit IDs in explore mode and for every ad otherwise.
        addAdToCache(ad, cacheAds);
    }

    /**
     * Notifies the listener that a show call failed, supplying waterfall details from the current ad.
     *
     * @param placement Placement that requested the show.
     * @param reason    Human-readable error reason.
     */
    public final void notifyShowFailed(String placement, String reason) {
        if (adListener != null) {
            if (currentAd != null && currentAd.getMaxAd() != null) {
                MaxAd maxAd = currentAd.getMaxAd();
                MaxAdWaterfallInfo waterfallInfo;
                String waterfallName;
                int waterfallSize;
                String networkName;
                String creativeId;
                if (maxAd != null) {
                    waterfallInfo = maxAd.getWaterfall();
                    waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                    // -1 marks a missing waterfall, which is distinct from an empty one with 0
                    // responses.
                    waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    networkName = maxAd.getNetworkName();
                    creativeId = maxAd.getCreativeId();
                } else {
                    waterfallName = "";
                    networkName = "";
                    creativeId = "";
                    waterfallSize = 0;
                }
                adListener.onLoaded(adUnitId, reason, placement, null, networkName, waterfallName, waterfallSize, creativeId, elapsedSince(lastLoadTime));
            } else {
                // Without a current ad, the network, waterfall and creative are null and the size
                // is -1.
                adListener.onLoaded(adUnitId, reason, placement, null, null, null, -1, null, elapsedSince(lastLoadTime));
            }
        }
    }

    /**
     * Removes the IDs in the remote-config disable list from {@code orderedIds}.
     *
     * <p>Reads {@code DisableInterIds} (comma-separated) from remote config. The last item
     * in {@link #adUnitIds} is never removed.</p>
     *
     * @param orderedIds Candidate ad unit IDs — disabled ones are removed in-place.
     */
    public final void removeDisabledIds(List<String> orderedIds) {
        // Remove configured DisableInterIds
        String disabledIds = AdConfig.getDisableInterIds();
        AdLog.dTagged("MaxInterstitialAdHelper", "OxRemoteConfigHelper DisableInterIds : " + disabledIds);
        if (!TextUtils.isEmpty(disabledIds)) {
            String[] ids = disabledIds.split(",");
            for (String id : ids) {
                // The last ID of adUnitIds is protected, so the anchor and the last eCPM filter ID
                // stay loadable. This requires adUnitIds to be non-empty. Empty tokens are
                // skipped, and remove() drops only the first match. Example: "a,,z" on [a,b,z]
                // gives [b,z].
                if (!TextUtils.isEmpty(id) && !this.adUnitIds.get(this.adUnitIds.size() - 1).equals(id)) {
                    orderedIds.remove(id);
                }
            }
        }
    }

    /**
     * Prepends {@code AddInterIds} (from remote config) and then {@code native2Ids} to
     * {@code orderedIds}, skipping IDs that are already present.
     *
     * @param orderedIds  The list being built — entries are inserted at the front.
     * @param native2Ids  Optional native-as-interstitial IDs (comma-separated).
     */
    public final void addConfiguredIds(List<String> orderedIds, String native2Ids) {
        // Add configured AddInterIds
        String addIds = AdConfig.getAddInterIds();
        AdLog.dTagged("MaxInterstitialAdHelper", "OxRemoteConfigHelper AddInterIds : " + addIds);
        if (!TextUtils.isEmpty(addIds)) {
            String[] ids = addIds.split(",");
            // Iterating backwards while inserting at index 0 keeps the config order. Example:
            // "x,y" on [a,b] gives [x,y,a,b]. IDs already present stay where they are.
            for (int i = ids.length - 1; i >= 0; i--) {
                if (!orderedIds.contains(ids[i])) {
                    orderedIds.add(0, ids[i]);
                }
            }
        }
        // Prepend the Native2Inter IDs
        AdLog.dTagged("MaxInterstitialAdHelper", "OxRemoteConfigHelper Native2InterIds : " + native2Ids);
        if (!TextUtils.isEmpty(native2Ids)) {
            String[] native2Array = native2Ids.split(",");
            // Native2Inter IDs are prepended after AddInterIds, so they end up first. Example: "n"
            // on [x,y,a,b] gives [n,x,y,a,b].
            for (int i = native2Array.length - 1; i >= 0; i--) {
                if (!orderedIds.contains(native2Array[i])) {
                    orderedIds.add(0, native2Array[i]);
                }
            }
        }
    }

    /**
     * Creates or reuses one {@link AdControllerBase} per ad unit request and adds it to {@code taskEntries}.
     *
     * <ul>
     *   <li>Existing {@code adsById} entries are reused with updated timeout and floor revenue.</li>
     *   <li>New interstitial tasks get the explore-mode parameters ({@code exploredIds}, ratio).</li>
     *   <li>Only the <em>last</em> ID of {@link #adUnitIds} is created with {@code isLastEcpmFilter = true}.</li>
     * </ul>
     *
     * @param adUnitIds   Ordered list of {@link AdUnitRequest} descriptors.
     * @param taskEntries Output list that receives the created {@link TaskScheduler.AdTask} objects.
     */
    public final void createLoadTasks(List<AdUnitRequest> adUnitIds, List<TaskScheduler.AdTask> taskEntries) {
        boolean isLastEcpmFilter;
        // The parameter adUnitIds shadows the field. this.adUnitIds below means the config list,
        // not the requests.
        for (int i = 0; i < adUnitIds.size(); i++) {
            AdUnitRequest requestInfo = adUnitIds.get(i);
            String id = requestInfo.getId();
            AdControllerBase task = adsById.get(id);
            if (task == null) {
                String adType = requestInfo.getAdType();
                AdLog.dTagged("MaxInterstitialAdHelper", "Add Task MaxInterstitialAdHelper frequency " + i + ", id = " + id);
                // Only the request that matches the last config ID gets the filter flag. An empty
                // config list sets the flag to false for every request.
                isLastEcpmFilter = !this.adUnitIds.isEmpty()
                        && id.equals(this.adUnitIds.get(this.adUnitIds.size() - 1));
                if (adType.equals("interstitial")) {
                    // exploredIds, today's ratio and the revenue floor are fixed at creation.
                    // Later changes reach this task only through refreshConfig or the reuse
                    // branch.
                    MaxInterstitialWrapper maxInterstitialWrapper = new MaxInterstitialWrapper(id, activity, placementName, i, extras, adListener, isLastEcpmFilter, cacheDuration, cachedAds, DynamicConfigManager.getInstance().getRatioForToday(activeAdKey, id), revenue,
                            this.getPlacement());
                    task = maxInterstitialWrapper;
                } else {
                    // Every non-interstitial request becomes a native task, which takes no explore
                    // parameters.
                    task = new NativeInterstitialAd(id, activity, placementName, i, extras, adListener, cacheDuration,
                            this.getPlacement());
                }
                adsById.put(id, task);
                taskEntries.add(new TaskScheduler.AdTask(task));
            } else {
                // A reused task keeps its state; only the timeout and the revenue floor are
                // refreshed for each load.
                task.setTimeoutMillis(cacheDuration);
                task.setFloorRevenue(revenue);
                taskEntries.add(new TaskScheduler.AdTask(task));
            }
        }
    }

    public final List<AdUnitRequest> buildTaskList(List<String> ids, String native2InterIds) {
        List<AdUnitRequest> adUnitIds = new ArrayList<>();
        if (!ids.isEmpty()) {
            // 将id拆分为id和adType
            for (String id : ids) {
                String adType = "interstitial";
                // The type is decided by substring match on the raw comma-separated string. A null
                // or empty string makes every ID an interstitial.
                if (!TextUtils.isEmpty(native2InterIds) && native2InterIds.contains(id))
                    adType = "native";
                adUnitIds.add(new AdUnitRequest(id, adType));
            }
        }
        return adUnitIds;
    }

    /**
     * Loads the given ad unit requests through a {@link TaskScheduler} and handles their results.
     *
     * @param adUnitIds Ad unit requests to load.
     */
    public final void loadAdTasks(List<AdUnitRequest> adUnitIds) {
        if (adUnitIds.isEmpty()) {
            AdLog.d2("loadAdInternal ids size is 0");
            return;
        }
        AdLog.d2("loadAdInternal ids " + adUnitIds.size());
        // Explore mode runs every request in parallel; otherwise the thread count comes from
        // config.
        final int threadNum = isActiveAdCached() ? adUnitIds.size() : AdConfig.getLoadThreadCount(adUnitIds.size());
        final TaskScheduler scheduler = new TaskScheduler(threadNum);
        List<TaskScheduler.AdTask> taskEntries = new ArrayList<>();
        createLoadTasks(adUnitIds, taskEntries);

        scheduler.start(taskEntries, new TaskScheduler.TaskCallback() {

            @Override
            public void onFailed(AdControllerBase task, String error) {
                AdLog.dTagged("MaxInterstitialAdHelper", "Task " + task.getLayers() + " error " + error + " Failed，Load next task");
                if (isActiveAdCached()) {
                    // In explore mode, only the anchor's failure sets allFailed.
                    if (activeAdKey.equals(task.getAdUnitId())) {
                        loading = true;
                    }
                }
            }

            @Override
            public void onLoaded(AdControllerBase task) {
                AdLog.dTagged("MaxInterstitialAdHelper", "Task " + task + "success，Stop all task " + task.getLayers());
                if (task instanceof BaseAdTask) {
                    BaseAdTask baseAd = (BaseAdTask) task;
                    // Only BaseAdTask results enter the cache, but the listener is told about
                    // every loaded task.
                    addAdToCache(baseAd);
                }
                // Notify the listener that the ad has loaded successfully
                if (adListener != null) {
                    if (task.getMaxAd() != null) {
                        MaxAdWaterfallInfo waterfallInfo = task.getMaxAd().getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        AdLog.d2("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
                        int waterfallSize = waterfallInfo != null
                                ? waterfallInfo.getNetworkResponses().size()
                                : -1;
                        long latency = waterfallInfo != null
                                ? waterfallInfo.getLatencyMillis()
                                : -1;
                        // Success is reported through adListener.onFailed. Size and latency are -1
                        // when MAX returns no waterfall info.
                        adListener.onFailed(task.getAdUnitId(), placementName, elapsedSince(lastLoadTime), null, task.getNetworkName(), waterfallName, waterfallSize, latency, task.getCreativeId(), task.getRevenue());
                    } else {
                        adListener.onFailed(task.getAdUnitId(), placementName, elapsedSince(lastLoadTime), null, task.getNetworkName(), "", -1, 0, task.getCreativeId(), task.getRevenue());
                    }
                }
                // Handle exploration ads
                if (isActiveAdCached()) {
                    // When the anchor loads, its revenue becomes the floor, and then the explored
                    // IDs not yet cached are loaded in a new scheduler round. revenue must be set
                    // before loadAdTasks, because createLoadTasks reads it.
                    if (activeAdKey.equals(task.getAdUnitId())) {
                        revenue = task.getRevenue();
                        ArrayList<String> cachedIds = new ArrayList<>(cachedAds);
                        removeCachedIds(cachedIds);
                        if (!cachedIds.isEmpty()) {
                            List<AdUnitRequest> adUnitIds = buildTaskList(cachedIds, null);
                            loadAdTasks(adUnitIds);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(AdControllerBase task, String cancelReason) {
                AdLog.d2("onAllTasksFinished");
                // In explore mode only explored IDs, not the anchor, recompute allFailed from the
                // cache. Otherwise an empty cache means all loads failed.
                if (!isActiveAdCached() || (task != null && cachedAds.contains(task.getAdUnitId()))) {
                    loading = cacheAds.isEmpty();
                }
                if (adListener != null && loading) {
                    adListener.onRequest(task == null ? "" : task.getAdUnitId(), cancelReason, cancelReason, placementName, elapsedSince(lastLoadTime));
                }
                AdLog.d2("isAllFailed : " + loading);
            }
        });
    }

    public final void removeCachedIds(List<String> ids) {
        if (!cacheAds.isEmpty()) {
            for (AdControllerBase ad : cacheAds) {
                // Each cached ad removes one occurrence of its unit ID.
                ids.remove(ad.getAdUnitId());
            }
        }
    }

    public final List<AdUnitRequest> buildLoadIds() {
        List<String> cachedIds = new ArrayList<>(adUnitIds);
        removeCachedIds(cachedIds);
        // If the anchor is not cached, only the anchor is loaded, and the explored IDs follow from
        // onLoaded. Example: config [e1,e2,A] with e1 cached gives [e2,A], which is reduced to
        // [A].
        if (isActiveAdCached()) {
            if (cachedIds.contains(activeAdKey)) {
                cachedIds.clear();
                cachedIds.add(activeAdKey);
            }
        }
        return buildTaskList(cachedIds, native2InterIds);
    }

    @Override
    public boolean hasNetwork() {
        // Ads from the shared registry are merged into cacheAds on every call.
        List<AdControllerBase> cacheInterAds = AdCacheRegistry.getInstance().getAds("interstitial", getPlacement());
        if (cacheInterAds != null && !cacheInterAds.isEmpty()) {
            for (AdControllerBase ad : cacheInterAds) {
                if (ad instanceof BaseAdTask) {
                    BaseAdTask baseAd = (BaseAdTask) ad;
                    addAdToCache(baseAd);
                }
            }
        }
        if (cacheAds.isEmpty()) {
            return false;
        }
        boolean hasNetwork = false;
        List<BaseAdTask> invalidAds = new ArrayList<>();
        List<String> invalidIds = new ArrayList<>();
        for (BaseAdTask ad : cacheAds) {
            // Not-ready ads are finished and removed. The result is true if at least one cached ad
            // is ready.
            if (ad.isReady()) {
                hasNetwork = true;
            } else {
                invalidIds.add(ad.getAdUnitId());
                ad.onFinish();
                invalidAds.add(ad);
            }
        }
        if (!invalidAds.isEmpty()) {
            cacheAds.removeAll(invalidAds);
            AdEventReporter.reportDeleteExpireAd("interstitial", invalidIds.toString(), placementName, cacheDuration, cacheAds.size(), invalidAds.size());
        }
        return hasNetwork;
    }

    @Override
    public void loadAd(String adUnitName, boolean isReload) {
        AdLog.dTagged("MaxInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAd(adUnitName, isReload);
        this.placementName = adUnitName;
        // allFailed is reset before each load so a previous result does not carry over.
        loading = false;
        List<AdUnitRequest> ids = buildLoadIds();
        loadAdTasks(ids);
    }
}
