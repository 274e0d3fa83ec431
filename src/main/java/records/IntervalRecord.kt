/*
 * Mutable record of a wheelchair push count over an interval. It holds start and end instants,
 * optional offsets and sync metadata. A companion metric totals the counts.
 */
package records

import metrics.Metric
import app.model.SyncRecord
import java.time.Instant
import java.time.ZoneOffset

/**
 * Number of wheelchair pushes during the given time interval.
 */
public class IntervalRecord : IntervalView {
    /**
     * startTime, endTime and metadata are lateinit, so equals and hashCode throw until they are
     * set.
     */
    override lateinit var startTime: Instant
    override var startOffset: ZoneOffset? = null
    override lateinit var endTime: Instant
    override var endOffset: ZoneOffset? = null
    public var count: Long = 0L
    override lateinit var metadata: SyncRecord

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntervalRecord) return false

        if (count != other.count) return false
        if (startTime != other.startTime) return false
        if (startOffset != other.startOffset) return false
        if (endTime != other.endTime) return false
        if (endOffset != other.endOffset) return false
        if (metadata != other.metadata) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash folds count, startOffset, endTime, endOffset and metadata with factor 31, with
        // null offsets counted as 0. startTime is compared in equals but not mixed in here.
        var result = count.hashCode()
        result = 31 * result + (startOffset?.hashCode() ?: 0)
        result = 31 * result + endTime.hashCode()
        result = 31 * result + (endOffset?.hashCode() ?: 0)
        result = 31 * result + metadata.hashCode()
        return result
    }

    public companion object {
        /** [Metric.longMetric] metric that sums all wheelchair pushes in a record. */
        public val wheelchairPushesMetric: Metric<Long> =
        Metric.longMetric("WheelchairPushes", Metric.Aggregation.TOTAL, "count")
    }
}
