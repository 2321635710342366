package ads.mediation;

/**
 * One ad unit id to load, with the ad type its task is built for.
 */
public class AdUnitRequest {
    private final String id;
    private final String adType;

    public AdUnitRequest(String id, String adType) {
        this.id = id;
        this.adType = adType;
    }

    public String getId() { return id; }
    public String getAdUnitId() { return id; }
    public String getAdType() { return adType; }
}
