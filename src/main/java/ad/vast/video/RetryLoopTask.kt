/*
 * Calls owner.attempt() until it succeeds or owner.count reaches 5, then returns owner.result.
 */
package ad.vast.video

class RetryLoopTask(
    private val owner: RetryOwner,
) {
    suspend fun run(): Any? {
        while (owner.count < 5 && !owner.attempt()) {
            owner.count += 1
        }
        return owner.result
    }
}
