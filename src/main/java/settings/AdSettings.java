package settings;

/**
 * Cached ad settings; remote values are read fresh through ads.config.AdConfig, so there is no
 * cache to clear.
 */
public class AdSettings {
    public static void reset() {
    }
}
