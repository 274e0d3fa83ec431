/*
 * Shows a location's coordinates in a CoordinatesView, with an optional address line and header
 * description, a toolbar share action and a show-on-map button. newInstance packs the location,
 * the optional strings and the coordinate items into the arguments, onCreate unpacks them into
 * fields, and onCreateView builds the screen from those fields. For pro users whose list has no
 * W3W entry, the fragment first requests converted coordinates asynchronously and appends any W3W
 * item before rendering. Otherwise it renders at once. Every branch renders through
 * updateCoordinates, which reads the shared coordinatesList.
 */
package app.avalanche

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.ui.MembershipGates

class CoordinatesFragment : ToolbarFragment() {

    /**
     * Set in onCreate, which throws before any view exists if the location is missing, so
     * onCreateView can read it directly.
     */
    private lateinit var locationPoint: ApiLocation
    /**
     * Mutable because the asynchronous W3W result is appended to it. It is empty when the argument
     * is absent, which newInstance causes for a null or empty list.
     */
    private lateinit var coordinatesList: MutableList<CoordinatesItem>

    private var coordinateDescription: String? = null
    private var locationText: TextView? = null
    private var locationAddress: String? = null
    private var coordinatesView: CoordinatesView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        // Throws when there are no arguments at all or when the location lookup yields null.
        locationPoint = arguments?.let { BundleUtils.getApiLocation(it, "location") }
            ?: throw IllegalArgumentException("Must not be started without location argument")

        coordinatesList = arguments?.let { BundleUtils.getCoordinatesItems(it, ARG_COORDINATES_ITEMS) } ?: ArrayList()

        locationAddress = arguments?.getString(ARG_LOCATION_ADDRESS)
        coordinateDescription = arguments?.getString(ARG_COORDINATE_DESCRIPTION);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_coordinates_module, inflater, container)

        locationText = holder.findView(R.id.location_text)
        coordinatesView = holder.findView(R.id.coordinates_view)

        // A whitespace-only address hides the text view, but the null check below still sets its
        // text and separators because it only tests for null.
        locationText?.visibility =
            if (locationAddress.isNullOrBlank()) View.GONE else View.VISIBLE

        locationAddress?.let { address ->
            locationText?.text = address

            coordinatesView?.updateSeparators(true, true)
        }

        coordinateDescription?.let { description ->
            coordinatesView?.setHeaderDescription(description);
        }

        // The conversion is requested only for pro users whose list has no W3W item yet. The
        // identity check on the enum type behaves like equality.
        MembershipGates.observeProPresence(this) { isProUser ->
            if (isProUser && coordinatesList.find { it.type === CoordinatesItem.Type.W3W } === null) {
                oax.platformData().convertCoordinate(locationPoint).async { list ->
                    if (list === null) {
                        updateCoordinates()
                    } else {
                        // Only the first W3W item from the converted list is appended, so the list
                        // never gains more than one from this path.
                        val w3w = list.find { it.type === CoordinatesItem.Type.W3W }
                        if (w3w !== null) {
                            coordinatesList.add(w3w)
                        }
                        updateCoordinates()
                    }
                }
            } else {
                updateCoordinates()
            }
        }

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // 13 is used unless the map callback has assigned a new value before the share intent is
        // built.
        var zoomLevel = 13

        withMapInteraction { mapInteraction ->
            val mapPosition = mapInteraction.getCameraPosition()
            // rint rounds to the nearest integer, with ties going to the even one: a zoom of 13.5
            // gives 14, and 12.5 gives 12.
            zoomLevel = Math.rint(mapPosition.zoom).toInt()
        }

        val shareIntent = IntentFactory.createShareLocationIntent(
            context,
            locationPoint,
            zoomLevel,
            getTitle()
        )
        // Without a share intent, no menu listener is installed and the share item is hidden
        // instead.
        if (shareIntent != null) {
            toolbar.setOnMenuItemClickListener { menuItem ->
                onShareItemSelected(shareIntent, menuItem)
            }
        } else {
            val shareItem = toolbar.menu.findItem(R.id.share)
            shareItem.setVisible(false)
        }

        val view = holder.view
        markInsetsHandled(view)
        return view
    }


    /**
     * Reports true only for the share item, so any other menu item is left unhandled.
     */
    private fun onShareItemSelected(shareIntent: Intent, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                startActivity(shareIntent)
                return true
            }

            else -> {}
        }
        return false
    }

    private fun onViewClicked(view: View) {
        delegate.back()
    }

    /**
     * Both the immediate path and the asynchronous W3W path call this. It is a no-op if the view
     * reference is null.
     */
    private fun updateCoordinates() {
        coordinatesView?.showCoordinates(coordinatesList, this)
        coordinatesView?.addShowOnMapButton { view -> onViewClicked(view) }
    }

    companion object {

        private const val ARG_COORDINATES_ITEMS = "ARG_COORDINATES_ITEMS"
        private const val ARG_LOCATION_ADDRESS = "ARG_LOCATION_ADDRESS"
        private const val ARG_COORDINATE_DESCRIPTION = "ARG_COORDINATE_DESCRIPTION"

        /**
         * @param location              the location whose coordinates are shown
         * @param locationTitle         the location address (optional)
         * @param locationDescription   the coordinate description (optional)
         * @param coordinates           list of coordinates (optional)
         */
        @JvmStatic
        fun newInstance(
            location: ApiLocation,
            locationTitle: String?,
            locationDescription: String?,
            coordinates: List<CoordinatesItem>?,
        ) = CoordinatesFragment().apply {
            arguments = Bundle().apply {
                BundleUtils.put(this, "location", location)
                // These two keys are not read in this class.
                putInt("module_title_id", com.zendelix.navigation.R.string.details)
                putInt("module_toolbar_menu_id", R.menu.share)
                // The description is stored even when null. A null value makes getString return
                // null, which skips the header description.
                putString(ARG_COORDINATE_DESCRIPTION, locationDescription)
                // An empty title is not stored, so onCreate reads null and the address line stays
                // hidden.
                if (!locationTitle.isNullOrEmpty()) {
                    putString(ARG_LOCATION_ADDRESS, locationTitle)
                }
                if (!coordinates.isNullOrEmpty()) {
                    BundleUtils.putCoordinatesItems(this, ARG_COORDINATES_ITEMS, coordinates)
                }
            }
        }

    }

}
