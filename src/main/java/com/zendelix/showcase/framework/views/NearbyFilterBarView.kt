/*
 * Builds a horizontally scrolling row of square icon buttons, one for each map content option,
 * with 1dp dividers between them. setMapContentOptions rebuilds the row inside a single
 * LinearLayout child. Each button's on/off state is read from the nearby selection in
 * MapContentLiveData and written back to it, and setButtonActive restyles a button to match.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.app.Application
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import app.livedata.MapContentLiveData
import com.bumptech.glide.Priority
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.MapContentOption
import display.DensityUtils
import colors.ColorResolver
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode

class NearbyFilterBarView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs) {

    /**
     * The scroll view's only child. It is assigned in init, so it exists before
     * setMapContentOptions can be called.
     */
    private lateinit var linearLayoutContainer: LinearLayout

    init {
        initLayout(context, attrs)
    }

    private fun initLayout(context: Context, attributeSet: AttributeSet?) {
        val linearLayout = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
        }
        linearLayoutContainer = linearLayout
        // HorizontalScrollView is a FrameLayout, so it takes FrameLayout params. WRAP_CONTENT
        // width lets the row grow past the screen and scroll, and MATCH_PARENT height fills the
        // bar.
        addView(linearLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setMapContentOptions(mapContentOptions: List<MapContentOption>) {
        // Clearing first makes repeated calls replace the row rather than add to it. An empty list
        // leaves the bar empty.
        linearLayoutContainer.removeAllViews()
        // A divider goes before every button except the first, because childCount is 0 only then.
        // Three options give five children: button, divider, button, divider, button.
        mapContentOptions.forEach { option ->
            if (linearLayoutContainer.childCount > 0) {
                // 1dp wide divider between the option buttons
                linearLayoutContainer.addView(View(context).let { view ->
                    view.layoutParams = ViewGroup.LayoutParams(DensityUtils.dpToPx(view.context, 1.0f), ViewGroup.LayoutParams.MATCH_PARENT)
                    view.setBackgroundColor(ColorResolver.getColor(view.context, AppR.color.oa_gray_27))
                    view
                })
            }
            linearLayoutContainer.addView(ImageView(context).let { imageView ->
                imageView.setImageDrawable(ColorResolver.getDrawable(context, AppR.drawable.ic_star_full_40dp))
                // The star icon stays when the option has no category icon URL. Otherwise the
                // badge shows while the image loads and again on error, and the loaded image is
                // cropped to a circle.
                option.category?.icon?.url?.let {
                    OAGlide.with(context).load(it)
                            .placeholder(AppR.drawable.ic_badge_default)
                            .error(AppR.drawable.ic_badge_default)
                            .circleCrop()
                            .priority(Priority.LOW)
                            .into(imageView)
                }
                val buttonSize = resources.getDimensionPixelSize(AppR.dimen.nearby_filter_button_size)
                imageView.layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
                setButtonActive(imageView, MapContentLiveData.getInstance(context.applicationContext as Application).nearbyLiveData.isSelected(option))
                imageView.setOnClickListener { onOptionClick(it as? ImageView, option) }
                imageView
            })
        }
    }

    private fun onOptionClick(button: ImageView?, option: MapContentOption) {
        // toggle returns the option's new selection state, and that state drives the restyle.
        val isActive = MapContentLiveData.getInstance(context.applicationContext as Application).nearbyLiveData.toggle(option)
        setButtonActive(button, isActive)
    }

    fun setButtonActive(button: ImageView?, active: Boolean) {
        // The click listener passes null when the clicked view is not an ImageView, and nothing is
        // restyled then.
        button ?: return

        // An active button gets a white icon on dark gray, or on lighter gray in night mode. An
        // inactive button gets a black icon on white. SRC_ATOP tints only the pixels the icon
        // draws.
        if (active) {
            button.clearColorFilter()
            button.setColorFilter(ColorResolver.getColor(context, R.color.oa_white), PorterDuff.Mode.SRC_ATOP)
            button.setBackgroundColor(if (context.isNightMode) {
                ColorResolver.getColor(context, AppR.color.oa_gray_9f)
            } else {
                ColorResolver.getColor(context, AppR.color.oa_gray_27)
            })
        } else {
            button.clearColorFilter()
            button.setColorFilter(ColorResolver.getColor(context, R.color.oa_black), PorterDuff.Mode.SRC_ATOP)
            button.setBackgroundColor(ColorResolver.getColor(context, R.color.oa_white))
        }
    }

}
