package com.zendelix.showcase.offline

import android.os.Parcel
import android.os.Parcelable

/**
 * The state of an offline download, sent with the download broadcasts (extra "download_state",
 * see DownloadProgressReceiver): the object being saved ([ooiId], null for a plain map area), the
 * local id of the saved offline map once there is one, the progress in percent (negative while it
 * is not known) and the texts a progress dialog shows.
 */
class DownloadState(
    val ooiId: String?,
    val localId: Long?,
    val progress: Int,
    val title: String?,
    val subtitle: String?,
    val message: String?
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ooiId)
        dest.writeInt(if (localId != null) 1 else 0)
        localId?.let { dest.writeLong(it) }
        dest.writeInt(progress)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadState> = object : Parcelable.Creator<DownloadState> {
            override fun createFromParcel(parcel: Parcel): DownloadState = DownloadState(parcel)

            override fun newArray(size: Int): Array<DownloadState?> = arrayOfNulls(size)
        }
    }
}
