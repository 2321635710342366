package app.reward

/** Hands a network price (per mille) to a paid-event callback: callback(price / scale). */
object DelayHelper {
    fun delay(price: Double, scale: Double, callback: (Double) -> Unit) = callback(price / scale)
}
