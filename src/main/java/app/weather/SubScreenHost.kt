package app.weather

import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment

/**
 * The host of sub screens shown on top of it (for example the image editor): a sub screen reports an edited image
 * through it and asks it to be dismissed instead of closing itself.
 */
interface SubScreenHost {

    /**
     * The image with [imageId] was changed; a null [image] means it was removed.
     */
    fun onImageChanged(imageId: String?, image: Image?) {}

    /**
     * The sub screen [fragment] asks to be dismissed.
     */
    fun onDismissRequested(fragment: BaseFragment) {}
}
