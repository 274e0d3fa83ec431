package filters

/**
 * Moving average over the last [size] values; ready once the window is full.
 */
class SmoothingFilter(private val size: Int) {

    private val values = ArrayDeque<Float>(size)
    private var sum = 0.0

    fun update(value: Float): Float {
        values.addLast(value)
        sum += value
        if (values.size > size) {
            sum -= values.removeFirst()
        }
        return average()
    }

    fun average(): Float = if (values.isEmpty()) Float.NaN else (sum / values.size).toFloat()

    fun isReady(): Boolean = values.size >= size

    fun reset() {
        values.clear()
        sum = 0.0
    }
}
