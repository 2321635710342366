/*
 * Collects one token per ad revenue event through a chained Builder and turns them into a map
 * keyed by event name. build hands the Builder to the private constructor. The constructor logs a
 * warning through AdLog for each token that is null or empty, then stores all eleven entries
 * anyway, so a missing token ends up as a null or empty value under its key. Callers read the
 * result with getTokens.
 */
package app.sdk;

import android.text.TextUtils;

import ads.mediation.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ad revenue event names to their tokens.
 */
public class AdRevenueEvents {
    /**
     * Maps event name to token and holds exactly eleven keys after construction; values may be
     * null or empty.
     */
    private final Map<String, String> tokens;

    /**
     * Warnings never stop construction. Example: a Builder with only setTop10Token("abc") logs ten
     * warnings and yields a map where AdLTV_OneDay_Top10Percent maps to "abc" and the other ten
     * keys map to null.
     */
    private AdRevenueEvents(Builder builder) {
        if (TextUtils.isEmpty(builder.top10Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top10Percent");
        }
        if (TextUtils.isEmpty(builder.top20Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top20Percent");
        }
        if (TextUtils.isEmpty(builder.top30Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top30Percent");
        }
        if (TextUtils.isEmpty(builder.top40Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top40Percent");
        }
        if (TextUtils.isEmpty(builder.top50Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top50Percent");
        }
        if (TextUtils.isEmpty(builder.top60Token)) {
            AdLog.w("Lack of token for event:AdLTV_OneDay_Top60Percent");
        }
        if (TextUtils.isEmpty(builder.impressionRevenueToken)) {
            AdLog.w("Lack of token for event:Ad_Impression_Revenue");
        }
        if (TextUtils.isEmpty(builder.totalRevenue001Token)) {
            AdLog.w("Lack of token for event:Total_Ads_Revenue_001");
        }
        if (TextUtils.isEmpty(builder.totalRevenueMToken)) {
            AdLog.w("Lack of token for event:Total_Ads_Revenue_m");
        }
        if (TextUtils.isEmpty(builder.totalRevenueNToken)) {
            AdLog.w("Lack of token for event:Total_Ads_Revenue_n");
        }
        if (TextUtils.isEmpty(builder.fbRevenueToken)) {
            AdLog.w("Lack of token for event:total_ads_revenue_fb");
        }
        tokens = new HashMap<>();
        tokens.put("AdLTV_OneDay_Top10Percent", builder.top10Token);
        tokens.put("AdLTV_OneDay_Top20Percent", builder.top20Token);
        tokens.put("AdLTV_OneDay_Top30Percent", builder.top30Token);
        tokens.put("AdLTV_OneDay_Top40Percent", builder.top40Token);
        tokens.put("AdLTV_OneDay_Top50Percent", builder.top50Token);
        tokens.put("AdLTV_OneDay_Top60Percent", builder.top60Token);
        tokens.put("Ad_Impression_Revenue", builder.impressionRevenueToken);
        tokens.put("Total_Ads_Revenue_001", builder.totalRevenue001Token);
        // Keys are matched case-sensitively, so lookups must use this all-lowercase name, unlike
        // the other ten keys.
        tokens.put("total_ads_revenue_fb", builder.fbRevenueToken);
        tokens.put("Total_Ads_Revenue_m", builder.totalRevenueMToken);
        tokens.put("Total_Ads_Revenue_n", builder.totalRevenueNToken);
    }

    /**
     * Returns the map built in the constructor itself, not a copy.
     */
    public Map<String, String> getTokens() {
        return tokens;
    }

    /**
     * Each setter stores one token and returns the same Builder for chaining; setting a token
     * twice keeps the last value.
     */
    public static class Builder {
        private String impressionRevenueToken;
        private String totalRevenue001Token;
        private String totalRevenueMToken;
        private String totalRevenueNToken;
        private String fbRevenueToken;
        private String top10Token;
        private String top20Token;
        private String top30Token;
        private String top40Token;
        private String top50Token;
        private String top60Token;

        /**
         * Reads the fields at call time, so calling build again after more setters yields a
         * separate instance with the updated tokens.
         */
        public AdRevenueEvents build() {
            return new AdRevenueEvents(this);
        }

        public Builder setImpressionRevenueToken(String impressionRevenueToken) {
            this.impressionRevenueToken = impressionRevenueToken;
            return this;
        }

        public Builder setFbRevenueToken(String fbRevenueToken) {
            this.fbRevenueToken = fbRevenueToken;
            return this;
        }

        public Builder setTotalRevenueMToken(String totalRevenueMToken) {
            this.totalRevenueMToken = totalRevenueMToken;
            return this;
        }

        public Builder setTotalRevenueNToken(String totalRevenueNToken) {
            this.totalRevenueNToken = totalRevenueNToken;
            return this;
        }

        public Builder setTotalRevenue001Token(String totalRevenue001Token) {
            this.totalRevenue001Token = totalRevenue001Token;
            return this;
        }

        /**
         * Fills AdLTV_OneDay_Top10Percent; the other topN setters fill their matching
         * AdLTV_OneDay_TopNPercent key the same way.
         */
        public Builder setTop10Token(String top10Token) {
            this.top10Token = top10Token;
            return this;
        }

        public Builder setTop20Token(String top20Token) {
            this.top20Token = top20Token;
            return this;
        }

        public Builder setTop30Token(String top30Token) {
            this.top30Token = top30Token;
            return this;
        }

        public Builder setTop40Token(String top40Token) {
            this.top40Token = top40Token;
            return this;
        }

        public Builder setTop50Token(String top50Token) {
            this.top50Token = top50Token;
            return this;
        }

        public Builder setTop60Token(String top60Token) {
            this.top60Token = top60Token;
            return this;
        }
    }
}
