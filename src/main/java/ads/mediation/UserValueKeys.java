package ads.mediation;

public abstract class UserValueKeys {
    public static String defaultSegmentKey = "is_use_def_seg";
    public static int defaultExpireSeconds = 120;
    /**
     * Suffix appended to a key in UserValueManager.getPriority.
     */
    public static String targetSegmentKey = "uv_target_segment";
}
