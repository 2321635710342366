package consent

/** Answers whether the user is subject to GDPR once a consent check has finished. */
interface ConsentStatusCallback {
    fun onResult(result: Boolean)
}
