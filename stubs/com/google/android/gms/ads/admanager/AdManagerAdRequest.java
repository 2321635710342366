// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest and its builder: keeps the
// custom targeting, content URL, request agent, publisher-provided id and network extras.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;
import java.util.HashMap;
import java.util.Map;

public class AdManagerAdRequest extends AdRequest {
    private final Bundle customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdManagerAdRequest(Builder b) {
        customTargeting = b.customTargeting;
        networkExtras = b.networkExtras;
    }

    public Bundle getCustomTargeting() { return customTargeting; }
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private String contentUrl, requestAgent, publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) { customTargeting.putString(key, value); return this; }
        public Builder setContentUrl(String url) { contentUrl = url; return this; }
        public Builder setRequestAgent(String agent) { requestAgent = agent; return this; }
        public Builder setPublisherProvidedId(String id) { publisherProvidedId = id; return this; }
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) { networkExtras.put(adapterClass, extras); return this; }
        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
