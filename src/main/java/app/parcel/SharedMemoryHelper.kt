/*
 * Passes a byte array through a Parcel using an anonymous shared memory region. writeSharedMemory
 * copies the bytes into a new region, makes it read-only and writes it to the parcel.
 * parseSharedMemory recreates that region, maps it read-only, copies every byte out and hands them
 * to the parser. Both close their SharedMemory through use.
 */
package app.parcel

import android.os.Parcel
import android.os.SharedMemory
import android.system.OsConstants

/** Helper for sending data with [SharedMemory].  */
public object SharedMemoryHelper {
    public fun <U> parseSharedMemory(source: Parcel, parser: (ByteArray) -> U): U {
        SharedMemory.CREATOR.createFromParcel(source).use { memory ->
            val buffer = memory.mapReadOnly()
            val bytes = ByteArray(buffer.remaining())
            buffer[bytes]
            return parser(bytes)
        }
    }

    public fun writeSharedMemory(
        name: String, bytes: ByteArray, dest: Parcel,
        flags: Int
    ) {
        SharedMemory.create(name, bytes.size).use { sharedMemory ->
            sharedMemory.setProtect(OsConstants.PROT_READ or OsConstants.PROT_WRITE)
            val buffer = sharedMemory.mapReadWrite()
            buffer.put(bytes)
            sharedMemory.setProtect(OsConstants.PROT_READ)
            sharedMemory.writeToParcel(dest, flags)
        }
    }
}
