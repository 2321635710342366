/*
 * Checks the package's own filterNotNull and transform operators on a small flow.
 */
package flow

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowOperatorsTest {
  @Test
  fun filterNotNullDropsNullsAndTransformSeesEachValueItPasses() = runBlocking {
    val seen = mutableListOf<Int>()
    // The block emits nothing, yet the test expects 1 and 2 to pass through after it runs.
    val out = flowOf(1, null, 2).filterNotNull().transform { seen += it * 10 }.toList()
    assertEquals(listOf(1, 2), out)
    assertEquals(listOf(10, 20), seen)
  }
}
