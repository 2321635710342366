package ad.cache

import java.util.concurrent.CopyOnWriteArrayList

/** Wraps a list in a [CopyOnWriteListWrapper] backed by a [CopyOnWriteArrayList]. */
internal object ConfigFactory {

  /**
   * Copies the elements, so later changes to the argument don't affect the result.
   */
  inline fun <reified T> toConcurrentList(list: List<T>): CopyOnWriteListWrapper<T> =
    CopyOnWriteListWrapper(CopyOnWriteArrayList(list))
}
