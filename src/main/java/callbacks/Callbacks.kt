package callbacks

/** Called when an ad network reports an impression, or an SSP reports it is initialized. */
typealias ImpressionCallback = () -> Unit

/** Called with the revenue of a paid event, in currency units. */
typealias PaidEventCallback = (Double) -> Unit
