/*
 * Offers two ways to merge a pair of flows through a transform: combineTwo builds on kotlinx's
 * combineInternal, and combine delegates to j.A.
 */
package flow

import flow.j
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

fun <T1, T2, R> combineTwo(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  transform: suspend (T1, T2) -> R,
): Flow<R> =
  object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
      val flows = arrayOf<Flow<*>>(flow1, flow2)
      // Each array holds the latest value from each flow in argument order, so index 0 is cast to
      // T1 and index 1 to T2.
      collector.combineInternal(flows, getNoOp()) {
        emit(
          transform(
            it[0] as T1,
            it[1] as T2,
          ),
        )
      }
    }
  }

// Array factory that never supplies an array.
private fun getNoOp(): () -> Nothing? = { null }

fun <T1, T2, R> combine(
  flow1: Flow<T1>,
  flow2: Flow<T2>,
  transform: suspend (T1, T2) -> R,
): Flow<R> = j.A(flow1, flow2, transform)
