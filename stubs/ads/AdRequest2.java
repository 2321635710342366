// Stand-in for the ad request of Unity Ads' SCAR bridge (unity-ads is not served): handed on to
// the bridge as it is.
package ads;

public final class AdRequest2 {
}
