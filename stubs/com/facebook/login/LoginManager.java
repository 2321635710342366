// Stand-in for the Facebook SDK (com.facebook.login.LoginManager). logIn starts the sign-in screen
// stand-in (com.facebook.FacebookActivity) for a result; the result comes back through the activity's
// onActivityResult and the registered CallbackManager, as with the real SDK.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** The SDK's login request code (0xface). */
    public static final int REQUEST_CODE = 0xface;
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";
    private static final LoginManager INSTANCE = new LoginManager();

    /** The account that a sign-in signs in, set by a run or test; none set cancels the sign-in. */
    public static Account account;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID), false);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("Login failed: result " + resultCode));
        }
        return true;
    }

    /** A Facebook account as the stand-in knows it: what sign-in and the Graph API answer with. */
    public static final class Account {
        public final String userId;
        public final String token;
        public final String name;
        public final String pictureUrl;

        public Account(String userId, String token, String name, String pictureUrl) {
            this.userId = userId;
            this.token = token;
            this.name = name;
            this.pictureUrl = pictureUrl;
        }
    }
}
