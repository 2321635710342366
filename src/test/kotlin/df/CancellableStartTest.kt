/*
 * Checks what the test expects from a_2.c given a suspend lambda, an argument and a completion. On
 * a plain context the completion must receive the lambda's result. When the dispatcher throws, the
 * same exception must reach both the caller and the completion.
 */
package df

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CancellableStartTest {
  private class Completion(override val context: CoroutineContext) : Continuation<Any?> {
    var result: Result<Any?>? = null
    override fun resumeWith(result: Result<Any?>) {
      this.result = result
    }
  }

  /**
   * The cast lets the suspend lambda pass as a two-argument function: its string plus a
   * continuation.
   */
  private val suspendLength: suspend (String) -> Int = { it.length }

  @Suppress("UNCHECKED_CAST")
  private val length = suspendLength as Function2<Any?, Any?, Any?>

  @Test
  fun startsTheBlockAndHandsAFailedDispatchToTheCompletionAndTheCaller() {
    val done = Completion(EmptyCoroutineContext)
    a_2.c(length, "abcd", done)
    assertEquals(4, done.result!!.getOrThrow())

    val down = IllegalStateException("dispatcher down")
    val failed = Completion(object : CoroutineDispatcher() {
      // Every dispatch throws the same exception object, so assertSame can match it.
      override fun dispatch(context: CoroutineContext, block: Runnable) = throw down
    })
    assertSame(down, assertThrows(IllegalStateException::class.java) { a_2.c(length, "abcd", failed) })
    assertSame(down, failed.result!!.exceptionOrNull())
  }
}
