/*
 * When invoked, starts a ServerConfigFetcher built from the captured flags and context on the
 * process lifecycle scope with the IO dispatcher, returning without waiting for fetch to finish.
 */
package ad.cache

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class LaunchOnLifecycleLambda(
    private val context: Context,
    private val forceRefresh: Boolean,
    private val loadOnStart: Boolean
) : Function0<Unit> {
    override fun invoke() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            ServerConfigFetcher(forceRefresh, loadOnStart, context).fetch()
        }
    }
}
