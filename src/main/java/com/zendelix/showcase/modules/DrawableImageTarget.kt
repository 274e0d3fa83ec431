/*
 * A Glide target that puts the loaded drawable straight into the given image view. The transition
 * argument is not used.
 */
package com.zendelix.showcase.modules

import com.bumptech.glide.request.transition.Transition
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget

public class DrawableImageTarget(private val imageView: ImageView) : SimpleTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) =
        imageView.setImageDrawable(resource)
}
