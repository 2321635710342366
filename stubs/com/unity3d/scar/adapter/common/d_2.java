// Stand-in for Unity Ads' SCAR error handler (unity-ads is not served): receives the adapter's
// errors.
package com.unity3d.scar.adapter.common;

public interface d_2 {
    void handleError(b_2 error);
}
