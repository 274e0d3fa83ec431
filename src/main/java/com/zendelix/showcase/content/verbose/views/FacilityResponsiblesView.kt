/*
 * A detail module that stays GONE until it is bound to a facility or a task. Binding rebuilds its
 * children in order: a bold heading, then up to five rows of avatar and name each followed by a
 * divider, then an ellipsis row when there are more people, then a claim button when claiming is
 * available. Taps on rows, the ellipsis and the claim button are reported as OoiAction values to
 * the callback set through setResultCallback. Each avatar gets a transition name so
 * getSharedElements can return it for shared-element transitions.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import androidx.core.view.children
import com.bumptech.glide.Priority
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import ui.avalanche.DetailModule
import comments.SharedElementTransitions
import display.dpToPx
import app.snippet.TextViewHelper

class FacilityResponsiblesView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), DetailModule,
    SharedElementTransitions.SharedElementProvider {

    /**
     * Stays null until setResultCallback is called; until then every tap handler does nothing
     * because of the safe call.
     */
    private var listener: ResultCallback? = null

    init {
        init()
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter,
                          detailed: OoiDetailed) {
        // Any other object type returns before anything is removed or shown.
        if (detailed.type != OoiType.FACILITY && detailed.type != OoiType.TASK) return

        val facility = detailed as? Facility
        val task = detailed as? Task
        // With nobody listed and no claim action available, binding returns here and the view
        // keeps its current state.
        if (facility != null && facility.responsiblePersons.isNullOrEmpty() && !OoiAction.CLAIM_FACILITY_RESPONSIBILITY.isAvailable(context, facility)) {
            return
        }
        if (task != null && task.assignees.isNullOrEmpty() && !OoiAction.CLAIM_TASK_RESPONSIBILITY.isAvailable(context, task)) {
            return
        }

        // Clearing first makes a second bind replace the content instead of adding to it.
        removeAllViews()

        visibility = View.VISIBLE

        val textPadding = context.dpToPx(16F)

        val avatarSize =
            context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        val typedValue = TypedValue()
        val theme = context.theme
        // Resolves the theme's pressed-state background to a resource id, which the rows and the
        // ellipsis row reuse.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        val selectableItemBackground = typedValue.resourceId

        val itemHeight = context.dpToPx(60F)
        // Every row and the ellipsis row are 60dp tall and fill the width.
        val rowLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, itemHeight)
        val avatarLayoutParams =
            LayoutParams(avatarSize, avatarSize).apply { gravity = Gravity.CENTER_VERTICAL }
        val textLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = textPadding
            gravity = Gravity.CENTER_VERTICAL
        }

        // Tasks get the assignee heading and facilities get the responsible-persons heading.
        TextView(context).apply {
            setText(
                if (task == null) com.zendelix.navigation.R.string.responsiblePersons else com.zendelix.navigation.R.string.task_assignee)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            setTypeface(null, Typeface.BOLD)
            setPadding(textPadding, textPadding, textPadding, textPadding)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }.also { addView(it) }

        // Uses the facility's list when a facility is bound, otherwise the task's assignees.
        val responsibles = facility?.responsiblePersons ?: task?.assignees ?: return
        // Caps the rows at five; with eight people, rows 0 to 4 are built and the ellipsis row
        // follows.
        val max = responsibles.size.coerceAtMost(5)
        for (i in 0 until max) {
            val responsible = responsibles[i]
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                setPadding(textPadding, 0, textPadding, 0)
                isFocusable = true
                setBackgroundResource(selectableItemBackground)
                // Every row reports the same OPEN_RESPONSIBLES action; the row that was tapped is
                // not passed on.
                setOnClickListener { onResponsiblesClick(this) }

                val avatarImageView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                addView(avatarImageView, avatarLayoutParams)

                val userNameText = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                }
                addView(userNameText, textLayoutParams)

                this@FacilityResponsiblesView.addView(this, rowLayoutParams)
                TextViewHelper.setTextOrHide(userNameText, responsible.title)

                // Uses the image id as the transition name, or "user_default" when there is no
                // image, so all avatars without an image share that name.
                ViewCompat.setTransitionName(avatarImageView,
                    SharedElementTransitions.createTransitionName(null,
                        if (responsible.primaryImage != null) responsible.primaryImage.id else "user_default"))
                // Loads a small square version of the image at low priority, shows the default
                // profile drawable while loading and on error, then cross-fades it in with a
                // circular crop.
                glideRequests
                    .load(OAImage
                              .builder(responsible.primaryImage?.id)
                              .smallSquare()
                              .build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(avatarImageView)

            }

            // Both margin pairs are zeroed so the divider spans the full row width.
            addView(DividerView(context, false, false))
        }

        if (responsibles.size > 5) {
            TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                text = "…"
                setBackgroundResource(selectableItemBackground)
                setOnClickListener { onEllipsisClick(this) }
                addView(this, rowLayoutParams)
            }

            addView(DividerView(context, false, false))
        }

        // Checks the claim action again, because the early returns above only rule out the case
        // with nobody listed and no claim available.
        val canClaim =
            (facility != null && OoiAction.CLAIM_FACILITY_RESPONSIBILITY.isAvailable(context,
                                                                                     facility)) ||
                    (task != null && OoiAction.CLAIM_TASK_RESPONSIBILITY.isAvailable(context,
                                                                                     task))
        if (canClaim) {
            StandardButton(ContextThemeWrapper(context,
                                               R.style.AppTheme_Base_GroupBButton)).apply {
                setText(com.zendelix.navigation.R.string.facility_claimButton)
                // A non-null facility selects the facility claim action; otherwise the task claim
                // action is sent.
                setOnClickListener { onClaimButtonClick(this, facility) }
                // 16dp margins on the sides and bottom, and a doubled 32dp top margin to set the
                // button apart from the list.
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                          ViewGroup.LayoutParams.WRAP_CONTENT)
                    .also { params ->
                        params.setMargins(textPadding,
                                          textPadding * 2,
                                          textPadding,
                                          textPadding)
                        this@FacilityResponsiblesView.addView(this, params)
                    }

            }
        }
    }

    // Pairs the first child of each child group with its transition name
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> =
        mutableListOf<Pair<View, String>>().apply {
            // Rows are groups whose first child is the avatar, so avatars are collected. The
            // heading is a plain TextView and is skipped, and dividers are skipped by the continue
            // when their first child has no transition name.
            for (v in this@FacilityResponsiblesView.children) {
                val group = v as? ViewGroup
                if (group != null && group.childCount != 0) {
                    val transitionName = ViewCompat.getTransitionName(group.getChildAt(0)) ?: continue
                    add(Pair(group.getChildAt(0), transitionName))
                }
            }
        }

    /**
     * Hidden outside edit mode until bind shows it, but visible in the layout editor so it can be
     * previewed.
     */
    private fun init() {
        orientation = VERTICAL
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    private fun onClaimButtonClick(view: View, facility: Facility?) {
        // The flag passed to this handler comes from bind; with no facility, the task claim action
        // is reported.
        listener?.onResult(if (facility != null) OoiAction.CLAIM_FACILITY_RESPONSIBILITY else OoiAction.CLAIM_TASK_RESPONSIBILITY)
    }

    private fun onResponsiblesClick(view: View) {
        listener?.onResult(OoiAction.OPEN_RESPONSIBLES)
    }

    private fun onEllipsisClick(view: TextView) {
        listener?.onResult(OoiAction.OPEN_RESPONSIBLES)
    }

    companion object
}
