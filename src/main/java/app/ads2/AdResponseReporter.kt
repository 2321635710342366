package app.ads2

import android.content.Context
import com.google.android.gms.ads.ResponseInfo
import tech.jalvalor.core_sdk.core.y1_2

internal object AdResponseReporter {

    fun reportResponse(responseInfo: ResponseInfo, format: String, mediationManager: y1_2, context: Context) {
        // The response is forwarded only as its toString() text.
        val responseString = responseInfo.toString()
        mediationManager.b(context, responseString)
    }
}
