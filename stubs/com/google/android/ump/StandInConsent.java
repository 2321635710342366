// Not part of the UMP SDK: the settings of this stand-in for Google's User Messaging Platform.
// A run or test sets whether consent is required here and what the consent form answers.
package com.google.android.ump;

import android.os.Handler;
import android.os.Looper;

public final class StandInConsent {
    /** Whether the user's region requires a consent form (none by default). */
    public static volatile boolean consentRequired = false;
    /** The consent status the user gives when a form is shown. */
    public static volatile int formAnswer = ConsentInformation.ConsentStatus.OBTAINED;
    /** When set, requestConsentInfoUpdate fails with this message. */
    public static volatile String updateError = null;

    private StandInConsent() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
