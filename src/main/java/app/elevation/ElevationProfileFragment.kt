/*
 * Builds a dialog view around an ElevationProfileLayout and fills its profile view from the
 * detailed object handed to newInstance. Only the object's id goes into the arguments, while the
 * object itself is kept in a field. Without that object, onCreateView dismisses the dialog and
 * returns no view.
 */
package app.elevation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialog.BaseDialogFragment2
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

/**
 * Dialog with the extended elevation profile of a tour or track: the profile with its way types
 * and waypoints.
 */
class ElevationProfileFragment : BaseDialogFragment2() {

    /** Set by [newInstance]; a dialog recreated without it closes itself. */
    private var detailed: OoiDetailed? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val item = detailed
        if (item == null) {
            // dismissAllowingStateLoss lets the dialog close even after its state has been saved.
            // Returning null then leaves the dialog without a content view.
            dismissAllowingStateLoss()
            return null
        }
        val layout = ElevationProfileLayout(requireContext())
        val profile = layout.elevationProfileView
        profile.isExtendedElevationProfile = true
        // The when has no else branch. A tour gets its geometry, way type info and waypoints, a
        // track gets its geometry with null way type info, and any other OoiDetailed type leaves
        // the profile unfilled.
        when (item) {
            is Tour -> {
                profile.setGeoJson(item.geoJson, item.wayTypeInfo)
                profile.setWaypoints(item.waypoints)
            }
            is Track -> profile.setGeoJson(item.geoJson, null)
        }
        return layout
    }

    companion object {

        @JvmStatic
        fun newInstance(detailed: OoiDetailed): ElevationProfileFragment {
            return ElevationProfileFragment().apply {
                // The arguments, which outlive a recreation, hold only the id. The full object
                // lives in the instance field.
                arguments = Bundle().apply { putString("ooi_id", detailed.id) }
                this.detailed = detailed
            }
        }
    }
}
