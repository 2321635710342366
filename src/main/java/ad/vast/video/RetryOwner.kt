package ad.vast.video

/** What RetryLoopTask retries: up to five attempts, counted in [count], then [result]. */
interface RetryOwner {
    var count: Int
    suspend fun attempt(): Boolean
    val result: Any?
}
