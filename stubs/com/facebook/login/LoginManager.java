// Stand-in for the Facebook SDK (com.facebook.login.LoginManager). The sign-in service is not here,
// so a login ends on the main thread with an error to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        FacebookCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onError(new FacebookException("Facebook login is not available")));
        }
    }

    public void logOut() {
    }
}
