package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import kotlin.math.roundToInt

/**
 * Shows a rating as a row of five stars, full, half or empty. A tap on a star sets the rating to it and tells
 * the listener.
 */
open class RatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    @DrawableRes private var fullStar = android.R.drawable.star_on
    @DrawableRes private var halfStar = android.R.drawable.star_on
    @DrawableRes private var emptyStar = android.R.drawable.star_off

    private var listener: ((Double) -> Unit)? = null

    /** From 0 to 5, in half stars. */
    var rating: Float = 0f
        set(value) {
            field = value.coerceIn(0f, STARS.toFloat())
            update()
        }

    init {
        orientation = HORIZONTAL
        repeat(STARS) { index ->
            addView(ImageView(context).apply {
                setOnClickListener { if (listener != null) setRating(index + 1.0, true) }
            })
        }
        update()
    }

    /** Sets the rating and, if [notify] is set, tells the listener. */
    fun setRating(rating: Double, notify: Boolean) {
        this.rating = rating.toFloat()
        if (notify) listener?.invoke(this.rating.toDouble())
    }

    fun setOnRatingChangedListener(listener: ((Double) -> Unit)?) {
        this.listener = listener
    }

    /** The drawables of a full, half and empty star; -1 keeps the current one. */
    fun setStarDrawables(@DrawableRes full: Int, @DrawableRes half: Int, @DrawableRes empty: Int) {
        if (full != -1) fullStar = full
        if (half != -1) halfStar = half
        if (empty != -1) emptyStar = empty
        update()
    }

    private fun update() {
        val halves = (rating * 2).roundToInt()
        for (index in 0 until childCount) {
            val star = getChildAt(index) as ImageView
            star.setImageResource(
                when {
                    halves >= (index + 1) * 2 -> fullStar
                    halves == index * 2 + 1 -> halfStar
                    else -> emptyStar
                }
            )
        }
    }

    private companion object {
        const val STARS = 5
    }
}
