// Stand-in for com.google.android.gms.ads.MediaContent: the stand-in's native ads carry no video.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();
}
