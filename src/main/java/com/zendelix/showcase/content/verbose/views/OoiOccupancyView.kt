/*
 * Shows a tour's occupancy in tiers that depend on its group number. The view starts hidden, and
 * setData reveals more as the group rises: 2 shows the hint as title, 3 adds the explanation, and
 * above 3 a horizontal gallery of alternatives. The gallery is hosted by the fragment containing
 * this view, so setData needs the view attached inside a fragment.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import de.alpstein.alpregio.HistorischesWeserbergland.R

class OoiOccupancyView : LinearLayout {

    private var title: TextView? = null
    private var hint: TextView? = null
    private var galleryContainer: LinearLayout? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_ooi_occupancy, this)
        // Stays hidden until setData gets a group of at least 2 with a hint.
        visibility = View.GONE

        title = findViewById(R.id.occupancy_title)
        hint = findViewById(R.id.occupancy_hint_text)
        galleryContainer = findViewById(R.id.occupancy_alternatives_gallery_container)
    }

    fun setData(tourOccupancy: TourOccupancy?) {
        tourOccupancy ?: return

        // Example: group 1, or group 3 with a null hint, returns here and nothing shows.
        if (tourOccupancy.group.toInt() < 2 || tourOccupancy.occupancy?.hint == null) {
            return
        }

        visibility = View.VISIBLE

        title?.text = tourOccupancy.occupancy?.hint
        title?.visibility = View.VISIBLE

        // Group 2 stops after the title, so its explanation is not shown.
        if (tourOccupancy.group.toInt() <= 2) return

        tourOccupancy.occupancy?.explanation?.let {
            hint?.text = it
            hint?.visibility = View.VISIBLE
        }

        // Group 3 stops before the gallery.
        if (tourOccupancy.group.toInt() <= 3) return

        // In group 4 the alternatives are shown without their explanations
        var tourOccupancyCopy = tourOccupancy
        // Each alternative is rebuilt with an empty explanation; groups above 4 keep theirs.
        if (tourOccupancyCopy.group == 4) {
            tourOccupancyCopy = tourOccupancyCopy.newBuilder()
                .alternatives(
                    tourOccupancyCopy.alternatives
                        .map { occupancyAlternative ->
                            occupancyAlternative.newBuilder()
                                .explanation("")
                                .build()
                        }
                )
                .build()
        }

        // Shown before the replace, since the gallery fragment goes into this same container id.
        galleryContainer?.visibility = View.VISIBLE

        val snippetList = SnippetListFragment.newBuilder()
            .setMode(17)
            .setOccupancyAlternatives(tourOccupancyCopy.alternatives)
            .setOrientation(LinearLayoutManager.HORIZONTAL)
            .setShowFilter(false)
            .setShowImages(true)
            .setItemsClickable(true)
            .setDistanceFormat(0)
            .setShowLoadMore(false)

        val snippetGallery = SnippetGalleryFragment.createBuilder()
            .setOptions(snippetList)
            .setTitle(context.getString(com.zendelix.navigation.R.string.occupancy_alternatives_title))
            .setShowHeaderWithoutPadding(true)
            .setAutoHideIfEmpty(true)
            .setShowHeaderButton(false)
            .build()

        // findFragment throws IllegalStateException when no fragment contains the view, and commit
        // throws it once state is saved; either way only the gallery is skipped.
        try {
            findFragment<Fragment>()
                .childFragmentManager
                .beginTransaction()
                .replace(R.id.occupancy_alternatives_gallery_container, snippetGallery)
                .commit()
        } catch (exception: IllegalStateException) {
            exception.printStackTrace()
        }
    }
}
