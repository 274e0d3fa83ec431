/*
 * Turns difficulty labels, tags, skiing techniques and tour difficulties into items that render
 * text and colors into a PropertyView. Each item holds a string resource id or a literal text, a
 * background color resource and an optional override color, with 0 meaning unset; the companion
 * factories choose these per source, and bindTo resolves them into real text and colors when a
 * view is bound.
 */
package app.quadelia

import android.content.Context
import android.view.View

import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

import colors.ColorResolver

import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * A difficulty or property label which can be shown in a [PropertyView].
 */
class DifficultyItem {
    /**
     * String resource id shown in place of text when greater than 0; only the difficulty-label
     * constructor sets it.
     */
    private var textResId = 0
    private var text: String? = null
    /**
     * Background color resource id; 0 or less means none, and bindTo then falls back to the gray
     * divider color.
     */
    private var color = 0
    /**
     * Color resource passed as the last color to PropertyView.bind; 0 falls back to the background
     * color.
     */
    private var overrideColor = 0

    private constructor(difficulty: DifficultyLabel) {
        text = null
        // Any other label, such as UNKNOWN, leaves both id and text empty, so hasContent is false
        // and nothing is bound.
        textResId = when (difficulty) {
            DifficultyLabel.EASY -> R.string.difficulty_easy
            DifficultyLabel.MODERATE -> R.string.difficulty_medium
            DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
            else -> 0
        }
        // Set the right color
        setDifficultyColor(difficulty)
    }

    /**
     * Uses only the tag title; an empty or null title gives an item with no content.
     */
    constructor(property: Tag) {
        textResId = 0
        color = 0
        text = property.title
    }

    /**
     * Sets the background color for the given difficulty label
     */
    private fun setDifficultyColor(difficulty: DifficultyLabel) {
        var backgroundColor = 0
        when (difficulty) {
            DifficultyLabel.EASY -> backgroundColor = R.color.oa_difficulty_easy
            DifficultyLabel.MODERATE -> backgroundColor = R.color.oa_difficulty_moderate
            DifficultyLabel.DIFFICULT -> backgroundColor = R.color.oa_difficulty_difficult
            else -> {}
        }
        color = backgroundColor
    }

    fun bindTo(context: Context, propertyView: PropertyView?, isSmall: Boolean): Boolean {
        return if (hasContent() && propertyView != null) {
            // A resource id takes precedence over literal text; the else branch is text, or an
            // empty string when it is null.
            val unformattedText = if (textResId > 0) context.resources.getString(textResId) else text ?: ""
            var mColor = color
            val textColorResId: Int
            // Text is black on a white or missing background and white on any other; for example,
            // an EASY label gets white text on the easy color, while fromDifficulty items get
            // black text on white.
            textColorResId = if (mColor > 0) {
                if (mColor == R.color.oa_white) R.color.oa_black else R.color.oa_white
            } else {
                R.color.oa_black
            }
            if (mColor <= 0) {
                mColor = R.color.oa_gray_divider
            }
            var useOverrideColor = overrideColor
            if (useOverrideColor <= 0) {
                useOverrideColor = mColor
            }
            propertyView.bind(unformattedText,
                    ColorResolver.getColor(context, mColor),
                    ColorResolver.getColor(context, textColorResId),
                    isSmall,
                    0,
                    ColorResolver.getColor(context, useOverrideColor))
            true
        } else {
            false
        }
    }

    fun createView(context: Context, isSmall: Boolean = false): View? {
        if (hasContent()) {
            val view = PropertyView(context)
            bindTo(context, view, isSmall)
            return view
        }
        return null
    }

    /**
     * Checks if this DifficultyItem actually has something to render, ie has a text resId or a text
     */
    fun hasContent(): Boolean {
        return textResId > 0 || text != null && !text!!.isEmpty()
    }

    fun setColor(color: Int) {
        this.color = color
    }

    /**
     * Overrides the requested color for the background
     */
    fun setOverrideColor(overrideColor: Int) {
        this.overrideColor = overrideColor
    }

    companion object {

        @JvmStatic
        fun of(difficulty: DifficultyLabel): DifficultyItem {
            return DifficultyItem(difficulty)
        }

        @JvmStatic
        fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<DifficultyItem> {
            return skiingTechniques.map {
                val titleResID = when (it) {
                    SkiingTechnique.CLASSIC -> R.string.classic //Klassisch
                    SkiingTechnique.SKATING -> R.string.skating //Skating
                    else -> R.string.unknown
                }
                fromText(context.getString(titleResID))
            }
        }

        @JvmStatic
        fun fromSnippet(tourSnippet: TourSnippet): DifficultyItem {
            // A snippet without rating info becomes UNKNOWN, which yields an item without content.
            val label = tourSnippet.ratingInfo?.difficultyLabel ?: DifficultyLabel.UNKNOWN
            return DifficultyItem(label)
        }

        @JvmStatic
        fun fromTour(tour: Tour): List<DifficultyItem> {
            // A null difficulty list gives an empty list, and entries rejected by fromDifficulty
            // are dropped.
            return tour.difficulties?.mapNotNull { difficulty -> fromDifficulty(difficulty) }
                    ?: emptyList()
        }

        @JvmStatic
        fun fromDifficulty(difficulty: Difficulty): DifficultyItem? {
            // Difficulties of this type are skipped, so only other scales are shown.
            if (difficulty.type == "defaultDifficultyScale") return null
            return fromText(difficulty.value.rawValue).apply {
                setColor(R.color.oa_white)
                setOverrideColor(R.color.oa_black)
            }
        }

        @JvmStatic
        fun fromText(text: String): DifficultyItem {
            return DifficultyItem(Tag.builder().title(text).build())
        }

        @JvmStatic
        fun fromTags(properties: List<Tag>): List<DifficultyItem> {
            return properties.map { DifficultyItem(it) }
        }
    }
}
