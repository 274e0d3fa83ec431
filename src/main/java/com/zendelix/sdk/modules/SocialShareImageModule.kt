/*
 * Declares share image and share map URL lookups that take nullable ids, a nullable Size and an
 * imperial-units flag, and return nullable Strings. Size holds fixed pixel dimensions plus a
 * footer height. Its companion picks the closest constant for a requested width and height.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions
import kotlin.math.abs

/** Public interface of the SocialShareImage module. */
public interface SocialShareImageModule : BaseModule {

    public fun getSocialImageUrl(
        ooiId: String?,
        imageId: String?,
        size: Size?,
        distanceUnitTypeImperial: Boolean,
    ): String?

    public fun getSocialMapUrl(
        ooiId: String?,
        size: Size?,
        distanceUnitTypeImperial: Boolean,
    ): String?

    public enum class Size(
        public val identifier: String,
        public val width: Int,
        public val height: Int,
        public val footerHeight: Int,
    ) {
        SQUARE("square", 1080, 1080, 200),
        PORTRAIT("portrait", 1080, 1350, 200),
        LANDSCAPE("landscape", 1080, 608, 125),
        BEST("best", 0, 0, 0);

        public companion object {
            @JvmStatic
            public fun findBestMatching(width: Int, height: Int): Size {
                // The scan starts at SQUARE and adopts a candidate only when it is no farther off
                // in both dimensions, and a zero dimension is ignored; because ties use <=, later
                // constants win. For 1080x600, LANDSCAPE (height off by 8) replaces SQUARE, and
                // for 0x0 every constant passes, so BEST is returned.
                var matching = SQUARE
                for (each in values()) {
                    val matchingWidthDiff = abs(matching.width - width)
                    val matchingHeightDiff = abs(matching.height - height)
                    val eachWidthDiff = abs(each.width - width)
                    val eachHeightDiff = abs(each.height - height)

                    if ((width == 0 || eachWidthDiff <= matchingWidthDiff) &&
                        (height == 0 || eachHeightDiff <= matchingHeightDiff)) {
                        matching = each
                    }
                }
                return matching
            }

            @JvmStatic
            public fun findMatching(size: BaseImageOptions.Size): Size {
                return findBestMatching(size.width, size.height)
            }
        }
    }
}
