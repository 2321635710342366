package app.ads.events;

/**
 * The install attribution (Adjust id, network, campaign) as the attribution plug-in reports it;
 * empty until then.
 */
public class AttributionInfo {
    private static final AttributionInfo instance = new AttributionInfo();
    private volatile String adjustId = "", network = "", campaign = "";

    public static AttributionInfo getInstance() {
        return instance;
    }

    public void set(String adjustId, String network, String campaign) {
        this.adjustId = adjustId;
        this.network = network;
        this.campaign = campaign;
    }

    public String getAdjustId() { return adjustId; }
    public String getNetwork() { return network; }
    public String getCampaign() { return campaign; }
}
