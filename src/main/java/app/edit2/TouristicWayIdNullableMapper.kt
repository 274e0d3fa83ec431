/*
 * Maps to a nullable id so a null "not specified" id fits.
 */
package app.edit2

import com.zendelix.sdk.objects.platformdata.PlatformDataObject

object TouristicWayIdNullableMapper : (PlatformDataObject) -> String? {
    override fun invoke(touristicWay: PlatformDataObject) =
        touristicWay.id
}
