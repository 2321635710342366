// Stand-in for the Facebook SDK (com.facebook.GraphRequest). The Graph API is not reachable here: a
// request for "<user id>?fields=..." is answered from the stand-in's account (LoginManager.account)
// when the access token is that account's, with the fields asked for (name, picture). Other requests
// end in an error. The callback runs on the main thread, as with the real SDK.
package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        GraphResponse response = execute();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    private GraphResponse execute() {
        LoginManager.Account account = LoginManager.account;
        if (account == null || accessToken == null || !account.token.equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token"));
        }
        Uri uri = Uri.parse(graphPath);
        if (!account.userId.equals(uri.getPath())) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path: " + uri.getPath()));
        }
        try {
            JSONObject user = new JSONObject().put("id", account.userId);
            String fields = uri.getQueryParameter("fields");
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                String name = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
                if (name.equals("name")) {
                    user.put("name", account.name);
                } else if (name.equals("picture")) {
                    user.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.pictureUrl)));
                } else if (!name.equals("id")) {
                    return new GraphResponse(null, new FacebookRequestError("Tried accessing nonexisting field (" + name + ")"));
                }
            }
            return new GraphResponse(user, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
