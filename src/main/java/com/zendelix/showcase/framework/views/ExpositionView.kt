/*
 * Shows the chosen exposition directions as eight images, one per compass direction, each shown or
 * taken out of the layout on its own. Both constructors inflate the layout and look up the images.
 * setExpositionVisible maps one Exposition to its image, setExpositionsVisible repeats that over a
 * set, and hideAll clears everything. The view keeps no record of what is shown beyond the images'
 * own visibility.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ExpositionView : CoordinatorLayout {
    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    constructor(context: Context) : super(context) {
        setupViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews(context)
    }

    /**
     * Sets GONE on all eight images at once; any image not found in the layout is skipped by the
     * safe call.
     */
    fun hideAll() {
        northImage?.visibility = View.GONE
        northEastImage?.visibility = View.GONE
        eastImage?.visibility = View.GONE
        southEastImage?.visibility = View.GONE
        southImage?.visibility = View.GONE
        southWestImage?.visibility = View.GONE
        westImage?.visibility = View.GONE
        northWestImage?.visibility = View.GONE
    }

    /**
     * Shows or hide an [Exposition] on this view
     *
     * @param exposition  the [Exposition]
     * @param newVisibility true to show the exposition
     */
    fun setExpositionVisible(exposition: Exposition, newVisibility: Boolean) {
        // GONE rather than INVISIBLE, so a hidden image takes no space in the layout.
        val visibility = if (newVisibility) View.VISIBLE else View.GONE

        // Any other Exposition value changes nothing.
        when (exposition) {
            Exposition.NORTH -> northImage?.visibility = visibility
            Exposition.NORTH_EAST -> northEastImage?.visibility = visibility
            Exposition.EAST -> eastImage?.visibility = visibility
            Exposition.SOUTH_EAST -> southEastImage?.visibility = visibility
            Exposition.SOUTH -> southImage?.visibility = visibility
            Exposition.SOUTH_WEST -> southWestImage?.visibility = visibility
            Exposition.WEST -> westImage?.visibility = visibility
            Exposition.NORTH_WEST -> northWestImage?.visibility = visibility
            else -> {
            }
        }
    }

    /**
     * An empty set does nothing; each member is handled on its own, so the result is the same in
     * any iteration order.
     */
    fun setExpositionsVisible(expositions: Set<Exposition>, newVisibility: Boolean) {
        for (exposition in expositions) {
            setExpositionVisible(exposition, newVisibility)
        }
    }

    private fun setupViews(context: Context) {
        inflate(context, R.layout.view_exposition, this)

        // The ids end in the bearing in degrees, 0 for north up to 315 for north-west in steps of
        // 45.
        northImage = findViewById(R.id.exposition_0)
        northEastImage = findViewById(R.id.exposition_45)
        eastImage = findViewById(R.id.exposition_90)
        southEastImage = findViewById(R.id.exposition_135)
        southImage = findViewById(R.id.exposition_180)
        southWestImage = findViewById(R.id.exposition_225)
        westImage = findViewById(R.id.exposition_270)
        northWestImage = findViewById(R.id.exposition_315)
    }
}
