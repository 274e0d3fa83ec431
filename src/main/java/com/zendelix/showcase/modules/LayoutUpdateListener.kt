package com.zendelix.showcase.modules

import android.view.ViewTreeObserver
import app.ui.binding.LayoutHolder

/**
 * Runs once after the next layout pass and then updates the fragment's padding provider.
 */
public class LayoutUpdateListener(
    private val holder: LayoutHolder,
    private val fragment: MidaLorFragment,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removes itself first, so the padding update runs once per registration.
        holder.view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Nothing happens if the padding provider is null.
        fragment.paddingProvider?.update()
    }
}
