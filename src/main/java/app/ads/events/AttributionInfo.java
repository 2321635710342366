package app.ads.events;

import com.adsdk.oxadjustplugin.OxAdjustPlugin;

/**
 * The install attribution (Adjust id, network, campaign) as the Adjust plug-in holds it; empty
 * until Adjust has reported it.
 */
public class AttributionInfo {
    private static final AttributionInfo instance = new AttributionInfo();

    public static AttributionInfo getInstance() {
        return instance;
    }

    public String getAdjustId() { return OxAdjustPlugin.INSTANCE.getAdidByAttribution(); }
    public String getNetwork() { return OxAdjustPlugin.INSTANCE.getNetworkByAttribution(); }
    public String getCampaign() { return OxAdjustPlugin.INSTANCE.getCampaignByAttribution(); }
}
