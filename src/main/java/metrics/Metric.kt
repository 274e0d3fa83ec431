package metrics

/**
 * A value that can be aggregated over records: the [aggregation] of the [field] of the records
 * of type [dataTypeName].
 */
public class Metric<T> internal constructor(
    public val dataTypeName: String,
    public val aggregation: Aggregation,
    public val field: String,
) {
    /** How values of the field are combined across records. */
    public enum class Aggregation(public val aggregationTypeString: String) {
        TOTAL("total"),
    }

    /** Unique key of the metric, e.g. "WheelchairPushes_count_total". */
    public val metricKey: String
        get() = "${dataTypeName}_${this.field}_${aggregation.aggregationTypeString}"

    override fun toString(): String = metricKey

    public companion object {
        /** A metric whose values are whole numbers. */
        public fun longMetric(dataTypeName: String, aggregation: Aggregation, field: String): Metric<Long> =
            Metric(dataTypeName, aggregation, field)
    }
}
