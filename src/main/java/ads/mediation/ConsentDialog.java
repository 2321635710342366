/*
 * Shows a consent prompt that back presses and outside taps cannot close, puts the app name into
 * its message, and reports show and click events through AdEventReporter. Accept stores state 1
 * through saveConsent, tells AppConsentManager that consent is complete, and closes the dialog.
 * The other button opens ConsentOptionsDialog and closes this one.
 */
package ads.mediation;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.resources.ResourceStyle;

public class ConsentDialog extends Dialog {

    public ConsentDialog(Context context) {
        super(context, ResourceStyle.baseStyleId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdEventReporter.dispatchEvent("show_sdk_consent_privacy", null);

        setContentView(R.layout.consent_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // The name from DeviceInfo wins, and the string resource is used only when that name is
        // null or empty.
        String appName = context.getString(R.string.defaultAppName);
        final String appName2 = DeviceInfo.getAppName(context);
        if (!TextUtils.isEmpty(appName2)) {
            appName = appName2;
        }
        TextView message = findViewById(R.id.consentMessageText);
        message.setText(String.format(context.getString(R.string.consentMessage), appName));

        findViewById(R.id.acceptButton).setOnClickListener(v -> onAcceptClicked(context, v));
        findViewById(R.id.moreButton).setOnClickListener(v -> onMoreClicked(context, v));
    }

    private void onAcceptClicked(Context context, View v) {
        AdEventReporter.dispatchEvent("click_sdk_consent_save_accept", null);
        selectedChoice = 1;
        // The preference is written before completeConsent, so the stored value already reads 1
        // when the manager is told.
        saveConsent(1);
        AppConsentManager.getInstance(context).completeConsent();
        dismiss();
    }

    private void onMoreClicked(Context context, View v) {
        AdEventReporter.dispatchEvent("click_sdk_consent_more", null);
        // The options dialog is shown first and this one is dismissed afterwards, so a dialog
        // stays on screen throughout.
        new ConsentOptionsDialog(context).show();
        dismiss();
    }

    /**
     * Stays -1 until accept sets it to 1.
     */
    public int selectedChoice = -1;

    /**
     * Reports a yes event for state 1 and a no event for any other value, then stores the state as
     * an int under pref_custom_consent_string when AppConsentManager supplies preferences; with
     * null preferences only the event is sent.
     */
    public final void saveConsent(int state) {
        if (state == 1) {
            AdEventReporter.dispatchEvent("consent_gdpr_yes", null);
        } else {
            AdEventReporter.dispatchEvent("consent_gdpr_no", null);
        }
        SharedPreferences preferences = AppConsentManager.getInstance(getContext()).getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferences.getInt("pref_custom_consent_string", -1) == -1) {
                if (state == -1) {
                    preferencesEditor.remove("pref_custom_consent_string").apply();
                }
            }
            preferencesEditor.putInt("pref_custom_consent_string", state).apply();
        }
    }
}
