// Stand-in for com.google.android.gms.ads.nativead.MediaView.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    private com.google.android.gms.ads.MediaContent mediaContent;

    public MediaView(Context context) { super(context); }

    /**
     * This only stores the content, while the real view also renders it.
     */
    public void setMediaContent(com.google.android.gms.ads.MediaContent content) { mediaContent = content; }
    public com.google.android.gms.ads.MediaContent getMediaContent() { return mediaContent; }
}
