/*
 * A compound view that inflates its own layout and looks up an inner wrapper and a header view in
 * it. It then appends one bold selection button per coordinate entry to the wrapper, and can also
 * append a "show on map" link. Header title, description, info link and top separator are all
 * forwarded to the header view. Tapping a coordinate row or its end icon copies the coordinate
 * value to the clipboard. Both constructors call init, which must assign the two lateinit fields
 * before any other method is used.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.coordinates.CoordinateHelper
import app.extensions.copyToClipboard
import app.extensions.styleAsLink
import app.menu.OoiNavigator
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.BaseFragment
import display.dpToPx

class CoordinatesView : LinearLayout {

    /**
     * Receives the coordinate rows and the map link; assigned only in init, so it is ready once a
     * constructor has returned.
     */
    private lateinit var wrapper: LinearLayout
    private lateinit var headerDescriptionView: HeaderDescriptionView

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Rows are appended without clearing the wrapper, so two calls with two coordinates each leave
     * four buttons. A null list adds nothing but still sets the header's help link.
     */
    fun showCoordinates(coordinates: List<CoordinatesItem>?, fragment: BaseFragment?) {
        headerDescriptionView.setInfoClickListener(fragment, OoiNavigator.HelpPage.COORDINATES)

        coordinates?.forEach { coordinate ->
            val value = coordinate.value
            // The sub text is a label built from the coordinate type's raw value and the item's
            // title.
            val subText = CoordinateHelper.getTypeLabel(context,
                                                        coordinate.type.mRawValue,
                                                        coordinate.title)

            // The row click receives the whole item, but the handler copies only its value, the
            // same text the end icon copies.
            wrapper.addView(createCoordinateButton(value, subText) { onCoordinatesClick(coordinate, context) },
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Sets the description first and then the title resource, passing forceShow on to the header
     * view.
     */
    fun setHeader(headerTitle: Int, headerDescription: String, forceShow: Boolean) {
        headerDescriptionView.setDescription(headerDescription)
        headerDescriptionView.setHeaderRes(headerTitle, forceShow)
    }

    fun setHeaderDescription(description: String) {
        headerDescriptionView.setDescription(description)
    }

    fun setHeaderTitle(title: Int, forceShow: Boolean) {
        headerDescriptionView.setHeaderRes(title, forceShow)
    }

    /**
     * 16dp is converted to pixels and applied on all four sides. The link is appended after any
     * rows already present, so calling this after showCoordinates places it below them.
     */
    fun addShowOnMapButton(listener: OnClickListener) {
        val padding = context.dpToPx(16F)
        val showOnMap = TextView(context).apply {
            setText(R.string.coordinates_showonmap)
            setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
            styleAsLink()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
            setPadding(padding, padding, padding, padding)
            setOnClickListener(listener)
        }
        wrapper.addView(showOnMap,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * findViewById only works after inflate has attached the layout to this view, so the two
     * lookups must follow it.
     */
    private fun init(context: Context?, attrs: AttributeSet? = null) {
        inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.coordinates_view, this)
        wrapper = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.coordinates_wrapper)
        headerDescriptionView = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_description_view)
    }

    /**
     * The value is the bold main text and the type label is the sub text. A transparent color
     * hides the divider, and the clone icon copies the value on tap.
     */
    private fun createCoordinateButton(value: String, subText: String, onClickListener: OnClickListener?) =
            SelectionButton(context).apply {
                setText(value)
                setTextTypeface(Typeface.BOLD)
                setSubText(subText)
                setOnClickListener(onClickListener)
                setDividerColor(ColorDrawable(ContextCompat.getColor(context, R.color.oa_transparent)))

                setEndImage(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_clone_24dp) { onCopyClick(value, context) }
            }

    /**
     * forceShow defaults to false and is passed straight to the header view with the visibility
     * flag.
     */
    fun updateSeparators(shouldShowTopSeparator: Boolean, forceShow: Boolean = false) {
        headerDescriptionView.updateTopSeparatorEnabled(shouldShowTopSeparator, forceShow)
    }

    companion object {

        /**
         * Handler for the end icon; copies the displayed value text.
         */
        private fun onCopyClick(value: String, context: Context) {
            value.copyToClipboard(context)
        }

        /**
         * Handler for a row tap; copies the item's value, the same text the end icon copies.
         */
        private fun onCoordinatesClick(coordinatesItem: CoordinatesItem, context: Context) {
            coordinatesItem.value.copyToClipboard(context)
        }
    }
}
