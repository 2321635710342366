// Stand-in for Unity Ads' SCAR interstitial ad listener (unity-ads is not served); the adapter calls none
// of its members.
package com.unity3d.scar.adapter.common;

public interface h_2 {
}
