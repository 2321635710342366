/*
 * Holds fixed lists of event names used for reporting, and answers two lookups: whether a name is
 * a lifetime-value event, and which top-percent name matches a rank from 1 to 6. The static block
 * files the ad, consent and test lists under group keys 1, 2 and 3, then fills the lifetime-value
 * list, which is in no group.
 */
package ads.mediation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdEventNames {
    public static final List adEventNames = Arrays.asList(new String[]{"Init_Sdk", "Ad_Request", "Ad_Adapter_Request", "Ad_Loaded", "Ad_Adapter_Loaded", "Ad_Failed", "Ad_Adapter_Failed", "Ad_Show", "Ad_Showing", "Ad_Impression", "Ad_Adapter_Impression", "Ad_Show_Failed", "Ad_Adapter_Show_Failed", "Ad_Click", "Ad_Adapter_Click", "Ad_Close", "Ad_Adapter_Close", "Ad_GottenCredit", "Ad_Adapter_GottenCredit", "Aps_Finish", "Aps_Request", "Ad_User_Value_Error", "Ad_User_Value", "Ad_User_Value_Segment", "Delete_Expire_Ad", "Delete_Replace_Ad"});
    public static final List consentEventNames = Arrays.asList(new String[]{"show_sdk_consent_privacy", "click_sdk_consent_back_key", "click_sdk_consent_save_accept", "click_sdk_consent_save_reject", "click_sdk_consent_more", "consent_gdpr_yes", "consent_gdpr_no", "show_sdk_consent_option", "show_sdk_consent_init"});
    /**
     * Assigned in the static block. It starts with the same six top-percent names as
     * ltvTopPercentNames, adds revenue and other names after them, and is the list isLtvEvent
     * searches.
     */
    public static final List ltvEventNames;
    public static final List ltvTopPercentNames = Arrays.asList(new String[]{"AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent"});
    public static final List testEventNames = Arrays.asList(new String[]{"Ad_Adapter_Close_Test", "Ad_Activity_Record_Test", "Ad_Firebase_Config_Change", "Ad_Get_Install_Day_Error"});
    /**
     * Maps a group number to its name list; sized for the three groups added below, with the int
     * keys boxed to Integer.
     */
    public static final Map eventGroups = new HashMap(3);

    static {
        eventGroups.put(1, adEventNames);
        eventGroups.put(2, consentEventNames);
        eventGroups.put(3, testEventNames);
        ltvEventNames = Arrays.asList(new String[]{"AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent", "Ad_Impression_Revenue", "Total_Ads_Revenue_001", "Total_Ads_Revenue_m", "Total_Ads_Revenue_n", "Ad_Memory_Limited", "Listener_Interrupt"});
    }

    public static boolean isLtvEvent(String str) {
        return ltvEventNames.contains(str);
    }

    /**
     * Ranks 1 to 6 map in order to the 10 to 60 percent names, so 3 gives the Top30Percent name;
     * 0, 7 or any other value gives null.
     */
    public static String getLtvEventName(int i) {
        if (i == 1) {
            return "AdLTV_OneDay_Top10Percent";
        }
        if (i == 2) {
            return "AdLTV_OneDay_Top20Percent";
        }
        if (i == 3) {
            return "AdLTV_OneDay_Top30Percent";
        }
        if (i == 4) {
            return "AdLTV_OneDay_Top40Percent";
        }
        if (i == 5) {
            return "AdLTV_OneDay_Top50Percent";
        }
        if (i != 6) {
            return null;
        }
        return "AdLTV_OneDay_Top60Percent";
    }
}
