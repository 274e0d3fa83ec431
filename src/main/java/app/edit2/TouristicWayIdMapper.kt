/*
 * Maps a touristic way to its id for picker preselection.
 */
package app.edit2

import com.zendelix.sdk.objects.platformdata.PlatformDataObject

object TouristicWayIdMapper : (PlatformDataObject) -> String {
    override fun invoke(touristicWay: PlatformDataObject) =
        touristicWay.id
}
