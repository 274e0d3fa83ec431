/*
 * Loads the feed of a single user or organization, identified by an id and an object type. For
 * parceling it writes the base prefix, then the id, then the type's raw string. It reads them back
 * in the same order, either through the base factory or through its own CREATOR, which drops the
 * leading ordinal first.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.Pager

class OoiFeedSource : FeedSource {

    /**
     * Nullable because the parcel constructor fills it from readString, although the public
     * constructor accepts only a non-null id.
     */
    val ooiId: String?
    val ooiType: OoiType

    override val type: SourceType
        get() = SourceType.FEED

    constructor(id: String, type: OoiType) {
        ooiId = id
        ooiType = type
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        ooiId = inParcel.readString()
        ooiType = OoiType.from(inParcel.readString())
    }

    override val intentFilters: Array<IntentFilter>?
        get() = allIntentFilters

    /**
     * Only USER and ORGANIZATION map to a query. Any other type is accepted by the constructor but
     * throws IllegalArgumentException here, when the feed is loaded.
     */
    override fun loadPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        val query = when(ooiType) {
            OoiType.USER -> FeedQuery.builder().userId(ooiId).build()
            OoiType.ORGANIZATION -> FeedQuery.builder().organizationId(ooiId).build()
            else -> throw IllegalArgumentException("OoiType ${ooiType.mRawValue} in feed not allowed")
        }

        val pager = oa.community().loadFeed(query, cachingOptions).pager(pageSize)
        listener.onResult(pager)
    }

    /**
     * Must match the parcel constructor's order: the base ints, then the id, then the raw type
     * value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(ooiId)
        parcel.writeString(ooiType.mRawValue)
    }

    companion object Factory {

        @JvmField
        val CREATOR: Parcelable.Creator<OoiFeedSource> = object : Parcelable.Creator<OoiFeedSource> {
            // Reached when the declared type is OoiFeedSource. The ordinal is read and dropped
            // because the constructor expects the parcel to start at maxCount.
            override fun createFromParcel(inParcel: Parcel): OoiFeedSource {
                // Skip type
                inParcel.readInt()
                return OoiFeedSource(inParcel)
            }

            override fun newArray(size: Int): Array<OoiFeedSource?> = arrayOfNulls(size)
        }
    }
}
