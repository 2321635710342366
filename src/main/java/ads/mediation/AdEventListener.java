package ads.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives ad lifecycle events.
 */
public interface AdEventListener {
    // Displayed
    void onAdDisplayed(@NonNull String adUnitId,
          @Nullable String requestKey,
          @Nullable String extra,
          @Nullable String networkName,
          @Nullable String waterfallName,
          int wfRespsCount,
          long waterfallLatencyMillis,
          @Nullable String creativeId,
          double revenue);

    // Click
    void onAdClicked(@NonNull String adUnitId, @Nullable String requestKey, @Nullable String extra, @Nullable String networkName, @Nullable String waterfallName, int wfRespsCount, @Nullable String creativeId, double revenue);

    // Show start
    void onAdStart(@NonNull String adUnitId,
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
    void onAdHidden(@NonNull String adUnitId,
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
    void onAdDisplayFailed(@Nullable String adUnitId,
           @Nullable String message,
           @Nullable String requestKey,
           @Nullable String extra,
           @Nullable String networkName,
           @Nullable String waterfallName,
           int wfRespsCount,
           @Nullable String creativeId,
           long durationMs);

    /**
     * Catch-all event with a free-form source and message. Every argument except durationMs may be
     * null.
     */
    void onAdEvent(@Nullable String adUnitId,
           @Nullable String placement,
           @Nullable String source,
           @Nullable String message,
           long durationMs);

    /**
     * Carries no arguments, so implementations cannot tell which unit or request opened.
     */
    void onAdOpened();

}
