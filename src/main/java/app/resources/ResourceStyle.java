/*
 * Holds int style identifiers: baseStyleId, assigned at class initialization and read at run time,
 * and four inlined constants, 2132018380 to 2132018383, the lowest 862 above it.
 */
package app.resources;

public abstract class ResourceStyle {

    public static final int baseStyleId;

    static {
        baseStyleId = 2132017518;
    }

    public static final int mbridge_common_activity_style = 2132018380;

    public static final int mbridge_reward_theme = 2132018381;

    public static final int mbridge_transparent_common_activity_style = 2132018382;

    public static final int mbridge_transparent_theme = 2132018383;

}
