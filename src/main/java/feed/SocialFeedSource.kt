/*
 * Wraps a social feed query, loads it through the community social API and hands the result to the
 * listener as a pager of the requested size. For parceling it writes the query inside a parcelable
 * wrapper after the base prefix. On reading it falls back to a query built with no options when
 * the wrapper yields nothing.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.query.SocialFeedQueryWrapper

class SocialFeedSource : FeedSource {

    val query: SocialFeedQuery

    override val type: SourceType
        get() = SourceType.SOCIAL_FEED

    constructor(query: SocialFeedQuery) {
        this.query = query
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        val inQuery = inParcel.readParcelable<SocialFeedQueryWrapper>(SocialFeedQueryWrapper::class.java.classLoader)
        // A null wrapper, or a null from value(), gives a default query from an empty builder, so
        // query is never null after unparceling.
        query = inQuery?.value() ?: run { SocialFeedQuery.builder().build() }
    }

    override val intentFilters: Array<IntentFilter>?
        get() = allIntentFilters

    override fun loadPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        val pager = oa.community().social().loadSocialFeed(query, cachingOptions).pager(pageSize)
        listener.onResult(pager)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Written after the base ints to match the read order in the parcel constructor, which
        // loads it with the wrapper's class loader.
        parcel.writeParcelable(SocialFeedQueryWrapper(query), flags)
    }

    companion object Factory {

        @JvmField
        val CREATOR: Parcelable.Creator<SocialFeedSource> = object : Parcelable.Creator<SocialFeedSource> {
            // Same as in OoiFeedSource: the ordinal is dropped so that the constructor starts
            // reading at maxCount.
            override fun createFromParcel(inParcel: Parcel): SocialFeedSource {
                // Skip type
                inParcel.readInt()
                return SocialFeedSource(inParcel)
            }

            override fun newArray(size: Int): Array<SocialFeedSource?> = arrayOfNulls(size)
        }
    }

}
