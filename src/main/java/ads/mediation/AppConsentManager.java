package ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

import app.sdk.SdkCore;

/**
 * The app's own consent flow: stores the user's choice under pref_custom_consent_string (1 yes,
 * 0 no, absent or -1 not chosen yet), shows ConsentDialog or ConsentOptionsDialog, and on completion
 * hands the choice to the SDK and calls the waiting dismiss callback.
 */
public class AppConsentManager {
    private static final String KEY_CONSENT = "pref_custom_consent_string";
    private static AppConsentManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    /** True while a flow started with force (the privacy options) is open. */
    private boolean showDialog;
    private Runnable onDismiss;

    private AppConsentManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("PrilaRen_consent", Context.MODE_PRIVATE);
    }

    public static synchronized AppConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConsentManager(context);
        }
        return instance;
    }

    /** The privacy policy linked from ConsentOptionsDialog's text; null before getInstance. */
    public static String getPrivacyPolicyUrl() {
        AppConsentManager manager = instance;
        return manager == null ? null : manager.context.getString(R.string.privacyPolicyUrl);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /** A dialog is offered unasked only while the user has made no choice. */
    public boolean canShowDialog() {
        return preferences.getInt(KEY_CONSENT, -1) == -1;
    }

    /** Forced from the privacy options: opens the options dialog, whose back button ends the flow. */
    public void showDialog(Activity activity, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        new ConsentOptionsDialog(activity).show();
    }

    /** First run: opens the consent summary; its "more" leads to the options dialog. */
    public void hideDialog(Activity activity, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        new ConsentDialog(activity).show();
    }

    /** Back in the options dialog leaves the flow when it was opened from the privacy options. */
    public boolean canCompleteConsent() {
        return showDialog;
    }

    public void completeConsent() {
        showDialog = false;
        SdkCore.getInstance().setHasUserConsent(preferences.getInt(KEY_CONSENT, -1) == 1, context);
        Runnable callback = onDismiss;
        onDismiss = null;
        if (callback != null) {
            callback.run();
        }
    }
}
