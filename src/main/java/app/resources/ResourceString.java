/*
 * Holds int string identifiers: five letter-named fields set at class initialization and 26
 * compile-time constants running consecutively from 2131951921 to 2131951946. All five
 * letter-named values lie above that run, so no two fields share a value.
 */
package app.resources;

public abstract class ResourceString {

    /**
     * As blank finals these are read from this class at run time rather than inlined, so callers
     * pick up changed values without recompiling, but they cannot be switch case labels.
     */
    public static final int stringIdA;
    public static final int stringIdB;
    public static final int stringIdC;
    public static final int stringIdD;
    public static final int stringIdE;

    static {
        // stringIdA to stringIdC are consecutive, 2131952093 to 2131952095; stringIdD jumps 7 to
        // 2131952102 and stringIdE follows at 2131952103.
        stringIdA = 2131952093;
        stringIdB = 2131952094;
        stringIdC = 2131952095;
        stringIdD = 2131952102;
        stringIdE = 2131952103;
    }

    /**
     * First of the consecutive run; the 13th field, mbridge_reward_appdesc, is 2131951921 + 12 =
     * 2131951933.
     */
    public static final int mbridge_cm_feedback_btn_text = 2131951921;

    public static final int mbridge_cm_feedback_dialog_close_close = 2131951922;

    public static final int mbridge_cm_feedback_dialog_close_submit = 2131951923;

    public static final int mbridge_cm_feedback_dialog_content_fraud = 2131951924;

    public static final int mbridge_cm_feedback_dialog_content_misleading = 2131951925;

    public static final int mbridge_cm_feedback_dialog_content_not_play = 2131951926;

    public static final int mbridge_cm_feedback_dialog_content_other = 2131951927;

    public static final int mbridge_cm_feedback_dialog_content_por_violence = 2131951928;

    public static final int mbridge_cm_feedback_dialog_content_sound_problems = 2131951929;

    public static final int mbridge_cm_feedback_dialog_privacy_des = 2131951930;

    public static final int mbridge_cm_feedback_dialog_submit_notice = 2131951931;

    public static final int mbridge_cm_feedback_dialog_title = 2131951932;

    public static final int mbridge_reward_appdesc = 2131951933;

    public static final int mbridge_reward_apptitle = 2131951934;

    public static final int mbridge_reward_clickable_cta_btntext = 2131951935;

    public static final int mbridge_reward_endcard_ad = 2131951936;

    public static final int mbridge_reward_endcard_vast_notice = 2131951937;

    public static final int mbridge_reward_heat_count_unit = 2131951938;

    public static final int mbridge_reward_install = 2131951939;

    public static final int mbridge_reward_video_view_reward_time_complete = 2131951940;

    public static final int mbridge_reward_video_view_reward_time_left = 2131951941;

    public static final int mbridge_reward_video_view_reward_time_left_skip_time = 2131951942;

    public static final int mbridge_reward_viewed_text_str = 2131951943;

    public static final int mbridge_splash_count_time_can_skip = 2131951944;

    public static final int mbridge_splash_count_time_can_skip_not = 2131951945;

    /**
     * Last of the run at 2131951946, 147 below stringIdA.
     */
    public static final int mbridge_splash_count_time_can_skip_s = 2131951946;

}
