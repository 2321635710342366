/*
 * Suspends until the deferred value is ready and rethrows its failure.
 */
package ads.loader

import kotlinx.coroutines.Deferred

internal class AwaitVastJob(private val deferred: Deferred<Any?>) {
    suspend fun run(): Any? = deferred.await()
}
