package ad.cache

/**
 * Shared single instance usable wherever an (Int) -> Unit is required.
 */
object IgnoreIntLambda : (Int) -> Unit {
    // Accepts the value and does nothing with it.
    override fun invoke(value: Int) {
    }
}
