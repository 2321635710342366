package app.reward

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mintegral adapter settings shared by ZZS5 and ZZS12: the app id and key the SDK starts with,
 * the delay after which a load brackets its activity as stopped, the mute flag and the callbacks
 * that run when the Mintegral SDK reports init success.
 */
object AdConfig {
    @JvmField var appKey = ""
    @JvmField var classPath = ""
    @JvmField var stopDelay = 0L
    const val AD_CLOSE_DELAY = 0L
    @JvmField val initStarted = AtomicBoolean(false)
    @JvmField val isMuted = AtomicBoolean(false)
    @JvmField val initCallbacks: MutableList<() -> Unit> = CopyOnWriteArrayList()
    @JvmField var key = ""
    @JvmField var pubKey = ""
}
