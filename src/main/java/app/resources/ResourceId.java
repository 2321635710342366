/*
 * Holds int view identifiers: twenty letter-named fields set in a static initializer, then 182
 * named compile-time constants. Reading a letter-named field initializes the class and fetches its
 * value at run time. The named ones are inlined by the compiler and never trigger initialization.
 * The named values run consecutively from 2131362357 to 2131362538, no letter-named value falls in
 * that range, and the letter-named values are all distinct, so no two fields share a value.
 */
package app.resources;

/**
 * Abstract, so it cannot be instantiated directly; everything here is static and shared by all
 * readers.
 */
public abstract class ResourceId {

    /**
     * The twenty fields viewIdA to viewIdT are blank finals: Java requires each to be assigned
     * exactly once in the static block, so dropping or repeating an assignment there fails
     * compilation, and as non-constant expressions they cannot label switch cases.
     */
    public static final int viewIdA;
    public static final int viewIdB;
    public static final int viewIdC;
    public static final int viewIdD;
    public static final int viewIdE;
    public static final int viewIdF;
    public static final int viewIdG;
    public static final int viewIdH;
    public static final int viewIdI;
    public static final int viewIdJ;
    public static final int viewIdK;
    public static final int viewIdL;
    public static final int viewIdM;
    public static final int viewIdN;
    public static final int viewIdO;
    public static final int viewIdP;
    public static final int viewIdQ;
    public static final int viewIdR;
    public static final int viewIdS;
    public static final int viewIdT;

    static {
        // Assigned in strictly ascending order from 2131361870 to 2131362905, with uneven gaps:
        // viewIdA to viewIdB is 2, while viewIdE (2131361969) to viewIdF (2131362186) jumps by
        // 217.
        viewIdA = 2131361870;
        viewIdB = 2131361872;
        viewIdC = 2131361877;
        viewIdD = 2131361878;
        viewIdE = 2131361969;
        viewIdF = 2131362186;
        // viewIdG and viewIdH, 2131362306 and 2131362307, are the closest letter-named values
        // below the named run, which begins 50 higher at 2131362357.
        viewIdG = 2131362306;
        viewIdH = 2131362307;
        // viewIdI, 2131362647, is the first letter-named value above the named run's end, 109 past
        // 2131362538.
        viewIdI = 2131362647;
        viewIdJ = 2131362648;
        viewIdK = 2131362650;
        viewIdL = 2131362653;
        viewIdM = 2131362654;
        viewIdN = 2131362655;
        viewIdO = 2131362657;
        viewIdP = 2131362659;
        viewIdQ = 2131362738;
        viewIdR = 2131362739;
        viewIdS = 2131362903;
        // The block runs once, when the class is first initialized; every later read of viewIdA to
        // viewIdT sees these values.
        viewIdT = 2131362905;
    }

    /**
     * First of the named consecutive run: each later field is one greater, so
     * mbridge_alertview_contentview is 2131362358 and the 182nd field, mbridge_windwv_content_rl,
     * is 2131362357 + 181 = 2131362538.
     */
    public static final int mbridge_alertview_close_button = 2131362357;

    public static final int mbridge_alertview_contentview = 2131362358;

    public static final int mbridge_alertview_continue_button = 2131362359;

    public static final int mbridge_alertview_titleview = 2131362360;

    public static final int mbridge_animation_click_view = 2131362361;

    /**
     * The seven mbridge_bottom_ fields (2131362362 to 2131362368) share suffixes, in the same
     * order, with the seven mbridge_top_ fields further down (2131362496 to 2131362502); each top
     * value is its bottom counterpart plus 134.
     */
    public static final int mbridge_bottom_finger_bg = 2131362362;

    public static final int mbridge_bottom_icon_iv = 2131362363;

    public static final int mbridge_bottom_item_rl = 2131362364;

    public static final int mbridge_bottom_iv = 2131362365;

    public static final int mbridge_bottom_play_bg = 2131362366;

    public static final int mbridge_bottom_ration = 2131362367;

    public static final int mbridge_bottom_title_tv = 2131362368;

    /**
     * ResourceLayout also declares mbridge_bt_container, with 2131558557 instead of 2131362369;
     * both are plain int, so only the class qualifier decides which value a caller gets and the
     * compiler cannot tell them apart.
     */
    public static final int mbridge_bt_container = 2131362369;

    public static final int mbridge_bt_container_root = 2131362370;

    public static final int mbridge_center_view = 2131362371;

    public static final int mbridge_choice_frl = 2131362372;

    public static final int mbridge_choice_one_countdown_tv = 2131362373;

    public static final int mbridge_cta_layout = 2131362374;

    public static final int mbridge_ec_layout_center = 2131362375;

    public static final int mbridge_ec_layout_top = 2131362376;

    public static final int mbridge_full_animation_content = 2131362377;

    public static final int mbridge_full_animation_player = 2131362378;

    public static final int mbridge_full_iv_close = 2131362379;

    public static final int mbridge_full_pb_loading = 2131362380;

    public static final int mbridge_full_player_parent = 2131362381;

    public static final int mbridge_full_rl_close = 2131362382;

    public static final int mbridge_full_rl_playcontainer = 2131362383;

    public static final int mbridge_full_tv_display_content = 2131362384;

    public static final int mbridge_full_tv_display_description = 2131362385;

    public static final int mbridge_full_tv_display_icon = 2131362386;

    public static final int mbridge_full_tv_display_title = 2131362387;

    public static final int mbridge_full_tv_feeds_star = 2131362388;

    public static final int mbridge_full_tv_install = 2131362389;

    public static final int mbridge_interstitial_pb = 2131362390;

    public static final int mbridge_iv_adbanner = 2131362391;

    public static final int mbridge_iv_adbanner_bg = 2131362392;

    public static final int mbridge_iv_appicon = 2131362393;

    public static final int mbridge_iv_close = 2131362394;

    public static final int mbridge_iv_flag = 2131362395;

    public static final int mbridge_iv_icon = 2131362396;

    public static final int mbridge_iv_iconbg = 2131362397;

    public static final int mbridge_iv_link = 2131362398;

    public static final int mbridge_iv_logo = 2131362399;

    public static final int mbridge_iv_pause = 2131362400;

    public static final int mbridge_iv_play = 2131362401;

    public static final int mbridge_iv_playend_pic = 2131362402;

    public static final int mbridge_iv_sound = 2131362403;

    public static final int mbridge_iv_sound_animation = 2131362404;

    public static final int mbridge_iv_vastclose = 2131362405;

    public static final int mbridge_iv_vastok = 2131362406;

    public static final int mbridge_layout_bottomLayout = 2131362407;

    public static final int mbridge_ll_loading = 2131362408;

    public static final int mbridge_ll_playerview_container = 2131362409;

    public static final int mbridge_lv_desc_tv = 2131362410;

    public static final int mbridge_lv_icon_iv = 2131362411;

    public static final int mbridge_lv_item_rl = 2131362412;

    public static final int mbridge_lv_iv = 2131362413;

    public static final int mbridge_lv_iv_bg = 2131362414;

    public static final int mbridge_lv_iv_burl = 2131362415;

    public static final int mbridge_lv_iv_cover = 2131362416;

    public static final int mbridge_lv_sv_starlevel = 2131362417;

    public static final int mbridge_lv_title_tv = 2131362418;

    public static final int mbridge_lv_tv_install = 2131362419;

    public static final int mbridge_more_offer_ll_item = 2131362420;

    public static final int mbridge_moreoffer_hls = 2131362421;

    public static final int mbridge_my_big_img = 2131362422;

    public static final int mbridge_native_ec_controller = 2131362423;

    public static final int mbridge_native_ec_layer_layout = 2131362424;

    public static final int mbridge_native_ec_layout = 2131362425;

    public static final int mbridge_native_ec_rl = 2131362426;

    public static final int mbridge_native_endcard_feed_btn = 2131362427;

    public static final int mbridge_native_order_camp_controller = 2131362428;

    public static final int mbridge_native_order_camp_feed_btn = 2131362429;

    public static final int mbridge_native_pb = 2131362430;

    public static final int mbridge_native_rl_root = 2131362431;

    public static final int mbridge_nativex_webview_layout = 2131362432;

    public static final int mbridge_nativex_webview_layout_webview = 2131362433;

    public static final int mbridge_order_view_h_lv = 2131362434;

    public static final int mbridge_order_view_iv_close = 2131362435;

    public static final int mbridge_order_view_lv = 2131362436;

    public static final int mbridge_order_viewed_tv = 2131362437;

    public static final int mbridge_playercommon_ll_loading = 2131362438;

    public static final int mbridge_playercommon_ll_sur_container = 2131362439;

    public static final int mbridge_playercommon_rl_root = 2131362440;

    public static final int mbridge_progress = 2131362441;

    /**
     * mbridge_progress, mbridge_progressBar and mbridge_progressBar1 are three separate values,
     * 2131362441 to 2131362443, so they are not interchangeable despite their similar names.
     */
    public static final int mbridge_progressBar = 2131362442;

    public static final int mbridge_progressBar1 = 2131362443;

    public static final int mbridge_reward_bottom_layout = 2131362444;

    public static final int mbridge_reward_bottom_widget = 2131362445;

    public static final int mbridge_reward_choice_one_like_iv = 2131362446;

    public static final int mbridge_reward_click_tv = 2131362447;

    public static final int mbridge_reward_cta_layout = 2131362448;

    public static final int mbridge_reward_desc_tv = 2131362449;

    public static final int mbridge_reward_end_card_item_iv = 2131362450;

    public static final int mbridge_reward_end_card_item_title_tv = 2131362451;

    public static final int mbridge_reward_end_card_like_tv = 2131362452;

    public static final int mbridge_reward_end_card_more_offer_rl = 2131362453;

    public static final int mbridge_reward_end_card_offer_title_rl = 2131362454;

    public static final int mbridge_reward_header_layout = 2131362455;

    public static final int mbridge_reward_icon_riv = 2131362456;

    public static final int mbridge_reward_logo_iv = 2131362457;

    public static final int mbridge_reward_popview = 2131362458;

    public static final int mbridge_reward_root_container = 2131362459;

    public static final int mbridge_reward_scale_webview_layout = 2131362460;

    public static final int mbridge_reward_segment_progressbar = 2131362461;

    public static final int mbridge_reward_stars_mllv = 2131362462;

    public static final int mbridge_reward_title_tv = 2131362463;

    public static final int mbridge_rl_content = 2131362464;

    public static final int mbridge_rl_mediaview_root = 2131362465;

    public static final int mbridge_rl_playing_close = 2131362466;

    public static final int mbridge_sound_switch = 2131362467;

    public static final int mbridge_splash_feedback = 2131362468;

    public static final int mbridge_splash_iv_foregroundimage = 2131362469;

    public static final int mbridge_splash_iv_icon = 2131362470;

    public static final int mbridge_splash_iv_image = 2131362471;

    public static final int mbridge_splash_iv_image_bg = 2131362472;

    public static final int mbridge_splash_iv_link = 2131362473;

    public static final int mbridge_splash_landscape_foreground = 2131362474;

    public static final int mbridge_splash_layout_appinfo = 2131362475;

    public static final int mbridge_splash_layout_foreground = 2131362476;

    public static final int mbridge_splash_topcontroller = 2131362477;

    public static final int mbridge_splash_tv_adcircle = 2131362478;

    public static final int mbridge_splash_tv_adrect = 2131362479;

    public static final int mbridge_splash_tv_app_desc = 2131362480;

    public static final int mbridge_splash_tv_appinfo = 2131362481;

    public static final int mbridge_splash_tv_click = 2131362482;

    public static final int mbridge_splash_tv_permission = 2131362483;

    public static final int mbridge_splash_tv_privacy = 2131362484;

    public static final int mbridge_splash_tv_skip = 2131362485;

    public static final int mbridge_splash_tv_title = 2131362486;

    /**
     * mbridge_sv_starlevel (2131362487) is a different value from mbridge_lv_sv_starlevel
     * (2131362417), 70 apart.
     */
    public static final int mbridge_sv_starlevel = 2131362487;

    public static final int mbridge_tag_icon = 2131362488;

    public static final int mbridge_tag_title = 2131362489;

    public static final int mbridge_temp_container = 2131362490;

    public static final int mbridge_textView = 2131362491;

    public static final int mbridge_text_layout = 2131362492;

    public static final int mbridge_textureview = 2131362493;

    public static final int mbridge_title_layout = 2131362494;

    public static final int mbridge_top_control = 2131362495;

    public static final int mbridge_top_finger_bg = 2131362496;

    public static final int mbridge_top_icon_iv = 2131362497;

    public static final int mbridge_top_item_rl = 2131362498;

    public static final int mbridge_top_iv = 2131362499;

    public static final int mbridge_top_play_bg = 2131362500;

    public static final int mbridge_top_ration = 2131362501;

    public static final int mbridge_top_title_tv = 2131362502;

    public static final int mbridge_tv_appdesc = 2131362503;

    public static final int mbridge_tv_apptitle = 2131362504;

    public static final int mbridge_tv_count = 2131362505;

    public static final int mbridge_tv_cta = 2131362506;

    public static final int mbridge_tv_desc = 2131362507;

    public static final int mbridge_tv_flag = 2131362508;

    public static final int mbridge_tv_install = 2131362509;

    public static final int mbridge_tv_number = 2131362510;

    public static final int mbridge_tv_number_layout = 2131362511;

    public static final int mbridge_tv_reward_status = 2131362512;

    public static final int mbridge_tv_title = 2131362513;

    public static final int mbridge_tv_vasttag = 2131362514;

    public static final int mbridge_tv_vasttitle = 2131362515;

    public static final int mbridge_vec_btn = 2131362516;

    public static final int mbridge_vec_iv_close = 2131362517;

    public static final int mbridge_vec_iv_icon = 2131362518;

    public static final int mbridge_vec_tv_desc = 2131362519;

    public static final int mbridge_vec_tv_title = 2131362520;

    public static final int mbridge_vfpv = 2131362521;

    public static final int mbridge_vfpv_fl = 2131362522;

    /**
     * These six mbridge_video_common_alertview_ fields (2131362523 to 2131362528) are distinct
     * from the four mbridge_alertview_ fields at the start of the run (2131362357 to 2131362360).
     */
    public static final int mbridge_video_common_alertview_cancel_button = 2131362523;

    public static final int mbridge_video_common_alertview_confirm_button = 2131362524;

    public static final int mbridge_video_common_alertview_contentview = 2131362525;

    public static final int mbridge_video_common_alertview_contentview_scrollview = 2131362526;

    public static final int mbridge_video_common_alertview_private_action_button = 2131362527;

    public static final int mbridge_video_common_alertview_titleview = 2131362528;

    public static final int mbridge_video_progress_bar = 2131362529;

    public static final int mbridge_video_templete_container = 2131362530;

    public static final int mbridge_video_templete_progressbar = 2131362531;

    public static final int mbridge_video_templete_videoview = 2131362532;

    public static final int mbridge_video_templete_webview_parent = 2131362533;

    public static final int mbridge_videoview_bg = 2131362534;

    public static final int mbridge_view_cover = 2131362535;

    public static final int mbridge_viewgroup_ctaroot = 2131362536;

    public static final int mbridge_windwv_close = 2131362537;

    /**
     * Last of the named run; from 2131362539 up to 2131362646, just below viewIdI, no field in
     * this class holds a value, 108 values in all.
     */
    public static final int mbridge_windwv_content_rl = 2131362538;

}
