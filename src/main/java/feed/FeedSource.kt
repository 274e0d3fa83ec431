/*
 * Defines the parcelable base for feed sources, which turn a page size into a pager of feed items
 * delivered to a listener and can be rebuilt as the right subclass from a parcel. Callers go
 * through load, which settles the page size and then hands off to the subclass's loadPage. Every
 * parcel starts with the type ordinal, then the two limits, then the subclass fields. That is why
 * the base CREATOR can read the ordinal to pick the subclass, while the subclass CREATORs skip it.
 * The companion also supplies one shared set of repository broadcast filters that both subclasses
 * return.
 */
package feed

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager

/**
 * Subclasses must call super(inParcel) before reading their own fields, and super.writeToParcel
 * before writing them, so the shared prefix keeps the same order on both sides.
 */
abstract class FeedSource : Parcelable {

    /**
     * Its ordinal is the first int of every parcel and indexes values() in from, so the order of
     * the entries is part of the parcel format.
     */
    enum class SourceType {
        FEED, SOCIAL_FEED
    }

    /**
     * Null by default; both shown subclasses override it to return the shared companion filters.
     */
    open val intentFilters: Array<IntentFilter>?
        get() = null

    abstract val type: SourceType

    /**
     * -1 means unset. Both limits are filled only from a parcel and written back unchanged, so a
     * source made by a plain constructor carries -1 for each.
     */
    private var maxCount = -1
    private var pageLimit = -1

    constructor()

    /**
     * Reads the two ints in the order writeToParcel writes them after the type ordinal, so the
     * parcel must already be past that ordinal.
     */
    constructor(inParcel: Parcel) {
        maxCount = inParcel.readInt()
        pageLimit = inParcel.readInt()
    }

    override fun describeContents(): Int = 0

    /**
     * True only when a page limit other than -1 came in through a parcel.
     */
    fun hasPageLimit() = pageLimit != -1

    /**
     * A set page limit overrides the caller's size: with pageLimit 20 and pageSize 50 the subclass
     * gets 20, and with pageLimit -1 it gets 50. maxCount is passed along as stored.
     */
    fun load(oa: OAX, pageSize: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>) {
        val finalSize = if (hasPageLimit()) pageLimit else pageSize
        loadPage(oa, finalSize, maxCount, cachingOptions, listener)
    }

    /**
     * Implementations deliver their result through the listener; the shown ones build a pager of
     * pageSize and call onResult directly within this call.
     */
    abstract fun loadPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<FeedItem>>)

    /**
     * Subclasses append their own fields after these three ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.type.ordinal)
        parcel.writeInt(this.maxCount)
        parcel.writeInt(this.pageLimit)
    }

    companion object Factory {

        @JvmField
        val CREATOR: Parcelable.Creator<FeedSource> = object : Parcelable.Creator<FeedSource> {
            // Used when the declared type is FeedSource, so the leading ordinal decides which
            // subclass gets built.
            override fun createFromParcel(inParcel: Parcel): FeedSource = from(inParcel)

            override fun newArray(size: Int): Array<FeedSource?> = arrayOfNulls(size)
        }

        fun from(inParcel: Parcel): FeedSource {

            // Reading the ordinal leaves the parcel at maxCount for the subclass constructor. An
            // int outside the enum's range throws from the array index. A new SourceType entry
            // needs its own branch here because this when must be exhaustive.
            return when(SourceType.values()[inParcel.readInt()]) {
                FeedSource.SourceType.FEED -> OoiFeedSource(inParcel)
                FeedSource.SourceType.SOCIAL_FEED -> SocialFeedSource(inParcel)
            }
        }

        @JvmStatic
        val allIntentFilters: Array<IntentFilter>
            get() = buildIntentFilters()


        /**
         * Returns 45 filters: an update filter and a delete filter for each listed repository
         * type, plus a create filter for challenges only, all passing "*" as the second argument.
         */
        private fun buildIntentFilters(): Array<IntentFilter> {
            return arrayOf(

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),

                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),

                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*")
            )
        }
    }
}
