package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Shows the accessibility information of an OOI, grouped by [ImpairmentType].
 */
class OoiAccessibilityView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The groups of people the accessibility icons of a tag are shown for.
     */
    enum class ImpairmentType {
        WALKINGDISABILITY,
        HEARINGIMPAIRMENT,
        VISUALIMPAIRMENT,
        COGNITIVDISABILITY
    }
}
