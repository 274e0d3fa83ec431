/*
 * Shows how to reach an object: public transit, approach and parking texts, a
 * public-transport-friendly badge for tours, a coordinates view with a map button, and an action
 * button for planning the approach. showDetails appends these views to the inherited container in
 * a fixed order, and the local flag shown makes later sections draw a separator only when a text
 * section came before them. The coordinates view is added from a membership observer callback. The
 * action button opens a chooser dialog, whose pick returns through onClick to onPlanChoice, or
 * opens navigation directly when only one option exists.
 */
package app.detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.ToolbarFragment
import app.coordinates.CoordinateHelper
import app.dialog.AlertDialogFragment
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import positioning.LocationProvider
import app.menu.OoiNavigator
import app.snippet.LayoutHelper
import app.snippet.addressLocationSnippet
import strings.StringUtils
import app.ui.MembershipGates

class GettingThereFragment : OoiDetailFragment(), AlertDialogFragment.ButtonClickListener {

    override fun showDetails(details: OoiDetailed) {
        // requireContext and the view changes below need an attached fragment whose state has not
        // been saved.
        if (isDetached || isStateSaved) return

        // Becomes true once a text section has been added. For example, with only parking text
        // present, parking gets no separator.
        var shown = false
        details.texts?.let {
            val publicTransit = it.publicTransit
            if (publicTransit != null) {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    requireContext(), container, R.string.publicTransit, publicTransit, false
                )
                shown = true
            }

            // The cast holds because the type is TOUR. The badge gets a divider only after public
            // transit text and does not set shown, so getting-there text that follows the badge
            // alone gets no separator.
            if (details.type == OoiType.TOUR && (details as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
                if (shown) LayoutHelper.addDividerView(requireContext(), container)
                LayoutHelper.addIconButton(
                    requireContext(),
                    container,
                    R.string.publicTransportFriendly,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_bus
                )
            }

            val gettingThere = it.gettingThere
            if (gettingThere != null) {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    requireContext(), container, R.string.grp_planApproach, gettingThere, shown
                )
                shown = true
            }

            val parking = it.parking
            if (parking != null) {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    requireContext(), container, R.string.parking, parking, shown
                )
                shown = true
            }
        }

        // Pro users get the coordinates collected around the point.
        MembershipGates.observeUser(this) { user ->
            var coordinates: List<CoordinatesItem>? = details.coordinates
            if (coordinates == null) {
                coordinates = details.point?.toCoordinatesItems(requireContext())
            }
            if (user?.membership?.isProUser == true && details.point != null) {
                coordinates = CoordinateHelper.collectCoordinateItems(requireContext(), coordinates, details.point)
            }
            // Nothing is added when there is no coordinate list and no point to derive one from.
            if (coordinates != null) {
                CoordinatesView(context).run {
                    updateSeparators(shown)
                    container?.addView(this)
                    showCoordinates(coordinates, this@GettingThereFragment)
                    // Closes the delegate first, then opens a snippet for the point that carries
                    // the same coordinate list.
                    addShowOnMapButton {
                        delegate.close()
                        val point = addressLocationSnippet(requireContext(), details.point, coordinateItems = coordinates)
                        startActivity(IntentFactory.createSnippetIntent(requireContext(), point))
                    }
                }
            }
        }

        // Without a point, neither planning nor navigation has a target, so the action button is
        // left untouched.
        if (details.point != null) {
            actionButton?.visibility = View.VISIBLE
            actionButton?.setText(R.string.grp_planApproach)
            actionButton?.setOnClickListener {
                // showPlanChooser returns false when only the third-party option exists;
                // navigation for the current object then opens directly.
                if (!showPlanChooser(this, TAG_GETTING_THERE_DIALOG)) {
                    detailed?.let { openMap(this, it) }
                }
            }
        }
    }

    override fun onClick(fragment: AlertDialogFragment, button: Int) {
        // Only the chooser dialog is handled; button is the index of the picked item.
        if (TAG_GETTING_THERE_DIALOG == fragment.tag) {
            detailed?.let { onPlanChoice(this, it, button) }
            dismissDialog(TAG_GETTING_THERE_DIALOG)
        }
    }

    companion object {
        private const val TAG_GETTING_THERE_DIALOG = "getting_there_dialog_tag"

        @JvmStatic
        fun createInstance(): GettingThereFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.grp_planApproach)
            val fragment = GettingThereFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Returns true if the coordinates or any of the texts (public transit, getting there, parking) exist.
         */
        @JvmStatic
        fun hasApproachInfo(ooiDetailed: OoiDetailed): Boolean {
            // && binds tighter than ||. For example, no coordinates and only parking text give
            // true; null texts and no coordinates give false. A point alone does not count here.
            val coordinatesExists = ooiDetailed.coordinates?.isNotEmpty() == true
            return coordinatesExists || ooiDetailed.texts != null
                    && (StringUtils.isNotEmpty(ooiDetailed.texts.publicTransit)
                    || StringUtils.isNotEmpty(ooiDetailed.texts.gettingThere)
                    || StringUtils.isNotEmpty(ooiDetailed.texts.parking))
        }

        @JvmStatic
        fun showPlanChooser(fragment: ToolbarFragment, tag: String): Boolean {
            val allowedItems = ArrayList<String>()
            // The planner item is added first when the resource flag enables it, so it takes index
            // 0 as onPlanChoice expects. The third-party item is always added, so the chooser
            // appears only when the planner is enabled.
            if (fragment.resources.getBoolean(R.bool.route_planner__enabled)) {
                allowedItems.add(fragment.getString(R.string.button_title_plan_a_route))
            }
            allowedItems.add(fragment.getString(R.string.grp_planApproach_thirdPartyServices))

            // Only show the chooser if there are multiple possible ways to navigate
            if (allowedItems.size > 1) {
                val dialog = AlertDialogFragment.builder()
                    .setTitle(fragment.getString(R.string.grp_planApproach))
                    .setItems(allowedItems)
                    .build()
                fragment.showDialogIfAbsent(dialog, tag)
                return true
            }
            return false
        }

        @JvmStatic
        fun openMap(fragment: Fragment, snippet: OoiSnippet) {
            // Starts navigation toward the snippet's point.
            fragment.startActivity(IntentFactory.createNavigationIntent(fragment.requireContext(), snippet.point))
        }

        // Item 0 opens the route planner, item 1 the third-party services.
        @JvmStatic
        fun onPlanChoice(fragment: ToolbarFragment, snippet: OoiSnippet, which: Int) {
            when (which) {
                0 -> {
                    // Starts the planner from the last known location when there is one; otherwise
                    // the point is passed first with null second. Indexes other than 0 and 1 do
                    // nothing.
                    val location = LocationProvider.getLastLocation(fragment.context)?.toApiLocation()
                    if (location != null) {
                        OoiNavigator.navigateToRoutePlanner(fragment, location, snippet.point)
                    } else {
                        OoiNavigator.navigateToRoutePlanner(fragment, snippet.point, null)
                    }
                }

                1 -> openMap(fragment, snippet)
            }
        }
    }
}
