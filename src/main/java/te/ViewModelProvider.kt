/*
 * Holds the state behind a set of map layers: the last reported viewport, each layer's loaded
 * data, an on/off flag per layer and the value each layer shows. The map calls reload with each
 * viewport, which stores it and emits it on viewport so that layers bound to it can load. Each
 * flag is a delegated property whose observer, after a real change, pushes the layer's stored data
 * through its update method, which passes data only while the flag is on; six of the observers
 * also re-emit the stored viewport on enable. The nested classes hold small function objects that
 * wrap SDK answers in overlay result types. Values are set with LiveData.setValue, so these calls
 * must run on the main thread.
 */
package te

import android.app.Application
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import androidx.lifecycle.MutableLiveData
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import app.overlay.PelvaNixListResult
import app.overlay.ImageSnippetListResult
import app.overlay.NearbyOoiFeatures
import app.overlay.OoiListResult
import app.overlay.OverlayLayers
import app.overlay.OverlayLayers.FilterOption
import app.overlay.PagedResult
import app.overlay.RecommendedOoiFeatures
import app.overlay.RecommendedOoiFeatures.RecommendationCategory
import app.overlay.WebcamListResult

class ViewModelProvider(
    application: Application
) {
    /**
     * A layer's data that loads itself: [refresh] and [reload] run [source] again. Until a source
     * is set, both keep the current value.
     */
    open class LayerLoader : MutableLiveData<Any?>() {
        /**
         * Runs synchronously on the thread that calls refresh, and its result is stored with
         * setValue, so refresh must run on the main thread; if the source throws, the exception
         * propagates and the value stays as it was.
         */
        var source: (() -> Any?)? = null

        fun refresh() {
            source?.let { value = it() }
        }

        /**
         * Same as refresh; the flag and query observers call it under this name.
         */
        fun reload() = refresh()
    }

    /** The viewport last passed to [reload]; null until the map has reported one. */
    var zoomLevel: Double? = null
        /**
         * Written only by reload, together with boundingBox, so the two are either both null (no
         * viewport yet) or both set.
         */
        private set
    var boundingBox: BoundingBox? = null
        private set

    /** Emits every viewport passed to [reload], so the viewport-bound layers load for it. */
    val viewport = MutableLiveData<Pair<Double, BoundingBox>>()

    /**
     * Emits even when the viewport equals the previous one, since MutableLiveData dispatches every
     * setValue; the layer observers depend on this to make an unchanged viewport load again.
     */
    fun reload(zoomLevel: Double, boundingBox: BoundingBox) {
        this.zoomLevel = zoomLevel
        this.boundingBox = boundingBox
        viewport.value = zoomLevel to boundingBox
    }

    // The data loaded for each layer, and what the layer shows: its data while enabled, else null.
    val primaryLayerData = MutableLiveData<Any?>()
    val secondaryLayerData = MutableLiveData<Any?>()
    val tertiaryLayerData = MutableLiveData<Any?>()
    val quaternaryLayerData = MutableLiveData<Any?>()
    val quinaryLayerData = MutableLiveData<Any?>()
    val senaryLayerData = MutableLiveData<Any?>()
    /**
     * The septenary layer has no separate display field here: its loader is the value, and
     * toggling its flag only re-runs the loader's source, in both directions.
     */
    val septenaryLayerLoader = LayerLoader()
    val octonaryLayerData = MutableLiveData<Any?>()
    /**
     * Unlike the septenary loader, this one feeds a separate display field, nonaryLayer.
     */
    val nonaryLayerLoader = LayerLoader()

    /**
     * In this class these are written only through the matching update methods, so each holds
     * either its layer's data or null.
     */
    val primaryLayer = MutableLiveData<Any?>()
    val secondaryLayer = MutableLiveData<Any?>()
    val tertiaryLayer = MutableLiveData<Any?>()
    val quaternaryLayer = MutableLiveData<Any?>()
    val quinaryLayer = MutableLiveData<Any?>()
    val senaryLayer = MutableLiveData<Any?>()
    val octonaryLayer = MutableLiveData<Any?>()
    val nonaryLayer = MutableLiveData<Any?>()

    /**
     * All flags start false, and no observer callback fires for that initial value; the observers
     * get this instance but only use it once a flag is set.
     */
    var isPrimaryLayerEnabled: Boolean by PrimaryLayerObserver(false, this)
    var isSecondaryLayerEnabled: Boolean by SecondaryLayerObserver(false, this)
    var isTertiaryLayerEnabled: Boolean by TertiaryLayerObserver(false, this)
    var isQuaternaryLayerEnabled: Boolean by QuaternaryLayerObserver(false, this)
    var isQuinaryLayerEnabled: Boolean by QuinaryLayerObserver(false, this)
    var isSenaryLayerEnabled: Boolean by SenaryLayerObserver(false, this)
    var isSeptenaryLayerEnabled: Boolean by SeptenaryLayerObserver(false, this)
    var isOctonaryLayerEnabled: Boolean by OctonaryLayerObserver(false, this)
    var isNonaryLayerEnabled: Boolean by NonaryLayerObserver(false, this)

    /**
     * takeIf reads the flag at call time: with the flag on, data passes through unchanged; with it
     * off, the layer gets null whatever the data is.
     */
    fun updatePrimaryLayer(data: Any?) { primaryLayer.value = data.takeIf { isPrimaryLayerEnabled } }
    fun updateSecondaryLayer(data: Any?) { secondaryLayer.value = data.takeIf { isSecondaryLayerEnabled } }
    fun updateTertiaryLayer(data: Any?) { tertiaryLayer.value = data.takeIf { isTertiaryLayerEnabled } }
    fun updateQuaternaryLayer(data: Any?) { quaternaryLayer.value = data.takeIf { isQuaternaryLayerEnabled } }
    fun updateQuinaryLayer(data: Any?) { quinaryLayer.value = data.takeIf { isQuinaryLayerEnabled } }
    fun updateSenaryLayer(data: Any?) { senaryLayer.value = data.takeIf { isSenaryLayerEnabled } }
    fun updateOctonaryLayer(data: Any?) { octonaryLayer.value = data.takeIf { isOctonaryLayerEnabled } }
    fun updateNonaryLayer(data: Any?) { nonaryLayer.value = data.takeIf { isNonaryLayerEnabled } }

    /**
     * Each invoke builds a new ViewModelProvider; nothing is cached between calls.
     */
    private object ViewModelFactory : (Application) -> ViewModelProvider {
        override fun invoke(application: Application): ViewModelProvider {
            return ViewModelProvider(application)
        }
    }

    /**
     * A layer loader whose page mapper compares the requested page against the page count stored
     * here.
     */
    private class AlertsLiveData : LayerLoader() {
        /** How many pages the last answer reported. */
        var pageCount: Int = 0
        /** Marks the result as having more pages while [page] is below the page count. */
        private class ResultPageMapper(
            private val page: Int,
            private val liveData: AlertsLiveData
        ) : (List<OoiDetailed>) -> PagedResult {
            /**
             * Example: with pageCount 3, page 2 gives a result marked as having more pages, page 3
             * one marked as not; while pageCount is still 0, no page of 0 or more has more.
             */
            override fun invoke(detailedOoiList: List<OoiDetailed>): PagedResult {
                return PagedResult(detailedOoiList, page < liveData.pageCount)
            }
        }
    }

    private class RecommendedOoiLiveData {
        private object OoiDetailedListMapper : (List<OoiDetailed>?) -> RecommendedOoiFeatures {
            /**
             * A null list becomes an empty one, so the features are never built from null.
             */
            override fun invoke(detailedOoiList: List<OoiDetailed>?): RecommendedOoiFeatures {
                return RecommendedOoiFeatures(detailedOoiList.orEmpty())
            }
        }

        private class ItemIdentityMatcher(
            private val category: RecommendationCategory
        ) : (RecommendationCategory) -> Boolean {
            /**
             * Compares by reference, so only the very same category instance matches, not just an
             * equal one.
             */
            override fun invoke(item: RecommendationCategory): Boolean {
                return item === category
            }
        }
    }

    /**
     * A layer loader that re-runs its source whenever its query text or filter option really
     * changes.
     */
    private class InteractiveElementsLiveData : LayerLoader() {
        private class QueryChangeObserver(
            value: String?, // initial
            private val viewModel: InteractiveElementsLiveData
        ) : ObservableProperty<String?>(value) {
            /**
             * Example: setting the query from "a" to "a" again reloads nothing, from "a" to "b" or
             * to null reloads once; strings compare by content.
             */
            override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
                if (oldValue != newValue) {
                    viewModel.reload()
                }
            }
        }

        private class StateChangeObserver(
            value: FilterOption?, // initial
            private val viewModel: InteractiveElementsLiveData
        ) : ObservableProperty<FilterOption?>(value) {
            /**
             * Filter options compare with equals, so an equal but distinct option does not trigger
             * a reload.
             */
            override fun afterChange(property: KProperty<*>, oldValue: FilterOption?, newValue: FilterOption?) {
                if (oldValue != newValue) {
                    viewModel.reload()
                }
            }
        }

        private object IdListAnswerFilter : (IdListResponse) -> IdListAnswer? {
            /**
             * The as? cast turns any response that is not an IdListAnswer into null rather than
             * throwing.
             */
            override fun invoke(response: IdListResponse): IdListAnswer? {
                return response as? IdListAnswer
            }
        }

        private class OverlayResultMapper(
            private val overlay: BaseMapOverlay,
        ) : (Pair<IdListAnswer?, List<OoiSnippet>>?) -> OverlayLayers {
            /**
             * The overlay captured at construction is paired with each result, and a null result
             * is passed on as is.
             */
            override fun invoke(results: Pair<IdListAnswer?, List<OoiSnippet>>?): OverlayLayers {
                return OverlayLayers(overlay, results)
            }
        }
    }

    private class ImageSnippetLiveData {
        /**
         * Only wraps the list; no filtering or reordering happens here.
         */
        private object ImageSnippetListMapper : (List<ImageSnippet>) -> ImageSnippetListResult {
            override fun invoke(imageSnippetList: List<ImageSnippet>):
                ImageSnippetListResult {
                return ImageSnippetListResult(imageSnippetList)
            }
        }
    }

    private class OoiListLiveData {
        /**
         * Only wraps the list, unlike the nearby and recommended mappers, which also turn null
         * into empty.
         */
        private object ListMapper : (List<OoiDetailed>) -> OoiListResult {
            override fun invoke(detailedOoiList: List<OoiDetailed>): OoiListResult {
                return OoiListResult(detailedOoiList)
            }
        }
    }

    private class PelvaNixLiveData {
        /** Replaces each beacon's message with the latest message of the same buddy, if there is one. */
        private class BeaconMessageMerger(
            private val beacons: List<PelvaNix>?,
        ) : (List<PelvaNixMessage>?) -> PelvaNixListResult {
            override fun invoke(pelvaNixMessages: List<PelvaNixMessage>?):
                PelvaNixListResult {
                // associate keeps the last entry per key, so with several messages for one buddy
                // id the one later in the list wins; messages with no buddy or no id collect under
                // the null key, which the lookup below never asks for.
                val messagesByBuddyId = pelvaNixMessages?.associate { message ->
                    message.buddy?.id to message
                } ?: emptyMap()
                // A null beacon list stays null and is wrapped as such; a null message list leaves
                // every beacon unchanged.
                val mergedBeacons = beacons?.map { beacon ->
                    val message = beacon.message.buddy?.id?.let { messagesByBuddyId[it] }
                    // A matching beacon is rebuilt through its builder with the new message;
                    // beacons without a match are kept as they are.
                    message?.let { beacon.newBuilder().message(it).build() } ?: beacon
                }
                return PelvaNixListResult(mergedBeacons)
            }
        }
    }

    private class WebcamLiveData {
        private object WebcamListMapper : (List<WebcamSnippet>) -> WebcamListResult {
            override fun invoke(webcamList: List<WebcamSnippet>): WebcamListResult {
                return WebcamListResult(webcamList)
            }
        }
    }

    private class NearbyOoiLiveData {
        /**
         * Null from the SDK becomes an empty feature list.
         */
        private object OoiListMapper : (List<OoiDetailed>?) -> NearbyOoiFeatures {
            override fun invoke(detailedOoiList: List<OoiDetailed>?): NearbyOoiFeatures {
                return NearbyOoiFeatures(detailedOoiList.orEmpty())
            }
        }

        /** Checks whether the given option has the same value as [room]. */
        private class MapContentOptionMatcher(
            private val room: MapContentOption
        ) : (MapContentOption) -> Boolean {
            /**
             * Matches by value, so two distinct option objects with the same value count as equal.
             */
            override fun invoke(mapContentOption: MapContentOption): Boolean {
                return mapContentOption.value == room.value
            }
        }
    }

    /** Updates the layer and, once it gets enabled, reloads it for the current viewport. */
    private class PrimaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Runs after the delegate has stored newValue, so updatePrimaryLayer already sees the new
         * flag: enabling shows the stored data, disabling shows null.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updatePrimaryLayer(viewModel.primaryLayerData.value)
                // Disabling stops after clearing the display; only enabling asks for data.
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    // With no viewport reported yet nothing loads here; the layer loads on the
                    // map's first reload call.
                    if (zoomLevel != null && boundingBox != null) {
                        // Re-emits the stored viewport so the viewport-bound loaders fetch data
                        // for the layer just enabled; every viewport observer sees this emit, not
                        // only this layer's.
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class SecondaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Same steps as the primary observer, applied to the secondary layer's data and display.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateSecondaryLayer(viewModel.secondaryLayerData.value)
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class TertiaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Same steps as the primary observer, for the tertiary layer.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateTertiaryLayer(viewModel.tertiaryLayerData.value)
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class QuaternaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Same steps as the primary observer, for the quaternary layer.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateQuaternaryLayer(viewModel.quaternaryLayerData.value)
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class QuinaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Same steps as the primary observer, for the quinary layer.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateQuinaryLayer(viewModel.quinaryLayerData.value)
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class SenaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Same steps as the primary observer, for the senary layer.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateSenaryLayer(viewModel.senaryLayerData.value)
                if (newValue) {
                    val zoomLevel = viewModel.zoomLevel
                    val boundingBox = viewModel.boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        viewModel.reload(zoomLevel.toDouble(), boundingBox)
                    }
                }
            }
        }
    }

    private class SeptenaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Refreshes on both enabling and disabling; with no source set the loader keeps its value
         * either way.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.septenaryLayerLoader.refresh()
            }
        }
    }

    private class OctonaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * Only shows or hides the stored data; enabling does not re-emit the viewport, so the
         * layer shows whatever octonaryLayerData already holds.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateOctonaryLayer(viewModel.octonaryLayerData.value)
            }
        }
    }

    private class NonaryLayerObserver(
        value: Boolean, // initial
        private val viewModel: ViewModelProvider
    ) : ObservableProperty<Boolean>(value) {
        /**
         * First shows or hides the loader's current value, then, on enable only, re-runs the
         * loader's source; the reload updates the loader itself, not nonaryLayer.
         */
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                viewModel.updateNonaryLayer(viewModel.nonaryLayerLoader.value)
                if (newValue) {
                    viewModel.nonaryLayerLoader.reload()
                }
            }
        }
    }
}
