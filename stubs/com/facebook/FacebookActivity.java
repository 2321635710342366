// Stand-in for the Facebook SDK's sign-in screen (com.facebook.FacebookActivity). There is no Facebook
// service here: it signs in the account that a run or test sets in LoginManager.account, or cancels
// when none is set, and returns the result to the activity that started it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager.Account account = LoginManager.account;
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(LoginManager.EXTRA_USER_ID, account.userId)
                    .putExtra(LoginManager.EXTRA_TOKEN, account.token));
        }
        finish();
    }
}
