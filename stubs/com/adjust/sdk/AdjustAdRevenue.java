// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustAdRevenue): one ad revenue report with its
// source, amount, unit, network, placement and parameters.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustAdRevenue {
    public final String source;
    public Double revenue;
    public String currency;
    public String adRevenueUnit;
    public String adRevenueNetwork;
    public String adRevenuePlacement;
    public final Map<String, String> partnerParameters = new LinkedHashMap<>();
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueUnit(String adRevenueUnit) { this.adRevenueUnit = adRevenueUnit; }
    public void setAdRevenueNetwork(String adRevenueNetwork) { this.adRevenueNetwork = adRevenueNetwork; }
    public void setAdRevenuePlacement(String adRevenuePlacement) { this.adRevenuePlacement = adRevenuePlacement; }

    /**
     * Any key and value are stored here, even null or empty ones, which the Adjust SDK rejects
     * with a logged error.
     */
    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
