package adunits;

import java.util.HashMap;
import java.util.Map;

/** Ad unit ids by key: max_banner, max_interstitial, max_reward and the same with admob_. */
public class AdUnitConfig {
    private final Map<String, String> unitIds;

    public AdUnitConfig(Map<String, String> unitIds) {
        this.unitIds = new HashMap<>(unitIds);
    }

    /** The unit id under key, or null when none is set. */
    public String get(String key) {
        return unitIds.get(key);
    }
}
