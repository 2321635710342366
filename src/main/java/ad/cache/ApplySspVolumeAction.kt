/*
 * When invoked, hands the second element of the held pair, cast to SSP, to the SDK's
 * initialization callback, then sets its app volume from AdCache.config.u unless that equals 1.0.
 */
package ad.cache

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ssp.SSP

class ApplySspVolumeAction(private val context: Context,
                           private val sspHolder: Pair<*, *>) : () -> Unit {
    override operator fun invoke() {
        CrackleSdk
            .onSspInitialized(context,
                               sspHolder.second as SSP,
                               )
        if(AdCache.config.u!=1.0) (sspHolder.second as SSP).setAppVolume(context, AdCache.config.u)
    }
}
