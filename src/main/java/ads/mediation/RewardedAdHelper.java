/*
 * Loads, caches and shows rewarded ads for a placement through one shared helper. refreshConfig
 * builds the ordered ad unit id list from remote settings, and loadAd turns the ids not yet cached
 * into tasks that a TaskScheduler runs; each loaded controller goes into cachedAds. In explore
 * mode (while isActiveAdCached holds) the explore key, kept last in the id list, is requested
 * alone first, its revenue becomes floorRevenue, and only then are today's other ids requested
 * with that floor. showAd pulls in registry ads, drops ads that are not ready, shows the first
 * cached controller, and reports failures through the event listener.
 */
package ads.mediation;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import app.ads.events.AdEventReporter;

import ads.config.AdConfig;

import app.rewardedads.RewardedAdBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RewardedAdHelper extends RewardedAdBase {
    public static RewardedAdHelper instance;
    /**
     * Loaded controllers ready to show; position 0 is shown first. Loops over a copy-on-write list
     * run on a snapshot, so entries can be removed or replaced during them. This is distinct from
     * the superclass cachedAds reached through the BaseAdLoader cast, which holds today's explore
     * ad unit ids as strings.
     */
    public final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList();
    public RewardedAdController currentAd;
    public String currentAdUnitId, creativeId, networkName;
    /**
     * Revenue of the explore key's loaded ad, set in onLoaded and passed to every controller built
     * or reused after that; it is 0 until then.
     */
    public double floorRevenue = 0.0d;

    /**
     * Synchronized so two first calls cannot build two helpers; the activity and placement passed
     * on later calls are ignored.
     */
    public static synchronized RewardedAdHelper getInstance(Activity activity, String str) {
        if (instance == null) {
            instance = new RewardedAdHelper(activity, str);
        }
        return instance;
    }

    public RewardedAdHelper(Activity activity, String str) {
        super(activity, str);
        // Builds adUnitIds during construction, so the first loadAd already has ids to request.
        refreshConfig();
    }

    @Override
    public void showAd(String str) {
        // The checks run in this order: show restriction, then hasNetwork, which also merges
        // registry ads and drops ads that are not ready, then memory limit. A memory failure is
        // therefore reported only when a ready ad exists.
        if (AdRestrictManager.getInstance().isRestrictedForShow("rewarded")) {
            AdLog.dTagged("MaxRewardedAdHelper", "show ad Restrict " + this.currentAdUnitId);
            handleShowRestricted();
        } else if (!hasNetwork()) {
            notifyShowFailed(str, "Ad Not Ready");
            resetFailTime(str, "Ad Not Ready");
        } else if (AdConfig.isMemoryLimited("rewarded")) {
            AdEventReporter.reportMemoryLimited("rewarded", this.currentAdUnitId, str, this.cacheDuration);
            notifyShowFailed(str, "Memory limit reached");
        } else if (!this.cachedAds.isEmpty()) {
            AdLog.d2("show start,cacheAds size is " + this.cachedAds.size());
            resetFailTime(str, null);
            // Takes the head of the cache. currentAd and currentAdUnitId are set before the show
            // calls because notifyShowFailed reads them on later failures.
            RewardedAdController rewardedAdTask = (RewardedAdController) this.cachedAds.remove(0);
            this.currentAd = rewardedAdTask;
            this.currentAdUnitId = rewardedAdTask.getAdUnitId();
            this.currentAd.setRetryMillis(this.cacheDuration);
            this.creativeId = this.currentAd.getCreativeId();
            this.networkName = this.currentAd.getNetworkName();
            super.showAd(str);
            AdLog.d2("show end,cacheAds size is " + this.cachedAds.size() + ", Revenue ==" + this.currentAd.getMaxAd().getRevenue() + ", AdUnitId " + this.currentAd.getAdUnitId());
            this.currentAd.showAd(str);
        } else {
            // With an empty cache the unit id is cleared, so later failure reports carry no stale
            // id.
            this.currentAdUnitId = "";
            resetFailTime(str, "ad is null");
        }
    }

    @Override
    public boolean hasNetwork() {
        // Ads cached elsewhere for this placement are merged in first through addCachedAd, so the
        // explore-mode replacement rules apply to them.
        List ads = AdCacheRegistry.getInstance().getAds("rewarded", getPlacement());
        if (ads != null && !ads.isEmpty()) {
            for (AdControllerBase adControllerBase : (List<AdControllerBase>) ads) {
                if (adControllerBase instanceof RewardedAdController) {
                    addCachedAd((RewardedAdController) adControllerBase);
                }
            }
        }
        if (this.cachedAds.isEmpty()) {
            return false;
        }
        boolean hasReady = false;
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        // Ads that are not ready are destroyed and collected, then removed in one batch covered by
        // a single delete event. Example: with three cached and one not ready, that one is
        // destroyed, the event reports its id with 2 remaining and 1 deleted, and true is
        // returned.
        for (RewardedAdController rewardedAdTask : (CopyOnWriteArrayList<RewardedAdController>) this.cachedAds) {
            if (rewardedAdTask.isReady()) {
                hasReady = true;
            } else {
                arrayList2.add(rewardedAdTask.getAdUnitId());
                rewardedAdTask.destroyAd();
                arrayList.add(rewardedAdTask);
            }
        }
        if (!arrayList.isEmpty()) {
            this.cachedAds.removeAll(arrayList);
            AdEventReporter.reportDeleteExpireAd("rewarded", arrayList2.toString(), this.placementName, this.cacheDuration, this.cachedAds.size(), arrayList.size());
        }
        return hasReady;
    }

    @Override
    public void loadAd(String str, boolean z) {
        // loading is cleared here and set again by the scheduler callbacks from the load outcome.
        // placementName must be set before buildTasks reads it.
        super.loadAd(str, z);
        this.placementName = str;
        this.loading = false;
        loadAdInternal(buildRequestIds());
    }

    @Override
    public void refreshConfig() {
        super.refreshConfig();
        // Works on a copy: disabled ids are removed and remote ids are prepended before adUnitIds
        // is replaced.
        ArrayList arrayList = new ArrayList(this.adUnitIds);
        removeDisabledIds(arrayList);
        String config = AdConfig.getExploreConfig(getPlacement());
        if (!TextUtils.isEmpty(config)) {
            // The last id is the explore key. When addConfig accepts the config, that id becomes
            // activeAdKey and the superclass id list is refilled with today's ids; when addConfig
            // refuses, both keep their earlier values.
            String str = (String) arrayList.get(arrayList.size() - 1);
            if (DynamicConfigManager.getInstance().addConfig(str, config)) {
                DynamicConfigManager.getInstance().logStatus();
                this.activeAdKey = str;
                ((BaseAdLoader) this).cachedAds.clear();
                ((BaseAdLoader) this).cachedAds.addAll(DynamicConfigManager.getInstance().getItemIdsForToday(this.activeAdKey));
            }
        } else {
            ((BaseAdLoader) this).cachedAds.clear();
            // Without an explore config the explore state is cleared, so the normal id list is
            // used below.
            this.activeAdKey = "";
        }
        this.cacheSource = AdConfig.getExploreCacheModel();
        AdLog.dTagged("MaxRewardedAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + this.cacheSource);
        addRemoteIds(arrayList);
        AdLog.dTagged("MaxRewardedAdHelper", "UpdateAdUnitIds ，" + this.placementName + ", mAdUnitIds : " + arrayList);
        this.adUnitIds.clear();
        // Explore mode: the id list becomes today's ids with the explore key appended last, which
        // buildTasks relies on to flag that key. Controllers that already exist get today's
        // allowed ids and ratio, and the filtered remote list is not used.
        if (isActiveAdCached()) {
            this.adUnitIds.addAll(((BaseAdLoader) this).cachedAds);
            this.adUnitIds.add(this.activeAdKey);
            for (String str2 : (List<String>) ((BaseAdLoader) this).cachedAds) {
                AdControllerBase adControllerBase = (AdControllerBase) this.adsById.get(str2);
                if (adControllerBase != null) {
                    adControllerBase.setAllowedUnitIds(((BaseAdLoader) this).cachedAds);
                    adControllerBase.setJumpHeightPercent(DynamicConfigManager.getInstance().getRatioForToday(this.activeAdKey, str2));
                }
            }
            AdControllerBase floorTask = (AdControllerBase) this.adsById.get(this.activeAdKey);
            if (floorTask != null) {
                floorTask.setAllowedUnitIds(((BaseAdLoader) this).cachedAds);
                floorTask.setJumpHeightPercent(DynamicConfigManager.getInstance().getRatioForToday(this.activeAdKey, floorTask.getAdUnitId()));
            }
            return;
        }
        // Normal mode uses the filtered list with remote ids in front; for example [A,B] with
        // remote "C" becomes [C,A,B].
        this.adUnitIds.addAll(arrayList);
    }

    @Override
    public void performLoad() {
        // Asks the head of the cache to report its revenue; nothing happens when the cache is
        // empty.
        if (!this.cachedAds.isEmpty()) {
            ((RewardedAdController) this.cachedAds.get(0)).reportRevenue();
        }
    }

    public final void addCachedAd(RewardedAdController rewardedAdTask) {
        // Outside explore mode, or with a cache source other than "New", insertion is left to
        // addAdToCache.
        if (!isActiveAdCached() || !this.cacheSource.equals("New")) {
            addAdToCache(rewardedAdTask, this.cachedAds);
            return;
        }
        // A newer ad for a unit that is already cached replaces that entry in place, the swap is
        // reported with both revenues, and the cache is re-sorted by revenue. A unit not yet
        // cached falls through to addAdToCache.
        for (int i = 0; i < this.cachedAds.size(); i++) {
            AdControllerBase cachedTask = (RewardedAdController) this.cachedAds.get(i);
            if (rewardedAdTask.getAdUnitId().equals(cachedTask.getAdUnitId())) {
                this.cachedAds.set(i, rewardedAdTask);
                AdEventReporter.reportDeleteReplaceAd("rewarded", cachedTask.getAdUnitId(), rewardedAdTask.getAdUnitId(), cachedTask.getRevenue(), rewardedAdTask.getRevenue(), this.cacheDuration, this.cacheSource, this.cacheSize);
                AdLog.dTagged("MaxRewardedAdHelper", "Replaced ad in explore mode: " + rewardedAdTask.getAdUnitId());
                sortByRevenue(this.cachedAds);
                return;
            }
        }
        addAdToCache(rewardedAdTask, this.cachedAds);
    }

    public final void notifyShowFailed(String str, String str2) {
        // The failure goes out through the listener's onLoaded call with the unit id, reason and
        // placement; nothing is sent when there is no listener.
        AdEventListener listener = this.eventListener;
        if (listener != null) {
            RewardedAdController rewardedAdTask = this.currentAd;
            // No ad has been shown yet, so network, waterfall and creative are sent as null with a
            // response count of -1.
            if (rewardedAdTask == null) {
                listener.onLoaded(this.currentAdUnitId, str2, str, null, null, null, -1, null, elapsedSince(this.lastLoadTime));
                return;
            }
            MaxAd maxAd = rewardedAdTask.getMaxAd();
            int i;
            String creativeId;
            String name;
            String networkName;
            if (maxAd != null) {
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                name = waterfall != null ? waterfall.getName() : null;
                // -1 marks a missing waterfall, as distinct from a waterfall with no responses.
                i = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                networkName = maxAd.getNetworkName();
                creativeId = maxAd.getCreativeId();
            } else {
                // When the ad object is missing, empty strings and a response count of 0 are sent.
                i = 0;
                networkName = "";
                name = "";
                creativeId = "";
            }
            this.eventListener.onLoaded(this.currentAdUnitId, str2, str, null, networkName, name, i, creativeId, elapsedSince(this.lastLoadTime));
        }
    }

    public final void addRemoteIds(List list) {
        String ids = AdConfig.getAddRewardedIds();
        AdLog.d2("OxRemoteConfigHelper AddRVIds : " + ids);
        if (!TextUtils.isEmpty(ids)) {
            String[] split = ids.split(",");
            // Walks backwards and inserts at the front, so the remote order is kept and ids
            // already present are skipped. Example: list [C] with "A,B,C" gives [A,B,C].
            for (int length = split.length - 1; length >= 0; length--) {
                if (!list.contains(split[length])) {
                    list.add(0, split[length]);
                }
            }
        }
    }

    public final void buildTasks(List list, List list2) {
        // Each request becomes one task, in request order, and the loop index is handed to new
        // controllers as their position.
        for (int i = 0; i < list.size(); i++) {
            String id = ((AdUnitRequest) list.get(i)).getAdUnitId();
            AdLog.d2("Request MaxRewardedAdHelper frequency " + i + ", id = " + id);
            AdControllerBase adControllerBase = (AdControllerBase) this.adsById.get(id);
            if (adControllerBase == null) {
                boolean z;
                // The flag marks the request whose id equals the last entry of adUnitIds, which is
                // the explore key in explore mode; it is false when the list is empty.
                if (!this.adUnitIds.isEmpty()) {
                    List list3 = this.adUnitIds;
                    z = id.equals(list3.get(list3.size() - 1));
                } else {
                    z = false;
                }
                RewardedAdController rewardedAdTask = new RewardedAdController(id, this.activity, this.placementName, i, this.extras, this.eventListener, z, this.cacheDuration, ((BaseAdLoader) this).cachedAds, DynamicConfigManager.getInstance().getRatioForToday(this.activeAdKey, id), this.floorRevenue, getPlacement());
                list2.add(new TaskScheduler.AdTask(rewardedAdTask));
                this.adsById.put(id, rewardedAdTask);
            } else {
                // Reused controllers get the current cache duration and floor revenue, so ids
                // loaded after the explore key use its revenue.
                adControllerBase.setTimeoutMillis(this.cacheDuration);
                adControllerBase.setFloorRevenue(this.floorRevenue);
                list2.add(new TaskScheduler.AdTask(adControllerBase));
            }
        }
    }

    public final void removeDisabledIds(List list) {
        String ids = AdConfig.getDisabledRewardedIds();
        AdLog.d2("OxRemoteConfigHelper disableRVIds : " + ids);
        if (!TextUtils.isEmpty(ids)) {
            for (String str : ids.split(",")) {
                if (!TextUtils.isEmpty(str)) {
                    List list2 = this.adUnitIds;
                    // The id at the end of adUnitIds is never removed, so the explore key
                    // survives. Example: [A,B,K] with "B,K" gives [A,K].
                    if (!((String) list2.get(list2.size() - 1)).equals(str)) {
                        list.remove(str);
                    }
                }
            }
        }
    }

    public final List wrapIds(List list) {
        ArrayList arrayList = new ArrayList();
        if (!list.isEmpty()) {
            for (String str : (List<String>) list) {
                arrayList.add(new AdUnitRequest(str, "rewarded"));
            }
        }
        return arrayList;
    }

    public final void loadAdInternal(List list) {
        int i;
        if (list.isEmpty()) {
            AdLog.d2("loadAdInternal ids size is 0");
            return;
        }
        // Explore mode runs every task at once; otherwise the parallel count comes from config for
        // the list size.
        if (isActiveAdCached()) {
            i = list.size();
        } else {
            i = AdConfig.getParallelCount(list.size());
        }
        TaskScheduler taskScheduler = new TaskScheduler(i);
        ArrayList arrayList = new ArrayList();
        buildTasks(list, arrayList);
        taskScheduler.start(arrayList, new TaskScheduler.TaskCallback() {
            @Override
            public void onLoaded(AdControllerBase adControllerBase) {
                AdLog.d2("Task " + adControllerBase.getLayers() + " success，Stop all task " + adControllerBase.getLayers());
                if (adControllerBase instanceof RewardedAdController) {
                    RewardedAdHelper.this.addCachedAd((RewardedAdController) adControllerBase);
                }
                if (RewardedAdHelper.this.eventListener != null) {
                    if (adControllerBase.getMaxAd() != null) {
                        MaxAdWaterfallInfo waterfallInfo = adControllerBase.getMaxAd().getWaterfall();
                        String name = waterfallInfo != null ? waterfallInfo.getName() : null;
                        AdLog.d2("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + name);
                        AdEventListener listener = RewardedAdHelper.this.eventListener;
                        String adUnitId = adControllerBase.getAdUnitId();
                        String adUnitId2 = RewardedAdHelper.this.placementName;
                        RewardedAdHelper rewardedAdHelper = RewardedAdHelper.this;
                        listener.onFailed(adUnitId, adUnitId2, rewardedAdHelper.elapsedSince(rewardedAdHelper.lastLoadTime), null, adControllerBase.getNetworkName(), name, waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1, waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1L, adControllerBase.getCreativeId(), adControllerBase.getRevenue());
                    } else {
                        AdEventListener listener2 = RewardedAdHelper.this.eventListener;
                        String adUnitId3 = adControllerBase.getAdUnitId();
                        String adUnit = RewardedAdHelper.this.placementName;
                        RewardedAdHelper rewardedAdHelper2 = RewardedAdHelper.this;
                        listener2.onFailed(adUnitId3, adUnit, rewardedAdHelper2.elapsedSince(rewardedAdHelper2.lastLoadTime), null, adControllerBase.getNetworkName(), "", -1, 0L, adControllerBase.getCreativeId(), adControllerBase.getRevenue());
                    }
                }
                // Once the explore key loads, its revenue becomes the floor and today's ids not
                // yet cached are requested in a new round. Example: an explore ad at 0.5 sets
                // floorRevenue to 0.5, and the tasks built for the other ids receive 0.5.
                if (RewardedAdHelper.this.isActiveAdCached() && RewardedAdHelper.this.activeAdKey.equals(adControllerBase.getAdUnitId())) {
                    RewardedAdHelper.this.floorRevenue = adControllerBase.getRevenue();
                    AdLog.d2("mFloorRevenue " + RewardedAdHelper.this.floorRevenue);
                    ArrayList arrayList = new ArrayList(((BaseAdLoader) RewardedAdHelper.this).cachedAds);
                    RewardedAdHelper.this.removeCachedIds(arrayList);
                    if (!arrayList.isEmpty()) {
                        RewardedAdHelper.this.loadAdInternal(RewardedAdHelper.this.wrapIds(arrayList));
                    }
                }
            }

            @Override
            public void onCancelled(AdControllerBase adControllerBase, String str) {
                AdLog.dTagged("MaxRewardedAdHelper", "Task onAllTasksFinished");
                // In normal mode, and in explore mode for a unit among today's ids, loading
                // becomes true exactly when the cache is empty. In explore mode a null controller
                // leaves it unchanged.
                if (!RewardedAdHelper.this.isActiveAdCached() || (adControllerBase != null && ((BaseAdLoader) RewardedAdHelper.this).cachedAds.contains(adControllerBase.getAdUnitId()))) {
                    RewardedAdHelper.this.loading = RewardedAdHelper.this.cachedAds.isEmpty();
                }
                // Reports the all-failed outcome through onRequest, passing the reason twice; a
                // null controller is reported with an empty id.
                if (RewardedAdHelper.this.eventListener != null && RewardedAdHelper.this.loading) {
                    AdEventListener rewardListener = RewardedAdHelper.this.eventListener;
                    String adUnitId = adControllerBase != null ? adControllerBase.getAdUnitId() : "";
                    String adUnitId2 = RewardedAdHelper.this.placementName;
                    RewardedAdHelper rewardedAdHelper = RewardedAdHelper.this;
                    rewardListener.onRequest(adUnitId, str, str, adUnitId2, rewardedAdHelper.elapsedSince(rewardedAdHelper.lastLoadTime));
                }
                AdLog.d2("isAllFailed : " + RewardedAdHelper.this.loading);
            }

            @Override
            public void onFailed(AdControllerBase adControllerBase, String str) {
                AdLog.d2("Task " + adControllerBase.getLayers() + " error " + str + " Failed，Load next task");
                // A failed explore key sets loading, since the other ids are requested only after
                // it loads.
                if (RewardedAdHelper.this.isActiveAdCached() && RewardedAdHelper.this.activeAdKey.equals(adControllerBase.getAdUnitId())) {
                    RewardedAdHelper.this.loading = true;
                }
            }
        });
    }

    public final void removeCachedIds(List list) {
        // Removes one occurrence of each cached unit id from the list.
        if (!this.cachedAds.isEmpty()) {
            for (AdControllerBase adControllerBase : (CopyOnWriteArrayList<AdControllerBase>) this.cachedAds) {
                list.remove(adControllerBase.getAdUnitId());
            }
        }
    }

    public final List buildRequestIds() {
        // Ids already cached are not requested again. In explore mode an uncached explore key is
        // requested alone and the rest follow from onLoaded; for example [X,Y,K] with nothing
        // cached requests only K.
        ArrayList arrayList = new ArrayList(this.adUnitIds);
        removeCachedIds(arrayList);
        if (isActiveAdCached() && arrayList.contains(this.activeAdKey)) {
            arrayList.clear();
            arrayList.add(this.activeAdKey);
        }
        return wrapIds(arrayList);
    }
}
