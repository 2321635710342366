// Stand-in for ThinkingData (cn.thinkingdata.analytics.ThinkingAnalyticsSDK): the analytics server
// is remote, so each instance records the events it tracks and the user properties it sets, in
// order, in the instance that sharedInstance keeps for the app id.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThinkingAnalyticsSDK {
    private static final Map<String, ThinkingAnalyticsSDK> instances = new ConcurrentHashMap<>();
    public final String appId;
    public final String serverUrl;
    /** Each entry is {event name, properties}. */
    public final List<Object[]> tracked = new CopyOnWriteArrayList<>();
    public final List<JSONObject> userSets = new CopyOnWriteArrayList<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.appId = config.appId;
        this.serverUrl = config.serverUrl;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        return instances.computeIfAbsent(config.appId, id -> new ThinkingAnalyticsSDK(config));
    }

    /** The instance sharedInstance made for the app id, or null. */
    public static ThinkingAnalyticsSDK instanceFor(String appId) {
        return instances.get(appId);
    }

    public void track(String eventName, JSONObject properties) {
        tracked.add(new Object[]{eventName, properties});
    }

    public void user_set(JSONObject properties) {
        userSets.add(properties);
    }
}
