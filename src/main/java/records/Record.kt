package records

import app.model.SyncRecord

/**
 * Common base of the health records: every record carries its metadata.
 */
public interface Record {
    /** Id, origin and modification time of this record. */
    public val metadata: SyncRecord
}
