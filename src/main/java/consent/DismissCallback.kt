package consent

/** Called when a consent form or dialog has been closed. */
interface DismissCallback {
    fun onDismiss()
}
