/*
 * Base for the share back ends: it keeps a weak link to the host SugarActivity and offers helpers
 * that turn a file path into a content URI and start an activity without throwing. Subclasses
 * supply share, and may override the login, logout, avatar and activity-result hooks, which do
 * nothing by default.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.teltano.sugar.SugarActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class ShareHandler {
    /**
     * Held weakly so a handler does not keep a finished activity alive; getActivity then returns
     * null and callers skip their work.
     */
    protected WeakReference activityRef;

    protected ShareHandler(SugarActivity activity) {
        activityRef = new WeakReference<SugarActivity>(activity);
    }

    public SugarActivity getActivity() {
        if (activityRef != null) {
            return (SugarActivity) activityRef.get();
        }
        return null;
    }

    /**
     * The authority is the package name plus ".fileprovider", so a package a.b uses
     * "a.b.fileprovider"; an empty path, no activity, or a path FileProvider rejects all yield
     * null.
     */
    protected Uri getImageUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        try {
            File file = new File(path);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            Log.e("Sugars", "getImageUri", e);
        }
        return null;
    }

    /**
     * Default no-op hooks, so handlers without sign-in support only need to implement share.
     */
    public void login() {

    }

    public void logout() {

    }

    public void loadAvatar() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    abstract public void share(int platform, String imagePath, String title, String text, String url);

    /**
     * Any exception from starting the intent, such as no app able to handle it, is logged and
     * swallowed.
     */
    protected void startActivitySafely(Intent intent) {
        try {
            SugarActivity activity = getActivity();
            if (activity != null) {
                ShareHandler.loggedStartActivity(activity, intent);
            }
        } catch (Exception e) {
            Log.e("Sugars", "startActivity", e);
        }
    }

    // Logs the call and starts the activity unless the intent is null.
    public static void loggedStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
