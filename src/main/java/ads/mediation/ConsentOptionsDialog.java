/*
 * Shows a consent options screen that cannot be cancelled, with a checkbox, a message whose
 * privacy-policy phrase links to a URL, and a list of link entries that open in a browser. The
 * checkbox starts from the integer stored under pref_custom_consent_string in AppConsentManager's
 * preferences. The back and save buttons both write the checkbox state back as 1 or 0 through
 * saveConsentChoice and report an analytics event. Save always completes consent, while back
 * completes it only when AppConsentManager allows and otherwise opens ConsentDialog. Both button
 * paths then dismiss this dialog.
 */
package ads.mediation;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.safedk.android.utils.Logger;

import app.ads.events.AdEventReporter;
import app.resources.ResourceColor;
import app.resources.ResourceDrawable;
import app.resources.ResourceStyle;

public class ConsentOptionsDialog extends Dialog {
    public final CheckBox consentCheckBox;
    /**
     * Holds the stored consent code: 1 and -1 show as checked and any other value as unchecked.
     * The button handlers overwrite it with 1 or 0.
     */
    public int consentValue;

    public ConsentOptionsDialog(Context context) {
        super(context, ResourceStyle.baseStyleId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.consent_dialog2);
        
        // Outside touches and the system back key are both ignored, so the dialog closes only
        // through the back or save buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        
        SharedPreferences preferences = AppConsentManager.getInstance(context).getPreferences();
        // A missing key defaults to 1, so a first-time user sees the box already checked.
        consentValue = preferences.getInt("pref_custom_consent_string", 1);
        boolean checked = consentValue == 1 || consentValue == -1;
        
        consentCheckBox = findViewById(R.id.consentCheckBox);
        consentCheckBox.setChecked(checked);
        
        // Set consent text
        TextView textView = findViewById(R.id.consentText);
        textView.setText(buildConsentText(context));
        // LinkMovementMethod is required for the ClickableSpan from buildConsentText to receive
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Setup options list
        ListView listView = (ListView) findViewById(R.id.optionList);
        // Each array entry is used both as the visible row text and, on click, as the URI that is
        // opened.
        ConsentOptionAdapter adapter = new ConsentOptionAdapter(context, R.layout.consent_option_item, context.getResources().getStringArray(ResourceDrawable.baseDrawableId));
        listView.setAdapter(adapter);
        
        AdEventReporter.dispatchEvent("show_sdk_consent_option", null);
        
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = (String) adapter.getItem(position);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(item));
            try {
                // If no app can handle the URI, a toast reports that no browser was found and the
                // dialog stays open.
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.noBrowserFound), Toast.LENGTH_LONG).show();
            }
        });
        
        findViewById(R.id.backButton).setOnClickListener(v -> onBackClicked(context, v));
        findViewById(R.id.saveButton).setOnClickListener(v -> onSaveClicked(context, v));
    }

    private void onBackClicked(Context context, View view) {
        AdEventReporter.dispatchEvent("click_sdk_consent_back_key", null);
        
        consentValue = consentCheckBox.isChecked() ? 1 : 0;
        // The choice is stored before the next step is chosen, so the saved value is already
        // updated when completeConsent or ConsentDialog runs.
        saveConsentChoice(consentValue);
        
        // Decide whether to finish or show the next dialog
        if (AppConsentManager.getInstance(context).canCompleteConsent()) {
            // When consent cannot be completed yet, a ConsentDialog is shown instead. This dialog
            // is dismissed in both cases.
            AppConsentManager.getInstance(context).completeConsent();
        } else {
            new ConsentDialog(context).show();
        }
        dismiss();
    }
    
    private void onSaveClicked(Context context, View view) {
        // The accept or reject event reflects the checkbox at the moment of the tap. Unlike back,
        // save calls completeConsent unconditionally.
        if (consentCheckBox.isChecked()) {
            AdEventReporter.dispatchEvent("click_sdk_consent_save_accept", null);
        } else {
            AdEventReporter.dispatchEvent("click_sdk_consent_save_reject", null);
        }
        
        consentValue = consentCheckBox.isChecked() ? 1 : 0;
        saveConsentChoice(consentValue);
        
        AppConsentManager.getInstance(context).completeConsent();
        dismiss();
    }

    // 构建带隐私政策链接的同意文本
    public final SpannableString buildConsentText(Context context) {
        // Returns plain text with no link when the privacy URL is empty, or when the
        // privacy-policy phrase does not appear in the message.
        String privacyText = context.getString(R.string.consentOptionMessage);
        String linkUrl = AppConsentManager.getPrivacyPolicyUrl();

        if (TextUtils.isEmpty(linkUrl)) {
            return new SpannableString(privacyText);
        } else {
            SpannableString spannableText = new SpannableString(privacyText);
            String privacyPolicyText = context.getString(R.string.privacyPolicy);
            
            int startIndex = privacyText.indexOf(privacyPolicyText);
            // Example: the message "Read our Privacy Policy" with the phrase "Privacy Policy"
            // gives start 9 and end 23. When indexOf returns -1 the end value goes unused because
            // the span block is skipped.
            int endIndex = startIndex + privacyPolicyText.length();
            
            // Underline, click handler and color cover the same range, so the phrase reads as one
            // link. Only the first occurrence is linked.
            if (startIndex != -1) {
                // 设置下划线
                spannableText.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // 设置点击事件
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Uri uri = Uri.parse(linkUrl);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity.
                        Intent intent = new Intent("android.intent.action.VIEW")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(uri);
                        try {
                            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getString(R.string.noBrowserFound), Toast.LENGTH_LONG).show();
                        }
                    }
                };
                spannableText.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // 设置文本颜色
                spannableText.setSpan(new ForegroundColorSpan(context.getResources().getColor(ResourceColor.baseColorId)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableText;
        }
    }
    
    /**
     * Reports consent_gdpr_yes only for 1. Every other value, including -1, reports
     * consent_gdpr_no.
     */
    public final void saveConsentChoice(int consentValue) {
        if (consentValue == 1) {
            AdEventReporter.dispatchEvent("consent_gdpr_yes", null);
        } else {
            AdEventReporter.dispatchEvent("consent_gdpr_no", null);
        }

        SharedPreferences preferences = AppConsentManager.getInstance(getContext()).getPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Here a missing key reads as -1, not as 1 the way the constructor reads it.
            int customConsentString = preferences.getInt("pref_custom_consent_string", -1);

            // The key is removed only when the stored and new values are both -1. The put below
            // then writes consentValue in every case, so the key ends up holding the new value.
            if (customConsentString == -1 && consentValue == -1) {
                editor.remove("pref_custom_consent_string").apply();
            }
            editor.putInt("pref_custom_consent_string", consentValue).apply();
        }
    }
    
    /**
     * Adapter for the link list shown by the dialog. It is built from the string array passed in
     * by the constructor.
     */
    public static class ConsentOptionAdapter extends ArrayAdapter {
        public ConsentOptionAdapter(Context context, int layoutId, Object[] objects) {
            super(context, layoutId, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the base adapter's view, which must be a TextView for the cast, and
            // underlines the whole item text.
            View result = view = super.getView(position, view, parent);
            TextView textView = (TextView) view;
            SpannableString spannableText = new SpannableString((CharSequence) getItem(position));
            spannableText.setSpan(new UnderlineSpan(), 0, spannableText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableText);
            return result;
        }
    }

    /**
     * Starts the given intent on the supplied context after writing a debug log line. A null
     * intent is ignored. ActivityNotFoundException propagates to the callers, which catch it.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) { return; }
		context.startActivity(intent);
	}
}
