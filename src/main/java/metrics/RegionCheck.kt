package metrics

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.OAApplication

/**
 * Checks against the app's region (the bounds of [app.settings.MapRegionConfig]). Without a
 * context or without configured bounds nothing counts as outside.
 */
object RegionCheck {

    /** True when the location lies outside the app's region bounds. */
    @JvmStatic
    fun isOutsideRegion(context: Context?, location: ApiLocation?): Boolean {
        val regionBounds = OAApplication.getUserServices(context)?.regionBounds ?: return false
        return location != null && !regionBounds.contains(location)
    }

    /** True when the box does not intersect the app's region bounds at all. */
    @JvmStatic
    fun isBoxOutsideRegion(context: Context?, boundingBox: BoundingBox?): Boolean {
        val regionBounds = OAApplication.getUserServices(context)?.regionBounds ?: return false
        return boundingBox != null && !regionBounds.intersects(boundingBox)
    }
}
