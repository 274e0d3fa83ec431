package mapoptions

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialog.BaseDialogFragment2
import androidx.lifecycle.Observer
import app.livedata.UserMapsLiveData
import app.offline.MapSelectionStore
import app.offline.MapSelector
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/**
 * Lets the user pick the base map and its style from the maps and styles the user has access to
 * ([MapSelector.hasAccess], [MapSelector.hasProLevel]); the choice goes to [MapSelectionStore].
 * With overlays shown, a second button opens the overlays of the selected map to switch them on
 * and off.
 */
class MapOptionsDialog : BaseDialogFragment2() {

    /** True while the dialog shows the loading message because no map configuration was loaded yet. */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selection arrives once the map configuration of the user is loaded; a dialog still
        // showing the loading message is then replaced by one with the choices.
        UserMapsLiveData.getInstance(requireActivity().application).observe(this, Observer<MapSelector> { mapSelector ->
            if (loading && mapSelector != null) {
                loading = false
                dismissAllowingStateLoss()
                newInstance(requireContext(), requireArguments().getBoolean(ARG_WITH_OVERLAYS))
                    .show(parentFragmentManager, MapOptionsDialog::class.java.name)
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
            .setTitle(requireArguments().getString(ARG_TITLE))
            .setNegativeButton(android.R.string.cancel, null)

        val mapSelector = UserMapsLiveData.getInstance(requireActivity().application).value
        if (mapSelector == null) {
            loading = true
            return builder.setMessage(R.string.map_options_loading).create()
        }
        val store = MapSelectionStore.getInstance(context)

        val choices = ArrayList<Pair<BaseMap, BaseMapStyle?>>()
        for (map in mapSelector.maps.filter { mapSelector.hasAccess(it.proFeature, it.payFeature) }) {
            val styles = map.styles.orEmpty().filter { mapSelector.hasProLevel(it.proFeature) }
            if (styles.isEmpty()) choices.add(map to null) else styles.forEach { choices.add(map to it) }
        }
        val selectedMap = store.selectedMap(mapSelector)
        val selectedStyle = store.selectedStyle(mapSelector)
        val checked = choices.indexOfFirst { it.first == selectedMap && it.second == selectedStyle }
        val labels = choices.map { (map, style) ->
            listOfNotNull(map.name, style?.styleName?.rawValue).joinToString(" · ")
        }.toTypedArray()

        builder.setSingleChoiceItems(labels, checked) { dialog, which ->
            val (map, style) = choices[which]
            store.setBaseMapStyle(mapSelector, map.name, style?.styleName)
            dialog.dismiss()
        }

        if (requireArguments().getBoolean(ARG_WITH_OVERLAYS)) {
            builder.setNeutralButton(R.string.map_options_overlays) { _, _ -> showOverlays(context, mapSelector) }
        }
        return builder.create()
    }

    private fun showOverlays(context: Context, mapSelector: MapSelector) {
        val store = MapSelectionStore.getInstance(context)
        val available = store.getAvailableOverlays(mapSelector)
        val active = store.getActiveOverlays(mapSelector)
        val overlays = store.getOverlays(mapSelector, available, active)
        val labels = overlays.map { it.overlayName?.rawValue.orEmpty() }.toTypedArray()
        val checked = overlays.map { it in active }.toBooleanArray()

        AlertDialog.Builder(context)
            .setTitle(R.string.map_options_overlays)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                overlays[which].overlayName?.let { store.setOverlayEnabled(mapSelector, it, isChecked) }
            }
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_WITH_OVERLAYS = "with_overlays"

        /** A dialog for the base map and style; with [withOverlays] it also offers the overlays. */
        @JvmStatic
        fun newInstance(context: Context, withOverlays: Boolean): MapOptionsDialog =
            MapOptionsDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, context.getString(R.string.map_options_title))
                    putBoolean(ARG_WITH_OVERLAYS, withOverlays)
                }
            }
    }
}
