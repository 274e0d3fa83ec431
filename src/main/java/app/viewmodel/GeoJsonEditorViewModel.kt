/*
 * Keeps a geometry picker's state: one broadcast GeoJson value, an optional object-details stream,
 * and an undo/redo history capped at 25 entries. startPicking must run first, because edits, undo,
 * redo and pushSnapshot act on the live data it creates and do nothing before then. Each change
 * records the current value first, so undo restores the earlier value and moves the replaced one
 * onto the redo stack.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.modules.GeometryPickerFragment
import formatting.TextFormatter
import app.snippet.locationSnippet
import app.livedata.BroadcastLiveData
import app.livedata.OoiDetailLiveData
import app.extensions.toPoint
import java.util.Stack
import java.util.UUID

class GeoJsonEditorViewModel(application: Application) : AndroidViewModel(application) {

    var geoJsonLiveData: BroadcastLiveData<GeoJson>? = null

    var pickerType: GeometryPickerFragment.PickerType? = null

    var detailsLiveData: OoiDetailLiveData? = null

    /**
     * Each snapshot holds the GeoJson that was current before a change, and index 0 holds the
     * oldest one.
     */
    private val undoStack = Stack<GeoJsonSnapshot>()
    private val redoStack = Stack<GeoJsonSnapshot>()

    /**
     * A second call returns the existing live data and ignores its new arguments.
     */
    fun startPicking(pickerType: GeometryPickerFragment.PickerType, initialArgs: Bundle?): LiveData<GeoJson> {
        if (this.geoJsonLiveData != null) {
            return this.geoJsonLiveData!!
        }

        this.pickerType = pickerType
        val liveData = object : BroadcastLiveData<GeoJson>(getApplication(), null) {
            override fun load() {
                // Only a point picker with no value yet reads a start location from the bundle; in
                // every other case the value becomes an empty Point.
                if (this.value == null && pickerType == GeometryPickerFragment.PickerType.POINT) {
                    val location = initialArgs?.let { BundleUtils.getApiLocation(it, LOCATION) }
                    if (location?.isValid == true) {
                        value = location.toPoint()
                        // Snapshotting the preset location makes canUndo true, so hasValidGeoJson
                        // can report it before any user edit.
                        pushSnapshot()
                        return
                    }
                }
                value = Point.builder().build()
            }
        }
        geoJsonLiveData = liveData
        liveData.start()
        return liveData
    }

    /**
     * Like startPicking, only the first call creates and starts the details loader; later calls
     * return it whatever their arguments.
     */
    fun loadDetails(id: String, type: OoiType?, shareToken: String? = null): LiveData<OoiDetailed> {
        if (detailsLiveData != null) {
            return detailsLiveData!!
        }
        val detailsLiveData = OoiDetailLiveData(getApplication(), id, type, shareToken)
        detailsLiveData.start()
        this.detailsLiveData = detailsLiveData
        return detailsLiveData
    }

    val availableActions: List<EditorAction>
        get() {
            val pickerType = pickerType
            if (pickerType != null) {
                when (pickerType) {
                    GeometryPickerFragment.PickerType.POINT -> {
                        return listOf(EditorAction.SET_POINT)
                    }
                    else -> {
                    }
                }
            }

            return emptyList()
        }

    /**
     * True only once at least one snapshot exists, so a start value with no recorded history never
     * counts, even if it is valid.
     */
    val hasValidGeoJson: Boolean
        get() = canUndo() && geoJsonLiveData?.value?.isValid == true

    fun clearGeoJson() {
        // Nothing is recorded when there is no value, so clearing twice leaves a single undo
        // entry.
        geoJsonLiveData?.value ?: return
        pushSnapshot()
        geoJsonLiveData?.value = null
    }

    fun setGeoJson(geoJson: GeoJson, addToUndo: Boolean = true) {
        if (addToUndo) {
            pushSnapshot()
        }
        geoJsonLiveData?.setValue(geoJson)
    }

    /**
     * Records the current value before it is replaced; a null value is never stored.
     */
    fun pushSnapshot() {
        val geoJson = geoJsonLiveData?.value ?: return
        undoStack.push(GeoJsonSnapshot(geoJson))
        // A new edit starts a new branch of history, so the old redo entries no longer apply.
        redoStack.clear()

        // limit the undo history to 25 entries
        while (undoStack.size > 25) {
            // Stack appends on push, so index 0 is the oldest entry; a 26th snapshot evicts the
            // first one recorded.
            undoStack.removeAt(0)
        }
    }

    fun canRedo() = redoStack.size > 0

    fun canUndo() = undoStack.size > 0

    /**
     * Mirrors undo: the current value moves to the undo stack before the redone value is set.
     */
    fun redo() {
        if (!canRedo()) return

        val snapshot = redoStack.pop() ?: return
        geoJsonLiveData?.value?.let {
            undoStack.push(GeoJsonSnapshot(it))
        }
        geoJsonLiveData?.setValue(snapshot.geoJson)
    }

    /**
     * The current value goes onto the redo stack first so that redo can return to it; a null
     * current value is not saved.
     */
    fun undo() {
        if (!canUndo()) return

        val snapshot = undoStack.pop() ?: return
        geoJsonLiveData?.value?.let {
            redoStack.push(GeoJsonSnapshot(it))
        }
        geoJsonLiveData?.value = snapshot.geoJson
    }

    /**
     * Returns at most one snippet, and an empty list for other picker types or for a missing or
     * invalid point.
     */
    fun createPointSnippets(category: Category?): List<OoiSnippet> {
        val output = mutableListOf<OoiSnippet>()

        when (pickerType) {
            GeometryPickerFragment.PickerType.POINT -> {
                val point = geoJsonLiveData?.value?.getPoint() ?: return output
                if (!point.isValid) return output

                val id = UUID.randomUUID().toString()
                val name = TextFormatter.getInstance(getApplication()).coordinates()
                        .format(point.latitude, point.longitude).toDisplayString()
                // The location snippet is rebuilt with a fresh random id, the formatted
                // coordinates as its title, and the given category, which may be null.
                val snippet = (locationSnippet(getApplication(), point) as OtherSnippet)
                        .newBuilder()
                        .title(name)
                        .category(category)
                        .id(id)
                        .build()
                output.add(snippet)
            }
            else -> {
            }
        }
        return output
    }

    enum class EditorAction {
        SET_POINT
    }

    class GeoJsonSnapshot(val geoJson: GeoJson)

    companion object {
        private const val LOCATION = "location"
    }
}
