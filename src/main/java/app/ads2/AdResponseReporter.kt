/*
 * Turns a Google ad ResponseInfo into its string form and hands it, with the context, to
 * MediationManager.processGamInteraction.
 */
package app.ads2

import android.content.Context
import com.google.android.gms.ads.ResponseInfo
import tech.jalvalor.core_sdk.core.MediationManager

internal object AdResponseReporter {

    fun reportResponse(responseInfo: ResponseInfo, format: String, mediationManager: MediationManager, context: Context) {
        val responseString = responseInfo.toString()
        mediationManager.processGamInteraction(context, responseString)
    }
}
