/*
 * Read-only view of a record spanning start and end instants, each with an optional offset.
 */
package records

import java.time.Instant
import java.time.ZoneOffset

public interface IntervalView : Record {
    val startOffset: ZoneOffset?
    public val startTime: Instant
    public val endTime: Instant
    val endOffset: ZoneOffset?
}
