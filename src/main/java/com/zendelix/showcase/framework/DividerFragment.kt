/*
 * Draws a divider line from a DisplayOptions parcelable passed through the arguments. Its getters
 * are reused as divider settings. getTextAlignment picks vertical or horizontal, and getTextSize
 * sets the outer container's thickness in dp. getDrawablePadding sets the line's thickness,
 * getIconRes sets an inset in dp, getDividerColor sets the color and getGravity sets where the
 * line sits. The line is only drawn when isVerified is true; otherwise the empty container acts as
 * a blank spacer.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import colors.ColorResolver
import display.dpToPx

/**
 * A fragment containing a divider view in either a vertical or horizontal orientation, which is
 * determined by arguments.
 */
class DividerFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(dividerConfiguration: DisplayOptions): DividerFragment {
            val args = Bundle()
            args.putParcelable("divider_configuration", dividerConfiguration)

            return DividerFragment().apply {
                this.arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootFrameLayout: FrameLayout? = null

        // Missing arguments, a missing key or a null parcelable all produce a null view, so
        // nothing is shown.
        val args = arguments ?: return null

        if (!args.containsKey("divider_configuration")) {
            return null
        }

        val dividerConfiguration: DisplayOptions? = args.getParcelable<DisplayOptions>("divider_configuration")

        dividerConfiguration?.let {
            rootFrameLayout = FrameLayout(requireContext()).apply {
                // 1 = vertical divider
                if (dividerConfiguration.getTextAlignment() == 1) {
                    // For a vertical divider the container spans the parent's height and is
                    // getTextSize dp wide, so a value of 8 gives an 8dp-wide column.
                    layoutParams = ViewGroup.LayoutParams(requireContext().dpToPx(dividerConfiguration.getTextSize()), ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, requireContext().dpToPx(dividerConfiguration.getTextSize()))
                }
            }

            rootFrameLayout?.let { rootFrameLayout ->
                if (dividerConfiguration.isVerified()) {
                    val child = View(context).apply {
                        setBackgroundColor(ColorResolver.getColor(requireContext(), dividerConfiguration.getDividerColor()))
                    }

                    val dividerLayoutParams: FrameLayout.LayoutParams
                    if (dividerConfiguration.getTextAlignment() == 1) {
                        // The line's thickness comes from getDrawablePadding and is usually
                        // thinner than the container; for example, 1dp inside an 8dp column.
                        dividerLayoutParams = FrameLayout.LayoutParams(
                            requireContext().dpToPx(dividerConfiguration.getDrawablePadding()),
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            // A positive getIconRes value shortens the line at both ends; for
                            // example, 16 gives 16dp top and bottom margins. Zero or negative
                            // values leave the line at full length.
                            if (dividerConfiguration.getIconRes() > 0) {
                                topMargin = requireContext().dpToPx(dividerConfiguration.getIconRes())
                                bottomMargin = requireContext().dpToPx(dividerConfiguration.getIconRes())
                            }
                        }
                    } else {
                        dividerLayoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            requireContext().dpToPx(dividerConfiguration.getDrawablePadding())
                        ).apply {
                            // This is the horizontal case: the same inset is applied as left and
                            // right margins instead.
                            if (dividerConfiguration.getIconRes() > 0) {
                                leftMargin = requireContext().dpToPx(dividerConfiguration.getIconRes())
                                rightMargin = requireContext().dpToPx(dividerConfiguration.getIconRes())
                            }
                        }
                    }
                    // Gravity places the thinner line inside the thicker container, for example
                    // centering a 1dp line in an 8dp strip.
                    dividerLayoutParams.gravity = dividerConfiguration.getGravity()
                    rootFrameLayout.addView(child, dividerLayoutParams)
                }
            }
        }

        return rootFrameLayout
    }

}
