// Stand-in for Unity Ads' SCAR ad metadata (unity-ads is not served): the placement data that a
// banner, interstitial or rewarded load takes; the adapter reads none of it.
package ads;

public final class AdConfig {
}
