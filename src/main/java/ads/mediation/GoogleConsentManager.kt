/*
 * Wraps the User Messaging Platform consent flow: requestConsent fetches consent information for
 * an activity and reports whether a consent form exists, and showPrivacyOptions later shows either
 * the privacy options form or the consent form using that stored information. Both depend on
 * consentInformation, which stays null until requestConsent has been called, so showPrivacyOptions
 * returns false before that. The formShowing flag is set when a form is launched and cleared in
 * its dismissal listener, and it keeps two forms from opening at once. Each step logs an analytics
 * event through one shared parameter bundle.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ads.events.AnalyticsTracker
import consent.ConsentStatusCallback
import consent.DismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class GoogleConsentManager {

    private var consentInformation: ConsentInformation? = null

    private var formShowing: Boolean = false

    /**
     * Shared by every log helper and never cleared, so each event carries the platform key plus
     * every key put by earlier events, for example subject_to_gdpr on a later show-dialog event.
     */
    private val eventParams = Bundle()

    private fun logInit(context: Context) {
        AnalyticsTracker.getInstance().logEvent("adsdk_consent_init", eventParams)
    }

    private fun logInitFinished(context: Context, subjectToGDPR: Boolean) {
        eventParams.putBoolean("subject_to_gdpr", subjectToGDPR)
        AnalyticsTracker.getInstance().logEvent("adsdk_consent_init_finish", eventParams)
    }

    private fun logShowDialog(context: Context, forceToShow: Boolean, canRequestAds: Boolean) {
        eventParams.putBoolean("force_to_show", forceToShow)
        eventParams.putBoolean("will_show", canRequestAds)
        AnalyticsTracker.getInstance().logEvent("adsdk_consent_show_dialog", eventParams)
    }

    private fun logConsentError(context: Context, errorMsg: String?) {
        errorMsg?.let { eventParams.putString("error_msg", errorMsg) }
        AnalyticsTracker.getInstance().logEvent("adsdk_consent_error", eventParams)
    }

    private fun logDialogDismissed(context: Context, status: Int?) {
        status?.let { eventParams.putInt("sdk_ump_consent_status", status) }
        AnalyticsTracker.getInstance().logEvent("adsdk_consent_dialog_dismissed", eventParams)
    }

    init {
        eventParams.putString("platform", "google")
    }

    fun setup(context: Context) {

    }

    fun requestConsent(
        activity: Activity,
        consentStatusCallback: ConsentStatusCallback?
    ) {

        logInit(activity)

        // Set tag for under age of consent. Here false means users are not under age
        // of consent.
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // 初始化同意信息实例。
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Both listeners report through consentStatusCallback, and a failed update reports false,
        // the same result as a user for whom no form is available.
        consentInformation?.requestConsentInfoUpdate(
            activity,
            params,
            {
                //请求成功
                val subjectToGDPR = consentInformation?.isConsentFormAvailable ?: false
                // Form availability stands for GDPR applicability here: the result is true only
                // when UMP has a consent form for this user.
                consentStatusCallback?.onResult(subjectToGDPR)
                AdLog.dTagged("GoogleConsentManager", "Consent check result, isSubjectToGDPR:" + subjectToGDPR)

                logInitFinished(activity, subjectToGDPR)

            },
            {
                //请求失败
                consentStatusCallback?.onResult(false)
                AdLog.eTagged("GoogleConsentManager", "Request consent error:" + it.message)

                logConsentError(activity, it.message)

            },
        )

    }

    fun setFormShowing(state: Boolean) {
        formShowing = state
    }

    fun showPrivacyOptions(
        activity: Activity,
        forceToShow: Boolean,
        dismissCallback: DismissCallback?
    ): Boolean {
        // A second call while a form is open returns false at once and logs nothing.
        if (formShowing) {
            return false
        }

        var willShow = false
        if (forceToShow) {
            //强制显示重新设置
            MainScope().launch {
                // Set inside the coroutine, so the flag turns true only when the main dispatcher
                // runs it, not before this method returns.
                formShowing = true
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity
                ) { dismissalError: FormError? ->
                    consentInformation?.let {
                        AdLog.dTagged("GoogleConsentManager", "On consent result, status:" + it.consentStatus)
                    }
                    //关闭对话框
                    dismissCallback?.onDismiss()
                    formShowing = false

                    logDialogDismissed(activity, consentInformation?.consentStatus)

                }

            }

            // The returned value does not wait for the form. It only says whether UMP had a form
            // available, and it is false when requestConsent never ran, although the privacy
            // options form is still launched.
            willShow = consentInformation?.isConsentFormAvailable == true
        } else {
            // Without forcing, a form opens only when one is available and consent is REQUIRED;
            // for example, an OBTAINED status gives false and launches nothing.
            willShow =
                consentInformation?.isConsentFormAvailable == true &&
                        consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            if (willShow) {
                // Set before launching so that a call made before the coroutine runs already sees
                // the form as showing.
                formShowing = true
                MainScope().launch {

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity
                    ) { loadAndShowError: FormError? ->

                        consentInformation?.let {
                            AdLog.dTagged("GoogleConsentManager", "On consent result, status:" + it.consentStatus)
                        }
                        //关闭对话框
                        dismissCallback?.onDismiss()
                        formShowing = false

                        logDialogDismissed(activity, consentInformation?.consentStatus)
                    }

                }

            }

        }

        logShowDialog(activity, forceToShow, willShow)

        return willShow
    }


    companion object {

    }

}
