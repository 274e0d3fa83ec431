package units

/**
 * Lets a plain number be written as a speed, e.g. 5.0.metersPerSecond.
 */
val Double.metersPerSecond: CollectionUtils2
    get() = CollectionUtils2.metersPerSecond(this)

/**
 * Widens to Double first, so both receivers share one factory call.
 */
val Int.metersPerSecond: CollectionUtils2
    get() = toDouble().metersPerSecond
