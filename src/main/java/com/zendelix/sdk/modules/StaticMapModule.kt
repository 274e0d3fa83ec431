/*
 * Declares static map URL lookups by id, with an optional nullable Size, and both return nullable
 * Strings. Size holds fixed pixel dimensions. Its companion maps an arbitrary width and height, or
 * a BaseImageOptions.Size, onto one of these constants.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions
import kotlin.math.abs

/** Public interface of the StaticMap module. */
public interface StaticMapModule : BaseModule {

    public fun getStaticMapUrl(id: String?): String?

    public fun getStaticMapUrl(id: String?, size: Size?): String?

    public enum class Size(
        public val identifier: String,
        public val width: Int,
        public val height: Int,
    ) {
        M_SQUARE("msquare", 180, 180),
        L_SQUARE("lsquare", 320, 320),
        X_SMALL("xsmall", 170, 100),
        SMALL("small", 320, 181),
        MEDIUM("medium", 420, 237),
        LARGE("large", 404, 475),
        M_LARGE("mlarge", 728, 410),
        X_LARGE("xlarge", 1080, 610),
        FULL("full", 1080, 410),
        LOCATOR("locator", 400, 225);

        public companion object {
            @JvmStatic
            public fun findBestMatching(width: Int, height: Int): Size {
                var matching = M_SQUARE
                for (each in values()) {
                    // LOCATOR is skipped, so it is never returned; any other constant replaces the
                    // current pick only when it is no farther off in both width and height.
                    // Requesting 400x225, LOCATOR's own size, moves from M_SQUARE to SMALL, then
                    // to MEDIUM, and returns MEDIUM; for 0x0 the last eligible constant, FULL,
                    // wins.
                    if (each != LOCATOR) {
                        val matchingWidthDiff = abs(matching.width - width)
                        val matchingHeightDiff = abs(matching.height - height)
                        val eachWidthDiff = abs(each.width - width)
                        val eachHeightDiff = abs(each.height - height)

                        if ((width == 0 || eachWidthDiff <= matchingWidthDiff) &&
                            (height == 0 || eachHeightDiff <= matchingHeightDiff)
                        ) {
                            matching = each
                        }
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
