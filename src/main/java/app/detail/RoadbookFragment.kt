/*
 * Lists a tour's waypoints in their order as rows of title and description. Waypoints with neither
 * a title nor a description are left out.
 */
package app.detail

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import app.snippet.LayoutHelper

/**
 * The roadbook of a tour: its waypoints in order, each with its title and description.
 */
class RoadbookFragment : OoiDetailFragment() {

    override fun handle(tour: Tour) {
        // The last argument is false only for the first row and true for every row after it.
        roadbookWaypoints(tour).forEachIndexed { index, waypoint ->
            LayoutHelper.addHeaderTextDescription(requireContext(), container, waypoint.title, waypoint.description, index > 0)
        }
    }

    companion object {

        /**
         * hasRoadbook uses this same filter, so the module is offered only when handle adds at
         * least one row.
         */
        private fun roadbookWaypoints(tour: Tour): List<Waypoint> =
            tour.waypoints.filter { !it.title.isNullOrEmpty() || !it.description.isNullOrEmpty() }

        @JvmStatic
        fun hasRoadbook(detailed: OoiDetailed): Boolean {
            return detailed is Tour && roadbookWaypoints(detailed).isNotEmpty()
        }

        @JvmStatic
        fun newInstance(): RoadbookFragment {
            return RoadbookFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.roadbook)
                }
            }
        }
    }
}
