/*
 * Holds SDK-wide constants and chooses how many items a request block holds for each
 * DisplayOption. VERBOSE gives 25, and SNIPPET, null or any other option gives 50.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption

/**
 * @suppress
 */
public object Constants {
    public const val ID_REQUEST_MAX_SIZE: Int = 35000
    public const val LOG_TAG: String = "OASDK"

    public const val VERSION: Int = 1

    @JvmStatic
    public fun ooiRequestBlockSize(displayOption: DisplayOption?): Int =
        when (displayOption) {
            DisplayOption.SNIPPET -> 50
            DisplayOption.VERBOSE -> 25
            else -> 50
        }
}
