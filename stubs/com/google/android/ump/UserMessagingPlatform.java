// Stand-in for com.google.android.ump.UserMessagingPlatform (UMP SDK). One consent state per
// process; the forms show nothing and answer on the main looper with StandInConsent.formAnswer.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * One process-wide consent state that the context argument does not select; each listener gets its
 * result posted to the main looper.
 */
public final class UserMessagingPlatform {
    private static final State state = new State();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return state;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        StandInConsent.post(() -> {
            if (state.status == ConsentInformation.ConsentStatus.REQUIRED) {
                state.status = StandInConsent.formAnswer;
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        StandInConsent.post(() -> {
            if (!state.formAvailable) {
                listener.onConsentFormDismissed(new FormError("Privacy options form is not required."));
                return;
            }
            state.status = StandInConsent.formAnswer;
            listener.onConsentFormDismissed(null);
        });
    }

    private static final class State implements ConsentInformation {
        volatile int status = ConsentStatus.UNKNOWN;
        volatile boolean formAvailable;

        /**
         * Ignores the activity and parameters, so the under-age tag has no effect here, unlike
         * Google's SDK.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            StandInConsent.post(() -> {
                String error = StandInConsent.updateError;
                if (error != null) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(error));
                    return;
                }
                formAvailable = StandInConsent.consentRequired;
                if (!formAvailable) {
                    status = ConsentStatus.NOT_REQUIRED;
                } else if (status != ConsentStatus.OBTAINED) {
                    status = ConsentStatus.REQUIRED;
                }
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean isConsentFormAvailable() { return formAvailable; }

        @Override
        public int getConsentStatus() { return status; }
    }
}
