// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import com.mbridge.msdk.out.Campaign;

public class MBAdChoice extends ImageView {
    public MBAdChoice(Context context) { super(context); }
    public void setCampaign(Campaign campaign) { setBackgroundColor(Color.GRAY); }
}
