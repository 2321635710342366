package app.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.i_2;
import com.facebook.k_2;
import com.facebook.login.w_2;
import com.facebook.login.x_2;
import com.facebook.o_2;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.teltano.stats.Stats;
import com.teltano.sugar.SugarActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sign-in, avatar loading and sharing. The constructor passes the callback manager and
 * this handler to w_2.i().q, and results come back through onSuccess, onCancel and a(o_2).
 */
public class FacebookLoginHandler extends ShareHandler implements k_2 {
    private i_2 callbackManager;

    public FacebookLoginHandler(SugarActivity activity) {
        super(activity);

        // onActivityResult forwards every result to this manager.
        callbackManager = i_2.a_2.a();

        w_2.i().q(callbackManager, this);
    }

    @Override
    public void login() {

        SugarActivity activity = getActivity();
        // Without an activity no login starts and no callback follows.
        if (activity == null) {
            return;
        }

        // The requested list holds only "gaming_profile".
        String[] params = new String[]{"gaming_profile"};

        w_2.i().l(activity, Arrays.asList(params));
    }

    @Override
    public void loadAvatar() {

        AccessToken token = AccessToken.d();
        // With a token whose r() is false, this asks for a 72-pixel-wide picture. Otherwise it
        // falls back to login().
        if (token != null && !token.r()) {

            String api = token.p() + "?fields=picture.width(72)";

            GraphRequest request = new GraphRequest(token, api);
            request.C(response -> {
                try {
                    // A response error, or a missing picture, data or url field, reports an empty
                    // avatar link.
                    if (response.b() != null) {
                        getActivity().notifyFacebookAvatar("");
                        return;
                    }

                    JSONObject obj = response.c();
                    JSONObject pictureObject = obj.getJSONObject("picture");
                    JSONObject dataObject = pictureObject.getJSONObject("data");
                    String iconLink = dataObject.getString("url");

                    getActivity().notifyFacebookAvatar(iconLink);
                } catch (JSONException e) {
                    getActivity().notifyFacebookAvatar("");
                }
            });
            request.l();
        } else {
            login();
        }
    }

    private void notifyEmptyResult() {
        SugarActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.notifyFacebookSignIn("", "", "", "");
    }

    /**
     * Logs a stats event, then sends empty sign-in values so the activity always gets an answer.
     */
    private void onLoginFailed(String reason) {
        Bundle extras = new Bundle();
        extras.putString("type", "facebook");
        // Cut to the first 99 characters, e.g. a 150-character exception text keeps 99.
        if (reason.length() > 99) {
            reason = reason.substring(0, 99);
        }
        extras.putString("reason", reason);
        Stats.onEvent("Sign_in_failed", extras);
        notifyEmptyResult();
    }

    @Override
    public void logout() {
        if (getActivity() == null) {
            return;
        }
        w_2.i().m();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void share(int platform, String imagePath, String title, String text, String url) {
        // A non-empty path shares the decoded bitmap as a photo. Otherwise the url becomes a link
        // share, and title and text go unused.
        if (!TextUtils.isEmpty(imagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            SharePhoto photo = new SharePhoto.a_2().k(bitmap).d();
            SharePhotoContent content = new SharePhotoContent.a_2().n(photo).p();

            v2.a_2.m(getActivity(), content);
        } else {
            ShareLinkContent.a_2 builder = (ShareLinkContent.a_2) new ShareLinkContent.a_2().h(Uri.parse(url));
            ShareLinkContent content = builder.n();

            v2.a_2.m(getActivity(), content);
        }
    }

    @Override
    public void onSuccess(Object loginResult) {
        onLoginSuccess((x_2) loginResult);
    }

    @Override
    public void onCancel() {
        onLoginFailed("UserCanceled");
    }

    @Override
    public void a(o_2 exception) {
        // The exception's toString becomes the failure reason.
        onLoginFailed(exception.toString());
    }

    /**
     * Asks for the name and a 72-pixel picture before sign-in is reported.
     */
    public void onLoginSuccess(x_2 loginResult) {
        AccessToken token = loginResult.a();

        final String userId = token.p();
        final String api = userId + "?fields=picture.width(72),name";

        GraphRequest request = new GraphRequest(token, api);
        request.C(response -> {
            try {
                if (response.b() != null) {
                    onLoginFailed(response.b().toString());
                    return;
                }
                JSONObject obj = response.c();
                // A missing name yields "". A missing picture, data or url throws and counts as a
                // failure.
                String userName = obj.optString("name");
                JSONObject pictureObject = obj.getJSONObject("picture");
                JSONObject dataObject = pictureObject.getJSONObject("data");
                String iconLink = dataObject.getString("url");

                // An empty user id or an empty o() value is reported as "UserCanceled", not as a
                // sign-in.
                if (TextUtils.isEmpty(userId)
                        || TextUtils.isEmpty(token.o())) {
                    onLoginFailed("UserCanceled");
                } else {
                    this.getActivity().notifyFacebookSignIn(userId, token.o(), userName, iconLink);
                }
            } catch (JSONException e) {
                onLoginFailed(e.toString());
                e.printStackTrace();
            }
        });
        request.l();
    }
}
