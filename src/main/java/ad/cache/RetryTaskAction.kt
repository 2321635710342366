/*
 * Makes one retry attempt. If condition already holds, it reports retryIndex through onAttempt and
 * calls onPass. Otherwise it calls onFail and hands the condition to TaskExecutor's repeating
 * task, which keeps polling it. Exceptions thrown while doing this are reported to
 * MediationManager under tag.
 */
package ad.cache

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Lambda
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor

class RetryTaskAction(val tag: String, val retryIndex: Int, val condition: () -> Boolean, val onAttempt: (Int) -> Unit, val onPass: () -> Unit, val onFail: () -> Unit, val onExhausted: () -> Unit) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The argument must be a Number, though its value is unused. Any other type throws before the
     * try block, so that failure is not reported.
     */
    override fun invoke(`p1`: Any?): Any? {
        (`p1` as Number).toInt()
        try {
            val passed = condition()
            if (passed) {
                onAttempt(retryIndex)
                onPass()
            } else {
                onFail()
                // Re-check the condition every 18 seconds, at most 10 times
                TaskExecutor.runRepeatingTaskUntil(
                    0L,
                    18L,
                    TimeUnit.SECONDS,
                    10,
                    BooleanActionAdapter(condition),
                    IntNoOpLambda,
                    ConditionalInvoke(condition, onAttempt, retryIndex, onExhausted),
                )
            }
        } catch (throwable: Throwable) {
            MediationManager.reportSspException(throwable.stackTraceToString(), tag)
        }
        return Unit
    }
}
