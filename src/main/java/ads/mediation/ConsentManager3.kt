/*
 * Handles ad consent for the MAX platform. initialize stores the application context and the
 * listener, logs an init event and starts SdkCore. When SdkCore finishes, it reports
 * MaxSdkAdapter's isGdprApplicable to the listener. isConsentRequired depends on the context that
 * initialize stores. showConsentDialog uses that answer and the AppConsentManager singleton to
 * show the dialog when forced, or to call hideDialog when not forced. Analytics events use a
 * shared extras bundle tagged with platform "max".
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ads.events.AnalyticsTracker
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import ads.config.AdConfig
import app.sdk.SdkCore
import consent.ConsentStatusCallback
import consent.DismissCallback

class ConsentManager3 {
    /**
     * The activity's application context, set by initialize; while it is null, isConsentRequired
     * returns false.
     */
    private var context: Context? = null
    private var consentListener: ConsentStatusCallback? = null

    /**
     * A single bundle is shared by every event this instance logs.
     */
    private val extras: Bundle = Bundle().apply {
        putString("platform", "max")
    }

    fun initialize(activity: Activity, listener: ConsentStatusCallback?) {
        context = activity.applicationContext
        logInit(activity)
        consentListener = listener
        // The listener gets isGdprApplicable only after MaxSdkAdapter has finished initializing.
        // The start goes through SdkCore, so its modules (keywords, user-value segments) are up
        // before MAX builds its init segments.
        SdkCore.getInstance().initialize2(activity) {
            notifyResult(listener)
        }
    }

    fun isConsentRequired(): Boolean {
        // Called before initialize, this returns false without asking any SDK.
        val context: Context = context ?: return false
        // Mediation type 0 asks the AppLovin SDK configuration
        val required = if (MediationSwitch.getMediationType(context) == 0) {
            if (!AppLovinSdk.getInstance(context).isInitialized) {
                // This only warns; the configuration is still read and may be null.
                AdLog.wTagged("MaxConsentManager", "Checking gdpr subject before consent initialized")
            }
            val configuration: AppLovinSdkConfiguration? =
                AppLovinSdk.getInstance(context).getConfiguration()
            // A null configuration compares unequal to APPLIES, so the answer is false.
            configuration?.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
        } else {
            // For any other mediation type, consent is required only when AdConfig's consent type
            // is 1.
            AdConfig.getConsentType() == 1
        }
        return required
    }

    /**
     * @param activity
     * @param force    истина мы покажем диалог, ложь покажем только если не показан
     * @return true if shows dialog
     */
    fun showConsentDialog(
        activity: Activity,
        force: Boolean,
        dismissCallback: DismissCallback?
    ): Boolean {
        // shown stays false unless consent is required and no dialog is flagged as showing.
        val shouldShow = isConsentRequired()
        var shown = false
        AdLog.d2("OxAdSdk isShowDialog = " + AppConsentManager.getInstance(activity).isShowDialog)
        // Returns false without logging when consent is not required or AppConsentManager already
        // reports isShowDialog.
        if (shouldShow && !AppConsentManager.getInstance(activity).isShowDialog) {
            AdLog.d2("OxAdSdk isShowDialog == ")
            AppConsentManager.getInstance(activity).setShowDialog(force)
            AdLog.d2("OxAdSdk isShowDialog == ")
            AppConsentManager.getInstance(activity).setShowDialog(force)
            // A forced call always shows the dialog and returns true. When not forced,
            // canShowDialog decides the result, and only a true result leads to hideDialog; the
            // completion of either call goes through a dismissal handler.
            if (force) {
                AppConsentManager.getInstance(activity).showDialog(activity) {
                    onShowDialogDismissed(
                        dismissCallback,
                        this,
                        activity
                    )
                }
                shown = true
            } else {
                shown = AppConsentManager.getInstance(activity).canShowDialog()
                if (shown) {
                    AppConsentManager.getInstance(activity).hideDialog(activity) {
                        onHideDialogDismissed(
                            dismissCallback,
                            this,
                            activity
                        )
                    }
                }
            }
            // Logged only when the branch runs, with the force flag and the outcome.
            logDialogShown(activity, force, shown)
        }
        return shown
    }

    private fun logInit(context: Context?) {
        val tracker = AnalyticsTracker.getInstance()
        tracker.trackEvent("adsdk_consent_init", extras)
    }

    fun logDialogDismissed(context: Context?) {
        val tracker = AnalyticsTracker.getInstance()
        tracker.trackEvent("adsdk_consent_dialog_dismissed", extras)
    }

    fun logDialogShown(context: Context?, force: Boolean, willShow: Boolean) {
        // This is the same Bundle instance, so force_to_show and will_show remain in it and go out
        // with any later event that uses extras.
        val extras = extras
        extras.putBoolean("force_to_show", force)
        extras.putBoolean("will_show", willShow)
        val tracker = AnalyticsTracker.getInstance()
        tracker.trackEvent("adsdk_consent_show_dialog", extras)
    }

    /**
     * The listener gets MaxSdkAdapter's GDPR flag, not the result of isConsentRequired.
     */
    private fun notifyResult(listener: ConsentStatusCallback?) {
        listener?.onResult(MaxSdkAdapter.getInstance().isGdprApplicable())
    }

    companion object {
        /**
         * Both handlers run the caller's dismissCallback first and then log the dismissed event
         * through the manager.
         */
        private fun onShowDialogDismissed(
            dismissCallback: DismissCallback?,
            manager: ConsentManager3,
            activity: Activity
        ) {
            dismissCallback?.onDismiss()
            manager.logDialogDismissed(activity)
        }

        private fun onHideDialogDismissed(
            dismissCallback: DismissCallback?,
            manager: ConsentManager3,
            activity: Activity
        ) {
            dismissCallback?.onDismiss()
            manager.logDialogDismissed(activity)
        }
    }
}
