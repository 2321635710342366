package ad.cache

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts FetchRetryCoroutine with the given context and retry count on the IO dispatcher in the
 * process lifecycle scope. It returns without waiting for the work to finish.
 */
class PrefetchLauncher(val context: Context, val retryCount: Int) : Function0<Unit> {
    override fun invoke() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(
            Dispatchers.IO,
            block = FetchRetryCoroutine(context, retryCount),
        )
    }
}
