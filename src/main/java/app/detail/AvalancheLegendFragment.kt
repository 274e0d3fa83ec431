/*
 * Builds the avalanche danger legend shown as a dialog. onCreateView inflates the layout and keeps
 * its root and two LinearLayout containers in fields, and onViewCreated then fills them. It
 * appends six AvalancheLevelView rows to the levels container, marks five exposition sectors on
 * the ExpositionView, and appends seven padded HTML text views to the content container through
 * addAnnotation. The fields must be set before onViewCreated runs. If inflation yields no view,
 * they stay null and every add is skipped.
 */
package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import app.dialog.BaseDialogFragment
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.skyline.R as SkylineR
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.framework.views.ExpositionView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import ui.avalanche.AvalancheLevelView
import app.snippet.TextViewHelper

class AvalancheLegendFragment : BaseDialogFragment() {

    /**
     * Root of the inflated layout. It is null until onCreateView gets a view, and onViewCreated
     * uses it to look up the ExpositionView.
     */
    private var rootView: View? = null

    /**
     * Receives the annotation text views in the order addAnnotation is called.
     */
    private var contentContainer: LinearLayout? = null
    /**
     * Receives the six level rows in loop order, so levels 1 through 6 appear in that sequence.
     */
    private var levelsContainer: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = LayoutHolder.inflate(R.layout.fragment_avalanche_legend_module, inflater, container)
        // The containers are looked up only when inflation produced a view; otherwise both stay
        // null.
        rootView = binding.view?.also {
            contentContainer = it.findViewById(R.id.avalanche_legend_content_container)

            levelsContainer = it.findViewById(R.id.avalanche_legend_levels_container)
        }
        return binding.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Levels 1 to 5 each get the five description strings with the matching suffix, with the
        // divider hidden. For example, level 3 uses the *_3 strings for danger level, snowpack
        // stability, triggering probability, consequences for persons and frequency and
        // fatalities. Level 6 becomes a text-only row with the unknown string.
        for (i in 1..6) {
            val levelView = AvalancheLevelView(context).apply {
                setLevel(i)
                when (i) {
                    1 -> {
                        setDescriptions(
                            NavigationR.string.avalanche_dangerLevel_1,
                            NavigationR.string.avalanche_snowpackStability_1,
                            NavigationR.string.avalanche_triggeringProbability_1,
                            NavigationR.string.avalanche_consequencesForPersons_1,
                            NavigationR.string.avalanche_frequencyAndFatalities_1
                        )
                        setDividerVisible(false)
                    }

                    2 -> {
                        setDescriptions(
                            NavigationR.string.avalanche_dangerLevel_2,
                            NavigationR.string.avalanche_snowpackStability_2,
                            NavigationR.string.avalanche_triggeringProbability_2,
                            NavigationR.string.avalanche_consequencesForPersons_2,
                            NavigationR.string.avalanche_frequencyAndFatalities_2
                        )
                        setDividerVisible(false)
                    }

                    3 -> {
                        setDescriptions(
                            NavigationR.string.avalanche_dangerLevel_3,
                            NavigationR.string.avalanche_snowpackStability_3,
                            NavigationR.string.avalanche_triggeringProbability_3,
                            NavigationR.string.avalanche_consequencesForPersons_3,
                            NavigationR.string.avalanche_frequencyAndFatalities_3
                        )
                        setDividerVisible(false)
                    }

                    4 -> {
                        setDescriptions(
                            NavigationR.string.avalanche_dangerLevel_4,
                            NavigationR.string.avalanche_snowpackStability_4,
                            NavigationR.string.avalanche_triggeringProbability_4,
                            NavigationR.string.avalanche_consequencesForPersons_4,
                            NavigationR.string.avalanche_frequencyAndFatalities_4
                        )
                        setDividerVisible(false)
                    }

                    5 -> {
                        setDescriptions(
                            NavigationR.string.avalanche_dangerLevel_5,
                            NavigationR.string.avalanche_snowpackStability_5,
                            NavigationR.string.avalanche_triggeringProbability_5,
                            NavigationR.string.avalanche_consequencesForPersons_5,
                            NavigationR.string.avalanche_frequencyAndFatalities_5
                        )
                        setDividerVisible(false)
                    }

                    6 -> {
                        // This row does not call setDividerVisible, so it keeps whatever divider
                        // state AvalancheLevelView starts with.
                        setTextOnly(SkylineR.string.unknown, true)
                    }
                }
            }

            levelsContainer?.addView(levelView)
        }

        // Passes a fixed set of five sectors with the flag true. The ?. chain skips the call when
        // the root view or the ExpositionView is missing.
        rootView?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)
            ?.setExpositionsVisible(setOf(
                Exposition.NORTH,
                Exposition.NORTH_WEST,
                Exposition.NORTH_EAST,
                Exposition.EAST,
                Exposition.SOUTH_EAST
            ), true)

        // The two table annotations come first, then the five info texts. Each call appends after
        // the previous one, so this call order is the display order.
        addAnnotation(NavigationR.string.avalanche_legend_table_annotation_1)
        addAnnotation(NavigationR.string.avalanche_legend_table_annotation_2)

        addAnnotation(NavigationR.string.avalanche_legend_table_info_1)
        addAnnotation(NavigationR.string.avalanche_legend_table_info_2)
        addAnnotation(NavigationR.string.avalanche_legend_table_info_3)
        addAnnotation(NavigationR.string.avalanche_legend_table_info_4)
        addAnnotation(NavigationR.string.avalanche_legend_table_info_5)
    }

    /**
     * Appends one TextView showing the string through TextViewHelper.setHtmlTextOrHide, padded 16
     * dp left and right, 0 on top and 22 dp below. The string lookup passes null when there is no
     * context. However, requireContext throws when the fragment is detached, so this must run
     * while attached, as it does from onViewCreated.
     */
    private fun addAnnotation(@StringRes stringRes: Int) {
        val textView = TextView(context)
        TextViewHelper.setHtmlTextOrHide(textView, context?.resources?.getString(stringRes))
        textView.setPadding(
            DensityUtils.dpToPx(requireContext(), 16f),
            0,
            DensityUtils.dpToPx(requireContext(), 16f),
            DensityUtils.dpToPx(requireContext(), 22f)
        )
        contentContainer?.addView(textView)
    }

    companion object {

        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {
            val b = Bundle()
            // The only argument is the title resource id under module_title_id; the legend content
            // itself is fixed and built in onViewCreated.
            b.putInt("module_title_id", NavigationR.string.legend)
            val fragment = AvalancheLegendFragment()
            fragment.arguments = b
            return fragment
        }
    }
}
