package adunits;

import com.teltano.sugar.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad unit ids by key (max_banner, max_interstitial, max_reward and the same with admob_), and the
 * ad settings the controllers read ("bottom", "blockBannerOnAnr"), from the map or else from
 * remote config.
 */
public class AdUnitConfig {
    private final Map<String, String> unitIds;

    public AdUnitConfig(Map<String, String> unitIds) {
        this.unitIds = new HashMap<>(unitIds);
    }

    /** The unit id under key, or null when none is set. */
    public String get(String key) {
        return unitIds.get(key);
    }

    private String value(String key) {
        String value = unitIds.get(key);
        return value != null ? value : RemoteConfig.getString(key);
    }

    /** 0 when the value is missing or not a number. */
    public int getInt(String key) {
        try {
            return Integer.parseInt(value(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }
}
