/*
 * Abstract base for an ad controller. It holds the ad unit's settings: type, layer count, allowed
 * unit ids, floor and jump values, retry and timeout. It also holds details of the last loaded ad,
 * which subclasses fill in and the getters expose. A subclass implements load and isReady and
 * reports each load's outcome through an AdLoadListener.
 */
package ads.mediation;

import android.content.Context;

import com.applovin.mediation.MaxAd;

import java.util.List;

public abstract class AdControllerBase {
    public String adUnitId;
    public String adType;
    public int layers;
    public List allowedUnitIds;
    public float jumpHeightPercent;
    public long retryMillis;
    public long timeoutMillis;
    public MaxAd maxAd;
    public double revenue;
    public String networkName;
    public String creativeId;
    public String adSource;
    /**
     * Zero means no floor revenue is set.
     */
    public double floorRevenue = 0;
    public void setFloorRevenue(double floorRevenue) {
        this.floorRevenue = floorRevenue;
    }

    public void setJumpHeightPercent(float jumpHeightPercent) {
        this.jumpHeightPercent = jumpHeightPercent;
    }

    public void initialize(Context context) {}

    public void setRetryMillis(long retryMillis) {
        this.retryMillis = retryMillis;
    }

    public void setAllowedUnitIds(List allowedUnitIds) {
        this.allowedUnitIds = allowedUnitIds;
    }

    public abstract void load(AdLoadListener callback);

    public abstract boolean isReady();

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdType() {
        return adType;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public MaxAd getMaxAd() {
        return maxAd;
    }

    public int getLayers() {
        return layers;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * Callback for one load attempt; the controller passes itself as current so a listener can
     * tell which controller finished.
     */
    public interface AdLoadListener {
        void onLoadFailed(AdControllerBase current, String message);
        void onLoaded(AdControllerBase current);
    }
}
