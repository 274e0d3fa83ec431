// Stand-in for the peak-finder module's launch settings, which are not in this tree.
package com.zendelix.skyline

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * What the app hands the skyline (peak finder) activity: its file provider, colours, watermark,
 * units and switches. The activity reads the values when it needs them, not at launch.
 */
interface SkylineLaunchConfig {

    /** Authority of the FileProvider that shares the photos taken in the skyline view. */
    val fileProviderAuthority: String

    /** Whether photos taken in the skyline view are also kept in the device storage. */
    val persistSkylinePhotos: Boolean

    @get:ColorInt
    val fabColor: Int

    @get:ColorInt
    val iconOnWhiteColor: Int

    @get:ColorInt
    val textColor: Int

    val userLikesImperialUnits: Boolean

    val isDebugOptionEnabled: Boolean

    val isFirebaseAnalyticsEnabled: Boolean

    /** The drawable laid over screenshots of the skyline view, 0 when there is none. */
    @DrawableRes
    fun getScreenshotWatermark(context: Context): Int
}
