package com.zendelix.showcase.modules

import a6.d_2
import android.graphics.drawable.Drawable
import android.widget.ImageView
import z5.i_2

public class DrawableImageTarget(private val imageView: ImageView) : i_2<Drawable>() {
    /**
     * Shows the delivered drawable; the transition argument is ignored.
     */
    override fun g(resource: Drawable, transition: d_2<in Drawable>?) =
        imageView.setImageDrawable(resource)
}
