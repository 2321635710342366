// Stand-in for Unity Ads' SCAR loaded ad (unity-ads is not served): a full-screen ad shown on an
// activity.
package ads;

import android.app.Activity;

public interface AdObject {
    void show(Activity activity);
}
