/*
 * Shows a percentage as a card that holds a drawn PercentageView and a formatted text label, both
 * inflated from a layout at construction. setPercentage updates the two together, and setColors
 * replaces the two default colors.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.cardview.widget.CardView

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

class ProgressIndicatorButton(
    context: Context,
    attrs: AttributeSet? = null
) : CardView(context, attrs) {
    private var percentageView: PercentageView
    private var percentageLabel: TextView

    init {
        // attachToRoot is true, so the inflated views become children of this card, and the
        // lookups below search them.
        val view = LayoutInflater.from(context).inflate(R.layout.view_progress_button, this, true)
        percentageView = view.findViewById(R.id.percentage_view)
        percentageView.setColorOne(R.color.progress_button_color_one)
        percentageView.setColorTwo(R.color.progress_button_color_two)
        percentageLabel = view.findViewById(R.id.percentage)
    }

    fun setColors(colorOne: Int, colorTwo: Int) {
        percentageView.setColorOne(colorOne)
        percentageView.setColorTwo(colorTwo)
    }

    fun setPercentage(percentage: Int) {
        percentageView.setPercentage(percentage)
        percentageLabel.text = TextFormatter.create(context)
            .percentage()
            .format(percentage)
            .build()
    }
}
