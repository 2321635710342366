/*
 * Reads the remote ad policy from the AdConfigAccessor singleton: each getter names one key,
 * starting with "Ox_", and a default used when the key has no value. Several methods are aliases
 * that delegate to one another and so share a key. Beyond plain lookups, the code caps how many
 * units load at once, combines a listed-formats key with the device's low-memory flag, and tests
 * bits of an int mask.
 */
package ads.config;

import ads.mediation.AdConfigAccessor;
import android.app.ActivityManager;
import android.content.Context;

import app.sdk.SdkCore;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote ad policy, read through AdConfigAccessor under the key named after each value. Every
 * default leaves the feature as the code has it with no remote value.
 */
public class AdConfig {
    /**
     * The singleton is fetched again on every call, so each getter reads whatever the accessor
     * holds at that moment.
     */
    private static AdConfigAccessor config() {
        return AdConfigAccessor.getInstance();
    }

    public static String getString(String key, String defaultValue) {
        return config().getString(key, defaultValue);
    }

    public static double getDouble(String key, double defaultValue) {
        return config().getDouble(key, defaultValue);
    }

    public static int getReloadTime() { return config().getInt("Ox_ReloadTime", 0); }
    public static int getCacheSize() { return config().getInt("Ox_CacheSize", 0); }
    public static String getDisableIsCloseReload() { return config().getString("Ox_DisableIsCloseReload", ""); }
    public static String getDisableReload() { return config().getString("Ox_DisableReload", ""); }
    /**
     * With no remote value the threshold is Integer.MAX_VALUE, the largest possible int.
     */
    public static int getMemoryThreshold() { return config().getInt("Ox_MemoryThreshold", Integer.MAX_VALUE); }
    public static int getGeoConsent() { return config().getInt("Ox_GeoConsent", 0); }
    public static int getConsentType() { return config().getInt("Ox_ConsentType", 0); }
    public static String getNative2InterIds() { return config().getString("Ox_Native2InterIds", ""); }
    /**
     * The key is built from the placement, so each placement has its own explore config under
     * "Ox_Explore_" plus that placement.
     */
    public static String getExploreConfig(String placement) { return config().getString("Ox_Explore_" + placement, ""); }
    public static String getAddInterIds() { return config().getString("Ox_AddInterIds", ""); }
    public static String getDisableInterIds() { return config().getString("Ox_DisableInterIds", ""); }
    public static String getAddRewardedIds() { return config().getString("Ox_AddRewardedIds", ""); }
    public static String getDisabledRewardedIds() { return config().getString("Ox_DisableRewardedIds", ""); }
    public static String getNativeBannerUnitId() { return config().getString("Ox_NativeBannerUnitId", ""); }

    public static String getExploreCacheModel() { return config().getString("Ox_ExploreCacheModel", ""); }
    /**
     * Both names read the same key.
     */
    public static String getExploredCacheModel() { return getExploreCacheModel(); }

    /** The number of ad units loaded at once; 0 or less loads them all. */
    public static int getParallelCount(int unitCount) {
        int count = config().getInt("Ox_ParallelCount", 0);
        // Example with unitCount 5: a remote 3 gives 3, a remote 8 is capped to 5, and 0 or a
        // negative value gives 5.
        return count <= 0 ? unitCount : Math.min(count, unitCount);
    }
    public static int getLoadThreadCount(int unitCount) { return getParallelCount(unitCount); }

    /**
     * The stored int is widened to long; 0 when unset.
     */
    public static long getLoadTimeoutMillis() { return config().getInt("Ox_AdapterTimeoutMillis", 0); }
    public static long getAdapterTimeoutMillis() { return getLoadTimeoutMillis(); }

    /**
     * True when the device is low on memory and the remote config lists the format ("banner",
     * "interstitial", "rewarded") in Ox_MemoryLimitFormats.
     */
    public static boolean isLimited(String format) {
        String formats = config().getString("Ox_MemoryLimitFormats", "");
        Context context = SdkCore.getInstance().getContext();
        // Wrapping both sides in commas matches whole entries only: formats "banner,rewarded"
        // gives ",banner,rewarded," which contains ",rewarded," but not ",reward,". With no
        // context, or a format that is not listed, the result is false and memory is never
        // queried.
        if (context == null || !("," + formats + ",").contains("," + format + ",")) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.lowMemory;
    }
    /**
     * These three names and isLimited give the same answer.
     */
    public static boolean isMemoryLimited(String format) { return isLimited(format); }
    public static boolean isMemoryLimitReached(String format) { return isLimited(format); }
    public static boolean isAdTypeDisabled(String format) { return isLimited(format); }

    /** Bits 1 banner, 2 MREC, 4 interstitial, 8 rewarded: formats whose events are not sent. */
    public static boolean isFormatEventBlocked(int bit) {
        // Example: a remote value of 12 (bits 4 and 8) blocks bit 4, since 12 & 4 == 4. An
        // argument with several bits set is blocked only when every one of those bits is set.
        return (config().getInt("Ox_BlockedEventFormats", 0) & bit) == bit;
    }
    public static int getLtvEventLevel() { return config().getInt("Ox_LtvEventLevel", 0); }

    /**
     * Returns a new empty mutable list on each call; it is not filled from the config.
     */
    public static List<String> newKeywordList() { return new ArrayList<>(); }
    public static double getMediumLtv() { return config().getDouble("Ox_MediumLtv", 0); }
    public static double getHighLtv() { return config().getDouble("Ox_HighLtv", 0); }
    public static int getKeywordFlags() { return config().getInt("Ox_KeywordFlags", 0); }
    public static int getStatusLimit() { return config().getInt("Ox_StatusLimit", 0); }
    public static String getCampaign() { return config().getString("Ox_Campaign", ""); }
}
