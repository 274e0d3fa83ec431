package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * A [VideoView] that fills all the space its parent gives it, instead of shrinking to the video's
 * aspect ratio, so a background video covers the whole screen.
 */
class ScalableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }
}
