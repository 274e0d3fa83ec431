/*
 * Maps a touristic way to its title for the reachability dialog items.
 */
package app.edit2

import com.zendelix.sdk.objects.platformdata.PlatformDataObject

object TouristicWayTitleMapper : (PlatformDataObject) -> String {
    override fun invoke(touristicWay: PlatformDataObject) =
        touristicWay.title
}
