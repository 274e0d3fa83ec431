package com.zendelix.showcase.framework.views

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.Gravity.BOTTOM
import android.view.Gravity.CENTER_HORIZONTAL
import android.view.Gravity.CENTER_VERTICAL
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.google.android.material.floatingactionbutton.FloatingActionButton

import com.zendelix.navigation.R

import app.livedata.UserDataSource

import display.DensityUtils

/**
 * A layout with a main FAB to which smaller mini-FABs can be added.
 */
class SpeedDialFabButton constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    // The main FAB of this speed dial.
    @JvmField
    val fab: AutoSizeFloatingActionButton = AutoSizeFloatingActionButton(context)

    init {
        // Initial setup of the FAB.
        orientation = VERTICAL
        gravity = BOTTOM
        // This lets children, such as FAB shadows, draw outside their own bounds.
        clipChildren = false
        clipToPadding = false
        fab.scaleType = ImageView.ScaleType.CENTER
        setFabBackgroundColorRes(R.color.customer_colors__group_a)
        setFabImageResource(R.drawable.ic_overflow_group_a_24dp)
        setFabForceDarkAllowed(false)
        // The main FAB is added first and every mini FAB is inserted at childCount - 1, so the
        // main FAB always stays the last child. Mini FAB counting and clearing rely on this.
        addView(fab, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    fun addMiniFab(
        title: CharSequence?,
        icon: Drawable?,
        active: Boolean,
        showLabel: Boolean = false,
        showProBadgeOnLabel: Boolean = false,
        fabBackgroundColor: Int = ContextCompat.getColor(context, R.color.oa_white),
        onClickListener: OnClickListener
    ): View {
        val miniFab = AutoSizeFloatingActionButton(context).also {
            it.setShowBadge(active)
            it.size = FloatingActionButton.SIZE_MINI
            it.setImageDrawable(icon)
            it.backgroundTintList = ColorStateList.valueOf(fabBackgroundColor)
            it.setOnClickListener(onClickListener)
            val whiteColor = ContextCompat.getColor(it.context, R.color.oa_white)
            // The icon is tinted white only on non-white backgrounds. On a white background it
            // keeps its own colours and stays visible.
            if (fabBackgroundColor != whiteColor) {
                it.setColorFilter(ContextCompat.getColor(it.context, R.color.oa_white))
            }
        }
        /*
         * The layout of the mini FAB depends on the orientation of the dial:
         * In a horizontal dial the mini FABs are placed next to each other without labels.
         * In a vertical dial a mini FAB gets a label next to it if it has a title and
         * showLabel is set.
         */
        val isHorizontalLayout = (orientation == HORIZONTAL)
        /*
         * Without a label the mini FAB is added to the dial directly.
         */
        if (isHorizontalLayout || (title == null) || !showLabel) {
            // With no visible label, the title is used as the accessibility description.
            miniFab.contentDescription = title

            // Add the mini FAB to the dial, in front of the main FAB.
            val position = (childCount - 1)
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            if (isHorizontalLayout) {
                layoutParams.marginEnd = DensityUtils.dpToPx(context, 12.0f)
                layoutParams.gravity = CENTER_VERTICAL
            } else {
                layoutParams.bottomMargin = DensityUtils.dpToPx(context, 8.0f)
                layoutParams.gravity = CENTER_HORIZONTAL
            }
            addView(miniFab, position, layoutParams)
            // Run after every insertion, because a labelled container changes how the main FAB is
            // aligned.
            updateFabGravity()
            return miniFab
        } else {
            /*
             * Create a horizontal container inside the vertical layout, with the mini FAB,
             * then add a CardTextView with the label.
             */
            val container = LinearLayout(context).also {
                it.orientation = HORIZONTAL
                it.gravity = CENTER_VERTICAL
                it.clipToPadding = false
                it.clipChildren = false
                it.contentDescription = title
                val fabLayoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { fabLayoutParams ->
                    fabLayoutParams.gravity = Gravity.END or CENTER_VERTICAL
                    fabLayoutParams.marginEnd = DensityUtils.dpToPx(it.context, 8.0f)
                }
                it.addView(miniFab, fabLayoutParams)
            }
            val cardTextView = CardTextView(container.context).also {
                // A checked pro icon is shown for Pro or extended members, and a plain pro icon
                // for everyone else. Without showProBadgeOnLabel the label has no icon.
                if (showProBadgeOnLabel && (container.context.isProMember || container.context.hasExtendedMembership())) {
                    it.setImageResource(R.drawable.ic_pro_checked_24dp)
                } else if (showProBadgeOnLabel) {
                    it.setImageResource(R.drawable.ic_pro_24dp)
                }
                it.text = title
                it.radius = DensityUtils.dpToPxFloat(container.context, 8.0f)
                it.textView.compoundDrawablePadding = DensityUtils.dpToPx(container.context, 4.0f)
                // The label uses the same click listener, so tapping the text acts like tapping
                // the mini FAB.
                it.setOnClickListener(onClickListener)
                val labelLayoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { labelLayoutParams ->
                    labelLayoutParams.gravity = Gravity.END or CENTER_VERTICAL
                    labelLayoutParams.marginEnd = DensityUtils.dpToPx(container.context, 8.0f)
                }
                // Index 0 puts the label before the mini FAB in the horizontal container, so the
                // label sits at the start side.
                container.addView(it, 0, labelLayoutParams) // add as first view
            }

            /*
             * Add the container to the dial.
             */
            val position = (childCount - 1)
            val layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                it.gravity = Gravity.END
                it.bottomMargin = DensityUtils.dpToPx(context, 8.0f)
            }
            addView(container, position, layoutParams)
            updateFabGravity()
            return container
        }
    }

    /**
     * Removes all mini-FABs from the dial.
     */
    fun clearMiniFabs() {
        // Removes every child except the last one, the main FAB. With no mini FABs the count is 0
        // and nothing is removed.
        removeViews(0, (childCount - 1))
        updateFabGravity()
    }

    /**
     * Returns true if the user has extended membership.
     */
    fun Context.hasExtendedMembership(): Boolean {
        // Returns false when there is no user data or no membership.
        val member = UserDataSource.getInstance(applicationContext as Application).value?.membership ?: return false
        // A level above 1 on either the personal or the business membership counts as extended.
        return (member.level > 1) || ((member.businessLevel?.toIntOrNull() ?: 0) > 1)
    }

    /**
     * Returns true if the user has a Pro membership.
     */
    val Context.isProMember: Boolean
        get() {
            val member = UserDataSource.getInstance(applicationContext as Application).value?.membership ?: return false
            return member.isProUser
        }

    /**
     * Updates the gravity of the main FAB inside its container.
     */
    fun updateFabGravity() {
        // Labelled mini FABs are wrapped in LinearLayout containers aligned to END, so the main
        // FAB moves to END to line up with them.
        val hasExtendedMiniFabs = (orientation != HORIZONTAL)
                && children.any { it is LinearLayout }
        (fab.layoutParams as LayoutParams).gravity = when {
            (orientation == HORIZONTAL) -> CENTER_VERTICAL
            hasExtendedMiniFabs -> Gravity.END
            else -> CENTER_HORIZONTAL
        }
    }

    /**
     * Switches the orientation of this speed dial to [HORIZONTAL] from now on.
     *
     * This will automatically remove all existing mini-FABs.
     */
    fun switchToHorizontalLayout() {
        orientation = HORIZONTAL
        gravity = Gravity.END or CENTER_VERTICAL
        // Existing mini FABs keep vertical margins and gravity, so they are removed rather than
        // reused in the horizontal layout.
        clearMiniFabs()
    }

    /**
     * Returns the number of mini-FABs that have been added to the layout.
     */
    fun getMiniFabCount(): Int {
        return childCount - 1
    }

    fun setFabBackgroundColorRes(@ColorRes color: Int) {
        fab.backgroundTintList = ContextCompat.getColorStateList(context, color)
    }

    fun setFabColorFilter(@ColorInt color: Int) {
        fab.setColorFilter(color)
    }

    fun setFabForceDarkAllowed(allowed: Boolean) {
        // isForceDarkAllowed exists only from API 29 (Q), so on older versions this call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fab.isForceDarkAllowed = allowed
        }
    }

    fun setFabImageDrawable(drawable: Drawable) {
        fab.setImageDrawable(drawable)
    }

    fun setFabImageResource(@DrawableRes drawableRes: Int) {
        fab.setImageResource(drawableRes)
    }
}
