/*
 * Read-only view of a record taken at one instant, with an optional offset.
 */
package records

import java.time.Instant
import java.time.ZoneOffset

public interface InstantOffsetView : Record {
    public val startTime: Instant
    val startOffset: ZoneOffset?
}
