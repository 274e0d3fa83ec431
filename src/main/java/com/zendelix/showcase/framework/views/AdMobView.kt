/*
 * Supplies a banner view that never shows. Every constructor ends in configure, which sets the
 * view GONE, and onMeasure reports a zero size. setOoi, release and setPosition return without
 * effect, and isLoaded always answers false, so callers can hold and call it without any banner
 * appearing.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.AdMobBanners.BannerType

class AdMobView : FrameLayout {

    var onShownCallback: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        configure(context, attrs, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context) : super(context) {
        configure(context, null, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, ooiDetailed: OoiDetailed?) : super(context) {
        configure(context, null, BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, bannerType: BannerType, position: Int) : super(context) {
        configure(context, null, bannerType, 0, true)
    }

    constructor(context: Context, bannerType: BannerType, prepare: Boolean) : super(context) {
        configure(context, null, bannerType, 0, prepare)
    }

    fun configure(
        context: Context,
        attrs: AttributeSet? = null,
        bannerType: BannerType = BannerType.EXTERNAL,
        position: Int = 0,
        shouldPrepare: Boolean = true
    ) {
        // All arguments are ignored; only the visibility changes.
        visibility = View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure is skipped, so children are never measured and the view is 0 by 0 px
        // whatever specs the parent passes.
        setMeasuredDimension(0, 0)
    }

    fun setOoi(ooiDetailed: OoiDetailed?) = Unit

    fun release() = Unit

    fun setPosition(position: Int) = Unit

    fun isLoaded(): Boolean = false
}
