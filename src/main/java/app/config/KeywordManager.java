/*
 * Builds the list of targeting keywords, "101:" to "104:" pairs, and keeps the user state they
 * draw on: channel, campaign, daily level and a deep-user flag. loadIfNeeded reads that state once
 * from a JSON string in shared preferences, and saveToPreferences rewrites it whenever a setter or
 * updateChannelAndCampaign changes a value. getKeywords refreshes channel and campaign, checks for
 * a day change, then assembles the keywords, each gated by a bit flag from AdConfig.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ads.mediation.AdLog;
import ads.mediation.AnalyticsHub;
import ads.mediation.LtvUtils;

import app.ads.events.AnalyticsTracker;
import app.ads.events.AttributionInfo;
import app.sdk.SdkCore;
import ads.config.AdConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordManager {
    /**
     * Created lazily in getInstance with double-checked locking.
     */
    public static volatile KeywordManager instance;
    public boolean deepUser = false;
    public boolean initialized;
    public String channel = null;
    public String campaign = null;
    public int dailyLevel = 0;

    public static KeywordManager getInstance() {
        if (instance == null) {
            synchronized (KeywordManager.class) {
                if (instance == null) {
                    instance = new KeywordManager();
                }
            }
        }
        return instance;
    }

    // Replaces every character other than ASCII letters and digits with '_'.
    public final String sanitizeKey(String str) {
        char replacement;
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Output keeps the input length, e.g. "my-camp 2" becomes "my_camp_2"; null or empty input
        // is returned unchanged.
        char[] chars = new char[str.length()];
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                chars[i] = ch;
            } else if (ch >= 'A' && ch <= 'Z') {
                chars[i] = ch;
            } else {
                if (ch < '0' || ch > '9') {
                    replacement = '_';
                } else {
                    replacement = ch;
                }
                chars[i] = replacement;
            }
        }
        return new String(chars);
    }

    public void setAdjustIdProperty() {
        String adjustId = AttributionInfo.getInstance().getAdjustId();
        if (TextUtils.isEmpty(adjustId)) {
            return;
        }
        AnalyticsTracker.getInstance().setUserProperty("adjust_id", adjustId);
        AdLog.d2("Setting Analytics User Property:adjust_id," + adjustId);
    }

    public void setLtAdValue(String str) {
        AnalyticsTracker.getInstance().setUserProperty("lt_ad_value", str);
        AdLog.d2("Setting Analytics User Property:lt_ad_value," + str);
    }

    public final List buildKeywords(Context context, boolean isNewDay) {
        boolean withinLimit;
        List keywords = AdConfig.newKeywordList();
        if (hasFlag(4)) {
            String str = "1";
            // Level 0 yields "1" on a new day and "0" otherwise, level 1 yields "1", level 2
            // yields "2", and any other level yields "unknown".
            int level = this.dailyLevel;
            if (level != 0) {
                if (level != 1) {
                    str = level != 2 ? "unknown" : "2";
                }
            } else if (!isNewDay) {
                str = "0";
            }
            keywords.add("101:" + str);
        }
        // Each keyword needs both its state and its bit: 4 for daily level, 8 for deep user, 32
        // for the status limit and 16 for the LTV tier.
        if (this.deepUser && hasFlag(8)) {
            keywords.add("102:1");
        }
        if (hasFlag(32)) {
            withinLimit = isWithinLimit();
        } else {
            withinLimit = false;
        }
        if (withinLimit) {
            keywords.add("103:1");
        }
        if (hasFlag(16)) {
            double storedLtv = LtvUtils.getStoredLtv();
            double mediumLtv = AdConfig.getMediumLtv();
            double highLtv = AdConfig.getHighLtv();
            // Tiers need medium strictly below high; e.g. medium 0.5, high 1.0 and stored 0.7 give
            // "104:2", while an equal or inverted pair adds no LTV keyword.
            if (mediumLtv < highLtv) {
                keywords.add(storedLtv < mediumLtv ? "104:1" : storedLtv < highLtv ? "104:2" : "104:3");
            } else {
                AdLog.e2("High ltv should be bigger than medium ltv");
            }
        }
        AdLog.d2("ApplovinKeywords:" + keywords);
        return keywords;
    }

    // Returns true (and resets the daily level) when the stored day number differs from today.
    public final boolean checkDailyReset(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_keywords_and_user_properties", 0);
        long lastDay = sharedPreferences.getLong("last_load_timestamp", 0L);
        // Converts epoch milliseconds to a whole UTC day count, e.g. 172,800,000 ms is 172,800 s,
        // 2,880 min, 48 h, so day 2. The "last_load_timestamp" key stores this day number, not a
        // timestamp.
        long minutes = (System.currentTimeMillis() / 1000) / 60;
        long hours = minutes / 60;
        long today = hours / 24;
        if (lastDay == today) {
            return false;
        }
        // The level is reset before the new day is stored; setDailyLevel writes the full JSON
        // state only if the level actually changed.
        setDailyLevel(0);
        sharedPreferences.edit().putLong("last_load_timestamp", today).apply();
        return true;
    }

    public final String valueOrUnknown(String str) {
        return TextUtils.isEmpty(str) ? "unknown" : str;
    }

    public String getSanitizedCampaign() {
        return sanitizeKey(this.campaign);
    }

    public String getSanitizedChannel() {
        return sanitizeKey(this.channel);
    }

    public void setDailyLevel(int level) {
        // Persists only on a real change, which avoids a preferences write on every call.
        if (level == this.dailyLevel) {
            return;
        }
        this.dailyLevel = level;
        saveToPreferences();
    }

    public void setDeepUser(boolean deepUser) {
        if (this.deepUser == deepUser) {
            return;
        }
        this.deepUser = deepUser;
        saveToPreferences();
    }

    public final void loadFromPreferences(SharedPreferences sharedPreferences) {
        String string = sharedPreferences.getString("keywords_json", null);
        if (TextUtils.isEmpty(string)) {
            return;
        }
        AdLog.d2("Applovin Keywords Initialize:" + string);
        try {
            JSONObject jSONObject = new JSONObject(string);
            // Keys are optional because org.json removes a key put with a null value, so a saved
            // null channel or campaign is simply absent and the field keeps its default.
            if (jSONObject.has("channel")) {
                this.channel = jSONObject.getString("channel");
            }
            if (jSONObject.has("campaign")) {
                this.campaign = jSONObject.getString("campaign");
            }
            if (jSONObject.has("daily_level")) {
                this.dailyLevel = jSONObject.getInt("daily_level");
            }
            if (jSONObject.has("deep_user")) {
                this.deepUser = jSONObject.getBoolean("deep_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final boolean hasFlag(int flag) {
        // Every bit of flag must be set in the configured mask, e.g. mask 20 passes flags 4 and 16
        // but not 8.
        return (AdConfig.getKeywordFlags() & flag) == flag;
    }

    public final boolean isWithinLimit() {
        int sinkStatus = AnalyticsHub.getSinkStatus();
        // A negative sink status counts as outside the limit.
        if (sinkStatus < 0) {
            return false;
        }
        return sinkStatus <= AdConfig.getStatusLimit();
    }

    public final void saveToPreferences() {
        Context context = SdkCore.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("channel", this.channel);
            jSONObject.put("campaign", this.campaign);
            jSONObject.put("daily_level", this.dailyLevel);
            jSONObject.put("deep_user", this.deepUser);
            String string = jSONObject.toString();
            context.getSharedPreferences("PrilaRen_keywords_and_user_properties", 0).edit().putString("keywords_json", string).apply();
            AdLog.d2("Applovin Keywords Changing:" + string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void updateChannelAndCampaign() {
        String campaignName = AdConfig.getCampaign();
        boolean campaignEmpty = TextUtils.isEmpty(campaignName);
        String channelName = null;
        // A configured campaign other than "default_campaign" wins, with a fixed channel.
        // Otherwise the attribution network and campaign are used if either is set; if neither is,
        // both become null and are stored as "unknown".
        if (!campaignEmpty && !TextUtils.equals(campaignName, "default_campaign")) {
            channelName = "google";
        } else if (!TextUtils.isEmpty(AttributionInfo.getInstance().getNetwork()) || !TextUtils.isEmpty(AttributionInfo.getInstance().getCampaign())) {
            channelName = AttributionInfo.getInstance().getNetwork();
            campaignName = AttributionInfo.getInstance().getCampaign();
        } else {
            campaignName = null;
        }
        // Saves only when the normalised values differ from the current ones.
        if (TextUtils.equals(valueOrUnknown(channelName), this.channel) && TextUtils.equals(valueOrUnknown(campaignName), this.campaign)) {
            return;
        }
        this.channel = valueOrUnknown(channelName);
        this.campaign = valueOrUnknown(campaignName);
        saveToPreferences();
    }

    public List getKeywords() {
        Context context = SdkCore.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // Keywords are produced only when getNetworkType returns 0; in every other case, and
        // without a context, the result is null.
        if (SdkCore.getInstance().getNetworkType(context) != 0) {
            return null;
        }
        updateChannelAndCampaign();
        // checkDailyReset runs as an argument before buildKeywords starts, so on a new day the
        // level is already 0 and isNewDay is true, giving "101:1".
        return buildKeywords(context, checkDailyReset(context));
    }

    public void loadIfNeeded(Context context) {
        // Stored state is loaded once; later calls keep the in-memory values even if the
        // preferences change.
        if (this.initialized) {
            return;
        }
        loadFromPreferences(context.getSharedPreferences("PrilaRen_keywords_and_user_properties", 0));
        this.initialized = true;
    }
}
