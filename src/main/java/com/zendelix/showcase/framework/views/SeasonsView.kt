package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ooi.Season
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import java.text.DateFormatSymbols

/**
 * The twelve months of a [Season] in one row, each coloured by its state: recommended (YES) in the
 * accent colour, DEPENDS lighter, NO (or unset) grey. With a listener set, tapping a month moves it to
 * its next state in the current [Mode] and reports the new season.
 */
class SeasonsView : LinearLayout {

    enum class Mode {
        /** A month is either recommended or not. */
        TWO_STATE_TOGGLE,

        /** A month cycles through recommended, depends and not recommended. */
        THREE_STATE_TOGGLE
    }

    private val title = TextView(context)
    private val monthViews = ArrayList<TextView>()
    private val states = arrayOfNulls<Season.State>(12)
    private var mode = Mode.THREE_STATE_TOGGLE
    private var listener: ((Season) -> Unit)? = null

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(context, 16f)
        setPadding(padding, padding / 2, padding, padding / 2)
        title.setText(R.string.bestSeason)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setTextColor(ContextCompat.getColor(context, R.color.oa_black))
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        val names = DateFormatSymbols.getInstance().shortMonths
        val margin = DensityUtils.dpToPx(context, 1f)
        for (month in 0 until 12) {
            val monthView = TextView(context)
            monthView.text = names[month].take(1).uppercase()
            monthView.gravity = Gravity.CENTER
            monthView.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            monthView.setPadding(0, margin * 4, 0, margin * 4)
            monthView.setOnClickListener {
                if (listener != null) {
                    states[month] = nextState(states[month])
                    updateMonths()
                    listener?.invoke(buildSeason())
                }
            }
            row.addView(monthView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(margin, 0, margin, 0) })
            monthViews.add(monthView)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        updateMonths()
    }

    fun setTitleVisible(visible: Boolean) {
        title.visibility = if (visible) VISIBLE else GONE
    }

    fun setSeason(season: Season?) {
        val values = monthsOf(season)
        for (month in 0 until 12) {
            states[month] = values[month]
        }
        updateMonths()
    }

    /**
     * Shows [season] for editing in [mode] and returns it as that mode sees it: in two-state mode every
     * month that is not recommended becomes NO. A null season counts as all months NO.
     */
    fun resolveSeason(mode: Mode, season: Season?): Season {
        this.mode = mode
        setSeason(season)
        if (mode == Mode.TWO_STATE_TOGGLE) {
            for (month in 0 until 12) {
                if (states[month] != Season.State.YES) {
                    states[month] = Season.State.NO
                }
            }
        }
        updateMonths()
        return buildSeason()
    }

    /** The listener gets the whole new season each time the user taps a month. */
    fun setListener(listener: ((Season) -> Unit)?) {
        this.listener = listener
    }

    private fun nextState(state: Season.State?): Season.State = when (mode) {
        Mode.TWO_STATE_TOGGLE -> if (state == Season.State.YES) Season.State.NO else Season.State.YES
        Mode.THREE_STATE_TOGGLE -> when (state) {
            Season.State.YES -> Season.State.DEPENDS
            Season.State.DEPENDS -> Season.State.NO
            else -> Season.State.YES
        }
    }

    private fun updateMonths() {
        val yes = ContextCompat.getColor(context, R.color.colorAccent)
        val depends = androidx.core.graphics.ColorUtils.setAlphaComponent(yes, 0x80)
        val no = ContextCompat.getColor(context, R.color.oa_gray_divider)
        monthViews.forEachIndexed { month, view ->
            view.background = GradientDrawable().apply {
                setColor(
                    when (states[month]) {
                        Season.State.YES -> yes
                        Season.State.DEPENDS -> depends
                        else -> no
                    }
                )
            }
        }
    }

    private fun buildSeason(): Season = Season.builder()
        .january(states[0]).february(states[1]).march(states[2]).april(states[3])
        .may(states[4]).june(states[5]).july(states[6]).august(states[7])
        .september(states[8]).october(states[9]).november(states[10]).december(states[11])
        .build()

    private fun monthsOf(season: Season?): List<Season.State?> = if (season == null) {
        List(12) { null }
    } else {
        listOf(
            season.january, season.february, season.march, season.april, season.may, season.june,
            season.july, season.august, season.september, season.october, season.november, season.december
        )
    }
}
