/*
 * Mutable record of one instant with an optional zone offset and sync metadata, compared by value.
 */
package records

import app.model.SyncRecord
import java.time.Instant
import java.time.ZoneOffset

/**
 * A record taken at a single instant, with an optional zone offset.
 */
public class InstantOffsetRecord : InstantOffsetView {
    /**
     * Reading startTime or metadata before they are assigned throws, and so do equals and
     * hashCode.
     */
    override lateinit var startTime: Instant
    override var startOffset: ZoneOffset? = null
    override lateinit var metadata: SyncRecord

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstantOffsetRecord) return false

        if (startTime != other.startTime) return false
        if (startOffset != other.startOffset) return false
        if (metadata != other.metadata) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startTime.hashCode()
        // A null offset contributes 0. The same three fields take part in equals and in the hash.
        result = 31 * result + (startOffset?.hashCode() ?: 0)
        result = 31 * result + metadata.hashCode()
        return result
    }
}
