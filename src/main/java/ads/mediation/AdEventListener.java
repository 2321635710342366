/*
 * Declares the callbacks that receive an ad's lifecycle data as flat parameters: ad unit id,
 * request key or placement, network and waterfall names, waterfall response count and latency,
 * creative id, revenue and durations. The ad unit id is non-null only for onDisplayed, onClicked,
 * onFailed and onHidden. Every other reference parameter may be null, including the ad unit id of
 * onLoaded and onRequest, so implementations must check each one before use.
 */
package ads.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives ad lifecycle events.
 */
public interface AdEventListener {
    // Displayed
    void onDisplayed(@NonNull String adUnitId,
          @Nullable String requestKey,
          @Nullable String extra,
          @Nullable String networkName,
          @Nullable String waterfallName,
          int wfRespsCount,
          long waterfallLatencyMillis,
          @Nullable String creativeId,
          double revenue);

    // Click
    void onClicked(@NonNull String adUnitId, @Nullable String requestKey, @Nullable String extra, @Nullable String networkName, @Nullable String waterfallName, int wfRespsCount, @Nullable String creativeId, double revenue);

    // Loaded
    void onFailed(@NonNull String adUnitId,
          @Nullable String placement,
          long durationMs,
          @Nullable String extra,
          @Nullable String networkName,
          @Nullable String waterfallName,
          int wfRespsCount,
          long waterfallLatencyMillis,
          @Nullable String creativeId,
          double revenue);

    // Hidden
    void onHidden(@NonNull String adUnitId,
           @Nullable String requestKey,
           @Nullable String extra,
           @Nullable String networkName,
           @Nullable String waterfallName,
           int wfRespsCount,
           long waterfallLatencyMillis,
           @Nullable String creativeId,
           double revenue,
           long durationMs);

    // Show failed
    void onLoaded(@Nullable String adUnitId,
           @Nullable String message,
           @Nullable String requestKey,
           @Nullable String extra,
           @Nullable String networkName,
           @Nullable String waterfallName,
           int wfRespsCount,
           @Nullable String creativeId,
           long durationMs);

    /**
     * Load failed: ad unit id, error code, error message, request id, duration.
     */
    void onRequest(@Nullable String adUnitId,
           @Nullable String placement,
           @Nullable String source,
           @Nullable String message,
           long durationMs);

    /**
     * Takes no arguments, unlike every other callback here, so an implementation cannot tell from
     * the call alone which ad unit or request it refers to.
     */
    void onAdOpened();

}
