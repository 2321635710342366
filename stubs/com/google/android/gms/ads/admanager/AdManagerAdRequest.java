// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest and its builder: the
// targeting, content URL, request agent, publisher-provided id and network extras go to Google's
// ad server in the real SDK; the stand-in network reads none of them.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest() {
    }

    public static class Builder {
        public Builder addCustomTargeting(String key, String value) { return this; }
        public Builder setContentUrl(String url) { return this; }
        public Builder setRequestAgent(String agent) { return this; }
        public Builder setPublisherProvidedId(String id) { return this; }
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) { return this; }
        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
