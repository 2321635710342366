/*
 * Adapts an ad load failure into a retry: the function object keeps one request's data and,
 * whenever an error comes in, restarts the native sequence with it.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

//<editor-fold desc="Load Failure Callback">
class LoadFailureAction(
    private val context: Context,
    private val adData: AdUnitInfo,
    private val adId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val autoRefresh: Boolean,
    private val onLoad: () -> Unit,
    private val width: Int,
    private val height: Int
)  : (AdsError) -> Unit {

    /**
     * The error itself is ignored; every failure leads to the same tryNativeSequence call.
     */
    override fun invoke(error: AdsError) {
        AdLoaderHelper.tryNativeSequence(
            context,
            adData,
            adId,
            listener,
            price,
            autoRefresh,
            onLoad,
            width,
            height,
        )
    }
}
//</editor-fold>
