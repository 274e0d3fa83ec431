/*
 * Builds a dialog that sums up a finished track. newInstance writes the track's length, moving
 * duration, ascent and descent into the arguments bundle, along with two height limits taken from
 * the screen size. onCreateView reads the metrics back and formats them into two quick-facts
 * columns, and a missing metric shows as zero. The left and right buttons tell the optional
 * listener to run its primary or secondary action and then dismiss the dialog.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.dialog.BaseDialogFragment
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import app.snippet.LayoutHelper
import kotlin.math.min
import kotlin.math.round

public class EndTrackOverviewFragment : BaseDialogFragment() {

    public companion object {

        /**
         * Creates the overview showing the metrics of the given track.
         */
        @JvmStatic
        public fun newInstance(context: Context, track: Track?): EndTrackOverviewFragment {
            val args = Bundle()

            val displayMetrics = context.resources.displayMetrics
            // Half the screen height, rounded; a screen 1920 pixels high gives 960.
            args.putInt(
                "max_height_portrait",
                round(displayMetrics.heightPixels / 2.0f).toInt()
            )
            // The shorter screen side; a 1080 by 1920 screen gives 1080, and rounding leaves that
            // integer unchanged.
            args.putInt(
                "max_height_landscape",
                round(min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat()).toInt()
            )

            // Each metric is stored only when the track and that part of its metrics exist, so
            // absent ones read back as zero.
            track?.metrics?.let { args.putInt("length", it.length) }
            track?.metrics?.duration?.moving?.let { args.putDouble("duration", it.toDouble()) }
            track?.metrics?.elevation?.let { args.putInt("ascent", it.ascent) }
            // The key is spelled "descant" here and in the read below, and both spellings must
            // stay identical.
            track?.metrics?.elevation?.let { args.putInt("descant", it.descent) }

            val fragment = EndTrackOverviewFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    @BaseFragment.Delegate
    public var listener: Listener? = null

    private var quickFacts: ThreeColumnQuickFactsView? = null

    private var leftButton: StandardButton? = null

    private var rightButton: StandardButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val h = LayoutHolder
            .inflateFromContext(R.layout.fragment_end_track_overview, inflater.getContext(), container)

        LayoutHelper.setupDialogToolbar(this, h.findView(R.id.toolbar) as Toolbar?,
            getString(com.zendelix.navigation.R.string.finish_tracking_title_shortfacts))

        leftButton = h.findView(R.id.button_left) as StandardButton?
        rightButton = h.findView(R.id.button_right) as StandardButton?

        leftButton?.setOnClickListener { view -> this.onLeftButtonClick(view) }
        rightButton?.setOnClickListener { view -> this.onRightButtonClick(view) }

        quickFacts = h.findView(R.id.quick_facts) as ThreeColumnQuickFactsView?

        quickFacts?.hideThirdColumn()

        // Bundle.getInt and getDouble return 0 for a missing key, so the elvis fallbacks act only
        // when there are no arguments at all.
        val length = arguments?.getInt("length") ?: 0
        val duration = arguments?.getDouble("duration") ?: 0.0
        val ascent = arguments?.getInt("ascent") ?: 0
        val descent = arguments?.getInt("descant") ?: 0

        val textFormatter = TextFormatter
            .create(requireContext())
        val timeFormatter = textFormatter.timeFormatter()
        val distanceFormatter = textFormatter.distanceFormatter

        // First column: distance, with the moving time beneath it.
        quickFacts?.addDoubleLineText(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp, distanceFormatter.format(length).format(),
            null, false, R.drawable.ic_clock_moving_time_16dp,
            timeFormatter.format(duration).format(), null, false, false
        )

        // Second column: ascent over descent, both formatted as distances.
        quickFacts?.addDoubleLineText(
            ThreeColumnQuickFactsView.Column.SECOND,
            R.drawable.ic_caret_up, distanceFormatter.format(ascent).format(),
            null, false, R.drawable.ic_caret_down, distanceFormatter.format(descent).format(),
            null, false
        )

        return h.view
    }

    /**
     * Notifies the listener first, then dismisses; with no listener, only the dismiss happens.
     */
    private fun onLeftButtonClick(view: View) {
        listener?.onPrimaryAction()
        dismiss()
    }

    /**
     * Same as the left button, but it triggers the secondary action.
     */
    private fun onRightButtonClick(view: View) {
        listener?.onSecondaryAction()
        dismiss()
    }

    public interface Listener {
        public fun onPrimaryAction()

        public fun onSecondaryAction()
    }

}
