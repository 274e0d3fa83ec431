/*
 * Turns a location into the coordinate text forms the UI shows, and resolves a typed W3W address
 * back to a point. Results flow out through three live data fields: point from searchW3w, w3w from
 * convertPoint, and the formatted list from formatCoordinates. getGridNames lazily loads the grid
 * ids available for ordering. Async requests run through the view model's own client, which is
 * cancelled together with the grid loader in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import app.formats.CoordinateFormat
import formatting.CoordinateFormatter
import app.livedata.BroadcastLiveData

class CoordinateViewModel(application: Application) : AndroidViewModel(application) {

    val oax = OAX(application)

    /**
     * Fallback grid ids used when the platform returns no grid list; the three plain strings match
     * branches in formatCoordinates.
     */
    private val coordinateFormats = arrayOf(
            CoordinatesItem.Type.DD.mRawValue,
            CoordinatesItem.Type.DMS.mRawValue,
            CoordinatesItem.Type.UTM.mRawValue,
            "british",
            "osigrid",
            "swiss",
            CoordinatesItem.Type.W3W.mRawValue)

    private val mutableW3w = MutableLiveData<String?>()
    val w3w: LiveData<String?> get() = mutableW3w

    private val mutablePoint = MutableLiveData<ApiLocation?>()
    val point: LiveData<ApiLocation?> get() = mutablePoint

    /**
     * Each pair holds a format id and its formatted text, or null text when no formatter was
     * given.
     */
    private val mutableFormattedCoordinates = MutableLiveData<List<Pair<String, String?>>?>(null)
    val formattedCoordinates: LiveData<List<Pair<String, String?>>?> get() = mutableFormattedCoordinates

    private var gridNamesLoader: BroadcastLiveData<List<String>?>? = null

    override fun onCleared() {
        super.onCleared()
        gridNamesLoader?.stop()
        oax.cancel()
    }

    fun searchW3w(coordinateW3W: String) {
        val suggestQuery = SuggestQuery.builder()
                .query(coordinateW3W)
                .type(Suggestion.Type.COORDINATE)
                .count(1)
                .build()

        // Only one suggestion is requested. A result that is not a valid coordinate suggestion
        // leaves point unchanged, while an empty or null result clears it.
        oax.search().suggest(suggestQuery).async { suggestions ->

            if (!suggestions.isNullOrEmpty()) {
                val first = suggestions.first()
                if (first is CoordinateSuggestion && first.isValid) mutablePoint.value = first.point
            } else {
                mutablePoint.value = null
            }

        }
    }

    fun formatCoordinates(coordinatesListOrder: List<String>, formatter: CoordinateFormatter.Coordinates?) {
        if (coordinatesListOrder.isEmpty() || formatter == null) mutableFormattedCoordinates.value = null

        val resultList = mutableListOf<Pair<String, String?>>()
        // Entries are added in the order of coordinatesListOrder. Ids without a branch here,
        // including the W3W raw value, add no entry, so the result can be shorter than the input.
        coordinatesListOrder.forEach {
            when (it) {
                CoordinatesItem.Type.DD.mRawValue -> {
                    // Decimal output goes through formatDecimal before format, unlike the other
                    // grids.
                    val f = formatter?.convert(CoordinateFormat.DECIMAL)?.formatDecimal()?.format()
                    resultList.add(it to f)
                }
                CoordinatesItem.Type.DMS.mRawValue -> {
                    val f = formatter?.convert(CoordinateFormat.GEOGRAPHIC)?.format()
                    resultList.add(it to f)
                }
                CoordinatesItem.Type.UTM.mRawValue -> {
                    val f = formatter?.convert(CoordinateFormat.UTM)?.format()
                    resultList.add(it to f)
                }
                "british" -> {
                    val f = formatter?.convert(CoordinateFormat.BRITISH_GRID)?.format()
                    resultList.add(it to f)
                }
                "osigrid" -> {
                    val f = formatter?.convert(CoordinateFormat.IRISH_GRID)?.format()
                    resultList.add(it to f)
                }
                "swiss" -> {
                    val f = formatter?.convert(CoordinateFormat.SWISS_LV95)?.format()
                    resultList.add(it to f)
                }
            }
        }
        mutableFormattedCoordinates.value = resultList
    }

    fun convertPoint(point: ApiLocation) {
        // A null result clears w3w; a result without a W3W item leaves the previous value in
        // place.
        oax.platformData().convertCoordinate(point).async { items ->
            if (items == null) {
                mutableW3w.value = null
            } else {
                val w3w = items.find { coord -> coord.type == CoordinatesItem.Type.W3W }
                w3w?.let { item -> mutableW3w.value = item.value }
            }
        }
    }

    fun getGridNames(): LiveData<List<String>?> {
        // Reuses one loader so repeated calls share the same grid list.
        gridNamesLoader?.let { return it }

        val loader = object : BroadcastLiveData<List<String>?>(getApplication<Application>()) {
            override fun load() {
                oax.platformData().loadCoordinateGrids().async { grids ->
                    // Falls back to the built-in formats when no grids were loaded
                    val list = grids?.mapNotNull { it.id } ?: coordinateFormats.asList()
                    value = list
                }
            }
        }
        gridNamesLoader = loader
        loader.start()
        return loader
    }

}
