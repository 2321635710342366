package app.reward

import android.content.Context

/** The Mintegral adapters' start helpers: the app ids for init, and the bracket around each load. */
object SdkBootstrap {
    /** Takes the configured app id as the key that the delayed init waits for. */
    fun loadAppIds(context: Context) {
        if (AdConfig.key.isEmpty()) AdConfig.key = AdConfig.appKey
    }

    /** Marks the start of a load; nothing else needs it with this SDK. */
    fun onActivityStarted(context: Context) {}

    /** Marks the end of a load, AdConfig.stopDelay after it; nothing else needs it with this SDK. */
    fun onActivityStopped(context: Context) {}
}
