/*
 * Both operators return a Flow whose collect wraps the downstream collector and collects upstream
 * through it; nothing runs until collection starts.
 */
package flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun <T : Any> Flow<T?>.filterNotNull(): Flow<T> =
  object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
      this@filterNotNull.collect(NotNullCollector(collector))
    }
  }

fun <T> Flow<T>.transform(block: suspend (T) -> Unit): Flow<T> =
  object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
      this@transform.collect(TransformCollector(collector, block))
    }
  }

private class NotNullCollector<T : Any>(
  private val delegate: FlowCollector<T>,
) : FlowCollector<T?> {
  override suspend fun emit(value: T?) {
    // Null values are dropped silently, so the downstream collector never sees them.
    value?.let { delegate.emit(it) }
  }
}

private class TransformCollector<T>(
  private val delegate: FlowCollector<T>,
  private val block: suspend (T) -> Unit,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // block finishes before the value goes downstream, and an exception thrown by block keeps that
    // value from being emitted.
    block(value)
    delegate.emit(value)
  }
}
