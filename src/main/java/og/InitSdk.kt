package og

import android.content.Context
import android.os.Handler
import android.os.Looper
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk

/** Ends CrackleRtbSdk.init: marks it complete and runs the caller's callback on the main thread. */
fun InitSdk(context: Context, function: Runnable) {
    CrackleRtbSdk.initComplete.set(true)
    Handler(Looper.getMainLooper()).post(function)
}
