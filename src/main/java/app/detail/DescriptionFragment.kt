/*
 * Renders up to four text sections of a detailed object (rooms, kitchen, wellness and
 * surroundings) into the container inherited from OoiDetailFragment, each under its own header.
 * The base class's observer calls showDetails once the object has loaded. The static
 * hasDescriptions check lets a caller decide beforehand whether the module has any text to show.
 */
package app.detail

import android.os.Bundle
import app.extensions.isUnclassifiedPoi
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import strings.StringUtils
import app.snippet.LayoutHelper

class DescriptionFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        // Rendering happens only while the fragment is neither detached nor past saved state;
        // otherwise the call returns without adding any views.
        if (!isDetached && !isStateSaved) {
            // If texts is null, nothing is added. Otherwise each section is added on its own in a
            // fixed order, and ?.let skips a section only when its value is null.
            detailed.texts?.let { texts ->
                texts.roomsDescription?.let {
                    LayoutHelper.addHeaderDescriptionNoBackground(
                        requireContext(),
                        container,
                        R.string.poi_roomsDescription,
                        it
                    )
                }

                texts.kitchenDescription?.let {
                    LayoutHelper.addHeaderDescriptionNoBackground(
                        requireContext(),
                        container,
                        R.string.poi_kitchenDescription,
                        it
                    )
                }

                texts.wellnessDescription?.let {
                    LayoutHelper.addHeaderDescriptionNoBackground(
                        requireContext(),
                        container,
                        R.string.poi_wellnessDescription,
                        it
                    )
                }

                texts.surroundingsDescription?.let {
                    LayoutHelper.addHeaderDescriptionNoBackground(
                        requireContext(),
                        container,
                        R.string.poi_surroundingsDescription,
                        it
                    )
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = DescriptionFragment().apply {
            // Only the title resource id is stored here, under module_title_id. The ooi id
            // therefore normally comes from the parent fragment's arguments, which
            // onActivityCreated in the base class checks first.
            arguments = Bundle().also { only ->
                only.putInt("module_title_id", R.string.description)
            }
        }

        @JvmStatic
        fun hasDescriptions(detailed: OoiDetailed): Boolean {
            // Unclassified POIs always yield false, whatever their texts hold. For example, a POI
            // that is not unclassified and has only a non-empty wellnessDescription yields true,
            // and a null texts yields false.
            return when {
                detailed.isUnclassifiedPoi() -> false
                detailed.texts != null && (
                        StringUtils.isNotEmpty(detailed.texts.surroundingsDescription) ||
                                StringUtils.isNotEmpty(detailed.texts.wellnessDescription) ||
                                StringUtils.isNotEmpty(detailed.texts.roomsDescription) ||
                                StringUtils.isNotEmpty(detailed.texts.kitchenDescription)
                        ) -> true
                else -> false
            }
        }
    }
}
