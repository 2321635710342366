/*
 * Suspends until this deferred finishes and returns its value untyped; if the deferred failed, its
 * exception is rethrown.
 */
package ads.loader

import kotlinx.coroutines.Deferred

internal suspend fun Deferred<*>.awaitResult(): Any? {
    return await()
}
