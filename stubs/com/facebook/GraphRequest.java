// Stand-in for the Facebook SDK (com.facebook.GraphRequest). The Graph API is not reachable here,
// so every request completes on the main thread with an error response.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final String graphPath;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.graphPath = graphPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        if (callback != null) {
            GraphResponse response = new GraphResponse(null, new FacebookRequestError("Graph API not available: " + graphPath));
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
