/*
 * Decides which user-value segment number applies to each ad unit. Default segments come from a
 * JSON object in the app's manifest metadata, loaded by initWithCurrentContext. Live values come
 * from the strategy returned by DisplayModeManager, and a nonzero strategy answer overrides the
 * default. initFromFirebase copies six remote config values into UserValuePreferences and then
 * notifies the strategy through refreshSegments. Errors along these paths are logged and reported
 * through AdEventReporter rather than thrown.
 */
package ads.mediation;

import android.content.Context;
import android.text.TextUtils;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.sdk.SdkCore;

import com.prilaren.ad.config.OxRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserValueSegmentManager {
    public static volatile UserValueSegmentManager instance;
    
    public final Map segmentCache = new HashMap<>();
    // 默认segment值，key为adUnitId
    public final Map segmentsByAdUnit = new HashMap<>();
    /**
     * Checked by initFromFirebase, which returns at once when it is true.
     */
    public boolean initialized = false;

    public static UserValueSegmentManager getInstance() {
        if (instance == null) {
            synchronized (UserValueSegmentManager.class) {
                if (instance == null) {
                    instance = new UserValueSegmentManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查指定adUnitId是否有默认的segment值
     * @param adUnitId 广告单元ID
     * @return 如果有默认的segment值则返回该值，否则返回0
     */
    public final int getCachedSegment(String adUnitId) {
        // When the per-unit flag stored under defaultSegmentKey plus the ad unit id is true, the
        // metadata default is ignored and this returns 0.
        boolean needReset = UserValuePreferences.getInstance().getBoolean(UserValueKeys.defaultSegmentKey + adUnitId, false);

        if (segmentsByAdUnit.containsKey(adUnitId) && !needReset) {
            Integer cachedSegment = (Integer) segmentsByAdUnit.get(adUnitId);
            return cachedSegment != null ? cachedSegment : 0;
        }
        return 0;
    }

    /**
     * 从MetaData加载默认Segment配置
     * @param context 上下文
     */
    public final void loadDefaultSegments(Context context) {
        // Expects a JSON object mapping ad unit ids to segment numbers, for example
        // {'unitA':'3','unitB':2}.
        String rawString = DeviceInfo.getMetaDataString(context, "ox.sdk.user.value.default.segment");

        if (!TextUtils.isEmpty(rawString)) {
            // Single quotes become double quotes so the metadata value parses as JSON. This also
            // changes any apostrophe inside an id.
            String formattedString = rawString.replace('\'', '"');

            try {
                JSONObject jsonObject = new JSONObject(formattedString);
                Iterator<String> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String adUnitId = keys.next();
                    // getString also accepts numeric JSON values by turning them into text, which
                    // parseInt then reads.
                    String segmentValue = jsonObject.getString(adUnitId);

                    AdLog.dTagged("OxUserValueManager", adUnitId + " -> " + segmentValue);

                    // A non-numeric value makes parseInt throw NumberFormatException, which the
                    // catch below takes; entries parsed before it stay stored.
                    segmentsByAdUnit.put(adUnitId, Integer.parseInt(segmentValue));
                }
            } catch (JSONException | NumberFormatException e) {
                AdLog.dTagged("OxUserValueManager", e.getMessage());

                // The error is reported together with the stored order and function values.
                AdEventReporter.reportAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Default Segment Error");
            }
        }
    }

    /**
     * 获取指定广告单元ID的segment值
     * @param adUnitId 广告单元ID
     * @return segment值，如果没有则返回默认segment值
     */
    public int getSegmentByAdUnitId(String adUnitId) {
        // The default is read before the strategy is asked, so it is available as the fallback on
        // every path, including the exception path.
        int cachedSegment = getCachedSegment(adUnitId);

        try {
            AdRequestHandler strategy = DisplayModeManager.getInstance().getStrategy();

            if (strategy != null) {
                int segment = strategy.getPriority(adUnitId);

                AdLog.dTagged("OxUserValueManager", "getSegmentByAdUnitID segment == " + segment);

                // A strategy answer of 0 counts as no answer. Example: strategy 0 with default 4
                // returns 4, and strategy 7 returns 7 whatever the default. Negative strategy
                // answers are returned as they are.
                if (segment != 0) {
                    return segment;
                }
            }

            return cachedSegment;
        } catch (Exception e) {
            AdLog.dTagged("OxUserValueManager", "getSegmentByAdUnitID : " + e.getMessage());

            AdEventReporter.reportAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "Get Waterfall By Ecpm Error : " + e.getMessage());

            return cachedSegment;
        }
    }

    /**
     * 获取所有广告单元ID的segment值列表，用于初始化SDK
     * @return segment值列表，只包含有效值(大于0)
     */
    public List getSegmentsForInitSdk() {
        List segmentList = new ArrayList<>();

        if (!segmentsByAdUnit.isEmpty()) {
            // Only ad units present in the metadata defaults are visited, so loadDefaultSegments
            // must run first or the list stays empty. Two units with the same segment add it
            // twice.
            for (Map.Entry entry : ((Set<Map.Entry>) segmentsByAdUnit.entrySet())) {
                int segmentByAdUnitID = getSegmentByAdUnitId((String) entry.getKey());

                AdLog.dTagged("OxUserValueManager", "getSegmentForInitSdk segmentByAdUnitID : " + segmentByAdUnitID);

                // Zero and negative segments are dropped.
                if (segmentByAdUnitID > 0) {
                    segmentList.add(segmentByAdUnitID);
                }
            }
        }

        return segmentList;
    }

    public final void refreshSegments() {
        // With no current strategy, nothing happens.
        AdRequestHandler strategy = DisplayModeManager.getInstance().getStrategy();

        if (strategy != null) {
            strategy.onAdReady();
        }
    }

    public void initFromFirebase(Context context) {
        try {
            AdLog.dTagged("OxUserValueManager", "initPeriodsByFirebase context : " + context);

            if (initialized) {
                return;
            }

            // With a null context, the setters below run without this initialization step.
            if (context != null) {
                UserValuePreferences.getInstance().initialize(context);
            }

            // Read Firebase Config
            String order = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Order", "");
            String function = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Function", "");
            // Missing remote values fall back to empty strings and 0.0. The factor is narrowed to
            // float when stored.
            double adUserValueFactor = OxRemoteConfig.getInstance().defaultRemoteConfig().getDouble("Ad_User_Value_Factor", 0.0);
            String durationPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Duration", "");
            String quantityPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Quantity", "");
            String summaryPeriods = OxRemoteConfig.getInstance().defaultRemoteConfig().getString("Ad_User_Value_Summary", "");

            AdLog.dTagged("OxUserValueManager", "initPeriodsByFirebase Firebase Config [order : " + order + ", function : " + function + ", factor : " + adUserValueFactor + ", durationPeriods : " + durationPeriods + ", quantityPeriods : " + quantityPeriods + ", summaryPeriods : " + summaryPeriods + "]");

            UserValuePreferences.getInstance().setOrder(order);
            UserValuePreferences.getInstance().setFunction(function);
            UserValuePreferences.getInstance().setUvFactor((float) adUserValueFactor);
            UserValuePreferences.getInstance().setDuration(durationPeriods);
            UserValuePreferences.getInstance().setQuantity(quantityPeriods);
            UserValuePreferences.getInstance().setSummary(summaryPeriods);

            // Called only after all six values have been stored.
            refreshSegments();
        } catch (Exception e) {
            AdLog.dTagged("OxUserValueManager", "initPeriodsByFirebase : " + e.getMessage());

            AdEventReporter.reportAdUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "UserValue Firebase Error : " + e.getMessage());
        }
    }

    /**
     * 使用当前SdkCore的context初始化
     */
    public void initWithCurrentContext() {
        Context context = SdkCore.getInstance().getContext();

        // A null SdkCore context skips both preference setup and default loading, leaving
        // segmentsByAdUnit empty unless it was filled earlier.
        if (context != null) {
            UserValuePreferences.getInstance().initialize(context);
            loadDefaultSegments(context);
        }
    }
}
