// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;
import com.mbridge.msdk.out.Campaign;

public class BaseMBMediaView extends FrameLayout {
    public BaseMBMediaView(Context context) { super(context); }
    public void setNativeAd(Campaign campaign) { setBackground(campaign.getBigDrawable()); }
}
