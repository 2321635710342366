// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.nativex.view;

import android.content.Context;

public class MBMediaView extends BaseMBMediaView {
    public MBMediaView(Context context) { super(context); }
}
