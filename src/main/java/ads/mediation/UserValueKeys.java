package ads.mediation;

public abstract class UserValueKeys {
    public static String defaultSegmentKey = "is_use_def_seg";
    public static int defaultExpireSeconds = 120;
    /**
     * Suffix appended to a key in UserValueManager.getPriority.
     */
    public static String targetSegmentKey = "uv_target_segment";
    /**
     * MAX init segment that carries the user-value segments, next to 100 (app version) and 101-104
     * (keywords).
     */
    public static final int SEGMENT_KEY = 105;
}
