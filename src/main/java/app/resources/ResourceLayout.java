/*
 * Holds int layout identifiers: nine letter-named blank finals set in a static initializer, and 46
 * compile-time constants running consecutively from 2131558555 to 2131558600. Six letter-named
 * values sit below that run and three above it, so every field has its own value. The compile-time
 * constants are inlined into callers. The initializer-assigned fields are read at run time and
 * initialize the class on first read.
 */
package app.resources;

public abstract class ResourceLayout {

    /**
     * Blank finals: each must be assigned exactly once in the static block, and since they are not
     * constant expressions they cannot serve as switch case labels.
     */
    public static final int layoutIdA;
    public static final int layoutIdB;
    public static final int layoutIdC;
    public static final int layoutIdD;
    public static final int layoutIdE;
    public static final int layoutIdF;
    public static final int layoutIdG;
    public static final int layoutIdH;
    public static final int layoutIdI;

    static {
        // layoutIdA at 2131558431 is 86 below layoutIdB; layoutIdB through layoutIdF then step by
        // one, 2131558517 to 2131558521, all below the named run.
        layoutIdA = 2131558431;
        layoutIdB = 2131558517;
        layoutIdC = 2131558518;
        layoutIdD = 2131558519;
        layoutIdE = 2131558520;
        layoutIdF = 2131558521;
        // layoutIdG starts 79 past the named run's end (2131558600); layoutIdI is layoutIdH + 3,
        // leaving 2131558681 and 2131558682 unused here.
        layoutIdG = 2131558679;
        layoutIdH = 2131558680;
        layoutIdI = 2131558683;
    }

    /**
     * First of the consecutive run; for example the 17th field,
     * mbridge_reward_activity_video_templete, is 2131558555 + 16 = 2131558571.
     */
    public static final int mbridge_activity = 2131558555;

    public static final int mbridge_alertview_layout = 2131558556;

    /**
     * ResourceId has a field with this same name but the value 2131362369; the int types match, so
     * the qualifying class alone selects which one is used.
     */
    public static final int mbridge_bt_container = 2131558557;

    public static final int mbridge_cm_alertview = 2131558558;

    public static final int mbridge_cm_feedback_notice_layout = 2131558559;

    public static final int mbridge_cm_feedbackview = 2131558560;

    public static final int mbridge_cm_loading_layout = 2131558561;

    public static final int mbridge_more_offer_activity = 2131558562;

    public static final int mbridge_nativex_fullbasescreen = 2131558563;

    public static final int mbridge_nativex_fullscreen_top = 2131558564;

    public static final int mbridge_nativex_mbmediaview = 2131558565;

    public static final int mbridge_nativex_playerview = 2131558566;

    public static final int mbridge_order_layout_item = 2131558567;

    public static final int mbridge_order_layout_list_landscape = 2131558568;

    public static final int mbridge_order_layout_list_portrait = 2131558569;

    public static final int mbridge_playercommon_player_view = 2131558570;

    public static final int mbridge_reward_activity_video_templete = 2131558571;

    public static final int mbridge_reward_activity_video_templete_transparent = 2131558572;

    public static final int mbridge_reward_clickable_cta = 2131558573;

    /**
     * Each _1302 entry follows its base name directly and is one greater: landscape 2131558574 and
     * 2131558575, portrait 2131558576 and 2131558577.
     */
    public static final int mbridge_reward_end_card_layout_landscape = 2131558574;

    public static final int mbridge_reward_end_card_layout_landscape_1302 = 2131558575;

    public static final int mbridge_reward_end_card_layout_portrait = 2131558576;

    public static final int mbridge_reward_end_card_layout_portrait_1302 = 2131558577;

    public static final int mbridge_reward_end_card_more_offer_item = 2131558578;

    public static final int mbridge_reward_endcard_h5 = 2131558579;

    public static final int mbridge_reward_endcard_native_half_landscape = 2131558580;

    public static final int mbridge_reward_endcard_native_half_portrait = 2131558581;

    public static final int mbridge_reward_endcard_native_hor = 2131558582;

    public static final int mbridge_reward_endcard_native_land = 2131558583;

    public static final int mbridge_reward_endcard_vast = 2131558584;

    /**
     * mbridge_reward_layer_floor and its five numbered variants take 2131558585 to 2131558590,
     * with _bottom and _half_portrait following at 2131558591 and 2131558592.
     */
    public static final int mbridge_reward_layer_floor = 2131558585;

    public static final int mbridge_reward_layer_floor_302 = 2131558586;

    public static final int mbridge_reward_layer_floor_5002010 = 2131558587;

    public static final int mbridge_reward_layer_floor_802 = 2131558588;

    public static final int mbridge_reward_layer_floor_902 = 2131558589;

    public static final int mbridge_reward_layer_floor_904 = 2131558590;

    public static final int mbridge_reward_layer_floor_bottom = 2131558591;

    public static final int mbridge_reward_layer_floor_half_portrait = 2131558592;

    public static final int mbridge_reward_more_offer_view = 2131558593;

    public static final int mbridge_reward_videoend_cover = 2131558594;

    public static final int mbridge_reward_videoview_item = 2131558595;

    public static final int mbridge_reward_view_tag_item = 2131558596;

    public static final int mbridge_same_choice_one_layout_landscape = 2131558597;

    public static final int mbridge_same_choice_one_layout_portrait = 2131558598;

    public static final int mbridge_splash_landscape = 2131558599;

    /**
     * Last of the run, 2131558555 + 45 = 2131558600; layoutIdG is the next value above it in this
     * class.
     */
    public static final int mbridge_splash_portrait = 2131558600;

}
