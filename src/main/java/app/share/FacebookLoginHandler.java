/*
 * Signs the user in through the Facebook SDK, fetches their id, name and a 72-pixel avatar URL
 * with Graph requests, and shares either a photo or a link through ShareDialog. Every outcome is
 * sent back to the held SugarActivity via notifyFacebookSignIn or notifyFacebookAvatar. A failure
 * or cancel is logged as a "Sign_in_failed" stats event and then reported as a sign-in with four
 * empty strings. The host must forward activity results into onActivityResult, or the login
 * callbacks never fire.
 */
package app.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.teltano.stats.Stats;
import com.teltano.sugar.SugarActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sign-in, avatar loading and sharing. The constructor passes the callback manager and
 * this handler to LoginManager.registerCallback, and results come back through onSuccess, onCancel
 * and onError.
 */
public class FacebookLoginHandler extends ShareHandler implements FacebookCallback {
    /**
     * Created once per handler and registered with LoginManager, so only results passed through
     * onActivityResult reach onSuccess, onCancel and onError.
     */
    private CallbackManager callbackManager;

    public FacebookLoginHandler(SugarActivity activity) {
        super(activity);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void login() {

        SugarActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The login asks for just this one permission; with no live activity the login is skipped
        // and no callback follows.
        String[] params = new String[]{"gaming_profile"};

        LoginManager.getInstance().logIn(activity, Arrays.asList(params));
    }

    @Override
    public void loadAvatar() {

        AccessToken token = AccessToken.getCurrentAccessToken();
        // With a token that has not expired, this asks for a 72-pixel-wide picture. Otherwise it
        // falls back to login().
        if (token != null && !token.isExpired()) {

            // For a user id of 123 the path becomes "123?fields=picture.width(72)", which the
            // Graph API resolves to that user's picture object.
            String api = token.getUserId() + "?fields=picture.width(72)";

            GraphRequest request = new GraphRequest(token, api);
            request.setCallback(response -> {
                SugarActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                try {
                    // A Graph error or a reply missing picture.data.url both report an empty
                    // avatar string rather than leaving the activity waiting.
                    if (response.getError() != null) {
                        activity.notifyFacebookAvatar("");
                        return;
                    }

                    JSONObject obj = response.getJSONObject();
                    JSONObject pictureObject = obj.getJSONObject("picture");
                    JSONObject dataObject = pictureObject.getJSONObject("data");
                    String iconLink = dataObject.getString("url");

                    activity.notifyFacebookAvatar(iconLink);
                } catch (JSONException e) {
                    activity.notifyFacebookAvatar("");
                }
            });
            request.executeAsync();
        } else {
            login();
        }
    }

    /**
     * Four empty strings tell the activity that sign-in produced no user; with no activity nothing
     * is sent.
     */
    private void notifyEmptyResult() {
        SugarActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.notifyFacebookSignIn("", "", "", "");
    }

    private void onLoginFailed(String reason) {
        Bundle extras = new Bundle();
        extras.putString("type", "facebook");
        // Caps the reason at 99 characters before it goes into the stats bundle; a 150-character
        // exception message keeps only its first 99.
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
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the SDK, which then calls back into onSuccess, onCancel or onError
        // on this handler.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void share(int platform, String imagePath, String title, String text, String url) {
        // The platform, title and text arguments are not used; a non-empty image path shares the
        // decoded bitmap as a photo, otherwise the url is shared as a link.
        if (!TextUtils.isEmpty(imagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

            ShareDialog.show(getActivity(), content);
        } else {
            // The builder is cast back because setContentUrl is declared on a generic parent
            // builder.
            ShareLinkContent.Builder builder = (ShareLinkContent.Builder) new ShareLinkContent.Builder().setContentUrl(Uri.parse(url));
            ShareLinkContent content = builder.build();

            ShareDialog.show(getActivity(), content);
        }
    }

    @Override
    public void onSuccess(Object loginResult) {
        onLoginSuccess((LoginResult) loginResult);
    }

    @Override
    public void onCancel() {
        onLoginFailed("UserCanceled");
    }

    @Override
    public void onError(FacebookException exception) {
        onLoginFailed(exception.toString());
    }

    /**
     * Runs a second Graph request that also asks for name, so the sign-in report carries the user
     * id, token, display name and avatar URL together.
     */
    public void onLoginSuccess(LoginResult loginResult) {
        AccessToken token = loginResult.getAccessToken();

        final String userId = token.getUserId();
        final String api = userId + "?fields=picture.width(72),name";

        GraphRequest request = new GraphRequest(token, api);
        request.setCallback(response -> {
            try {
                if (response.getError() != null) {
                    onLoginFailed(response.getError().toString());
                    return;
                }
                JSONObject obj = response.getJSONObject();
                // optString gives an empty name when the field is absent, while a missing picture
                // or url throws and is reported as a failed sign-in.
                String userName = obj.optString("name");
                JSONObject pictureObject = obj.getJSONObject("picture");
                JSONObject dataObject = pictureObject.getJSONObject("data");
                String iconLink = dataObject.getString("url");

                // An empty user id or an empty token is reported as "UserCanceled", not as a
                // sign-in.
                if (TextUtils.isEmpty(userId)
                        || TextUtils.isEmpty(token.getToken())) {
                    onLoginFailed("UserCanceled");
                } else {
                    // If the activity is gone by the time the reply arrives, the successful
                    // sign-in is dropped without any report.
                    SugarActivity activity = this.getActivity();
                    if (activity != null) {
                        activity.notifyFacebookSignIn(userId, token.getToken(), userName, iconLink);
                    }
                }
            } catch (JSONException e) {
                onLoginFailed(e.toString());
                e.printStackTrace();
            }
        });
        request.executeAsync();
    }
}
