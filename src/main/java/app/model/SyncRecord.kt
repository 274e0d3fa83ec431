package app.model

import androidx.health.connect.client.records.metadata.Device
import java.time.Instant

/**
 * Metadata of a record.
 *
 * @property id The id of this SyncRecord.
 * @property dataOrigin The package the SyncRecord originates from.
 * @property lastModifiedTime The last modification time of the SyncRecord.
 * @property clientRecordId The client-side id of the SyncRecord.
 * @property clientRecordVersion The client-side version of the SyncRecord.
 */
class SyncRecord(
    val id: String = "",
    val dataOrigin: PackageName = PackageName(""),
    val lastModifiedTime: Instant = Instant.EPOCH,
    val clientRecordId: String? = null,
    val clientRecordVersion: Long = 0L,
    device: Device? = null,
) {
    // The device is accepted but not kept
    val device: Device?
        get() = null

    /**
     * EMPTY equals any SyncRecord built with all defaults, since equality compares field values.
     */
    companion object {
        /**
         * A [SyncRecord] with all default values.
         */
        val EMPTY: SyncRecord = SyncRecord()
    }

    /**
     * Every field takes part, but device always reads null, so it never tells two records apart.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncRecord) return false
        return id == other.id &&
                dataOrigin == other.dataOrigin &&
                lastModifiedTime == other.lastModifiedTime &&
                clientRecordId == other.clientRecordId &&
                clientRecordVersion == other.clientRecordVersion &&
                device == other.device
    }

    /**
     * Hashes the same fields as equals, combined with the usual 31 multiplier; a null
     * clientRecordId hashes to 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + dataOrigin.hashCode()
        result = 31 * result + lastModifiedTime.hashCode()
        result = 31 * result + clientRecordId.hashCode()
        result = 31 * result + clientRecordVersion.hashCode()
        result = 31 * result + (device?.hashCode() ?: 0)
        return result
    }
}
