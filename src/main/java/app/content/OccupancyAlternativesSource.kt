/*
 * Turns a list of occupancy alternatives into pages of tours or tour snippets, each tagged with
 * its alternative's explanation text. Both load methods collect the route ids, ask the contents
 * API for those objects asynchronously and, in the callback, pass the result to a companion
 * helper. That helper keeps only tour results, sets occupancy_alternative_text from the
 * alternative whose routeId matches, and wraps them in a Pager whose pages are looked up by id in
 * that prepared list. Parcelling writes superclass state and then the alternatives as wrapper
 * objects, read back in the same order.
 */
package app.content

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.occupancy.OccupancyAlternative
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.ParcelableUtils
import com.zendelix.sdk.utils.parcelable.ooi.OccupancyAlternativeWrapper

class OccupancyAlternativesSource : OoiDataSource {

    /**
     * Read when a load starts, to collect the ids, and again when its callback runs, to match
     * explanations, so reassigning it in between makes the two differ.
     */
    @JvmField
    var alternatives: List<OccupancyAlternative>

    override val type: DataSourceType
        get() = DataSourceType.OCCUPANCY_ALTERNATIVES

    constructor(alternatives: List<OccupancyAlternative>) {
        this.alternatives = alternatives
    }

    constructor(inParcel: Parcel) : super(inParcel) {
        // Reads the array that writeToParcel writes with writeTypedArray, after super(inParcel)
        // has consumed the superclass state.
        val occupancyAlternativeWrappers = inParcel.createTypedArray(OccupancyAlternativeWrapper.CREATOR)
        this.alternatives = ParcelableUtils.asList(occupancyAlternativeWrappers)
    }

    override fun loadOoiPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<OoiDetailed>>) {
        val tourIds: List<String> = alternatives.map { it.routeId }
        // The listener is called only from the async callback, not before this method returns; a
        // null result from the load is treated as an empty list in the helper.
        oa?.contents()?.loadOois(tourIds)?.async { oois ->
            attachExplanationsToTours(
                this,
                tourIds,
                pageSize,
                maxCount,
                listener,
                oois
            )
        }
    }

    override fun loadOoiSnippetPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<OoiSnippet>>) {
        val tourIds: List<String> = alternatives.map { it.routeId }
        // Same flow as loadOoiPage, but only TourSnippet results survive.
        oa?.contents()?.loadOoiSnippets(tourIds)?.async { oois ->
            attachExplanationsToSnippets(
                this,
                tourIds,
                pageSize,
                maxCount,
                listener,
                oois
            )
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeTypedArray(alternatives.map { OccupancyAlternativeWrapper(it) }.toTypedArray(), flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OccupancyAlternativesSource> = object : Parcelable.Creator<OccupancyAlternativesSource> {

            override fun createFromParcel(inParcel: Parcel): OccupancyAlternativesSource {
                // Skip type
                inParcel.readInt()

                // Matches the discarded int above; the parcel constructor then reads superclass
                // state first.
                return OccupancyAlternativesSource(inParcel)
            }

            override fun newArray(i: Int): Array<OccupancyAlternativesSource?> {
                return arrayOfNulls(i)
            }
        }

        private fun attachExplanationsToTours(
            source: OccupancyAlternativesSource,
            alternativeIds: List<String>,
            pageSize: Int,
            maxCount: Int,
            listener: ResultListener<Pager<OoiDetailed>>?,
            oois: List<OoiDetailed>?
        ) {
            // Non-tour results are dropped. For a tour with id r1 and an alternative with routeId
            // r1, that explanation becomes occupancy_alternative_text; with no matching
            // alternative the field is set to null; with duplicate routeIds the first one wins.
            val updatedOois: List<OoiDetailed> = (oois ?: listOf())
                .mapNotNull { ooi ->
                    if (ooi is Tour) {
                        ooi
                            .newBuilder()
                            .set(
                                "occupancy_alternative_text",
                                source.alternatives.find {
                                    it.routeId == ooi.id
                                }?.explanation
                            )
                            .build()
                    } else {
                        null
                    }
                }
            // Page ids come from the full requested list, not from updatedOois; tourResultForIds
            // resolves each requested page of ids against the prepared list.
            val idProvider = Pager.createIdProvider(alternativeIds)
            val contentProvider = Pager.DataProvider { tourResultForIds(updatedOois, it) }
            listener?.onResult(
                Pager(pageSize, maxCount, pageSize, pageSize,
                    contentProvider,
                    idProvider
                )
            )
        }

        private fun tourResultForIds(updatedOois: List<OoiDetailed>, alternativeIds: List<String>): BaseRequest<List<OoiDetailed>> {
            // Keeps the order of the requested ids and skips ids with no prepared object; for
            // example ids [a, b, c] against prepared [c, a] give [a, c].
            val foundOois: List<OoiDetailed> = alternativeIds
                .mapNotNull { occupancyAlternativeId ->
                    updatedOois
                        .find {
                            it.id == occupancyAlternativeId
                        }
                }
            // No further loading happens here; the request is built from the in-memory list.
            return RequestFactory.createResultRequest(foundOois)
        }

        private fun attachExplanationsToSnippets(
            source: OccupancyAlternativesSource,
            alternativeIds: List<String>,
            pageSize: Int,
            maxCount: Int,
            listener: ResultListener<Pager<OoiSnippet>>?,
            oois: List<OoiSnippet>?
        ) {
            // Same tagging as for tours; a rebuilt object that is not a TourSnippet is dropped by
            // the safe cast, as are non-tour snippets.
            val updatedOois: List<OoiSnippet> = (oois ?: listOf())
                .mapNotNull { ooi ->
                    if (ooi is TourSnippet) {
                        ooi.newBuilder()
                                .set(
                                        "occupancy_alternative_text",
                                        source.alternatives.find {
                                            it.routeId == ooi.id
                                        }?.explanation
                                )
                                .build() as? TourSnippet
                    } else {
                        null
                    }
                }
            val idProvider = Pager.createIdProvider(alternativeIds)
            val contentProvider = Pager.DataProvider { snippetResultForIds(updatedOois, it) }
            listener?.onResult(
                Pager(pageSize, maxCount, pageSize, pageSize,
                    contentProvider,
                    idProvider
                )
            )
        }

        /**
         * Same id-ordered lookup as tourResultForIds, for snippets.
         */
        private fun snippetResultForIds(updatedOois: List<OoiSnippet>, alternativeIds: List<String>): BaseRequest<List<OoiSnippet>> {
            val foundOois: List<OoiSnippet> = alternativeIds
                .mapNotNull { occupancyAlternativeId ->
                    updatedOois
                        .find {
                            it.id == occupancyAlternativeId
                        }
                }
            return RequestFactory.createResultRequest(foundOois)
        }
    }
}
