package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions

/** URLs of the platform's images. */
public interface ImageModule : BaseModule {
    /** The URL of the image with [oaImageId] in the default size; a non-numeric id is returned as it is. */
    public fun getImageUrl(oaImageId: String?): String?

    public fun getImageUrl(oaImageId: String?, options: BaseImageOptions?): String?
}
