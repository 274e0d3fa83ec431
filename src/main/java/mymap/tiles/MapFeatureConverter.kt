package mymap.tiles

import com.google.gson.JsonObject
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Feature
import com.mapbox.turf.TurfMeasurement

/**
 * Turns the line features of a "My Map" item into features of the tile source: only geometry
 * that reaches into [clipBounds] is kept, and each kept feature carries the item's id and stroke
 * colour.
 */
class MapFeatureConverter(private val clipBounds: BoundingBox) {

    /**
     * Returns null for a feature without geometry or lying wholly outside [clipBounds]. A null
     * [strokeColor] leaves the "stroke" property out, so the layer's default colour applies.
     */
    fun convertFeature(feature: Feature, uniqueIdentifier: String, strokeColor: String?): Feature? {
        val geometry = feature.geometry() ?: return null
        // [west, south, east, north]
        val bbox = TurfMeasurement.bbox(geometry)
        if (bbox[2] < clipBounds.west() || bbox[0] > clipBounds.east() ||
                bbox[3] < clipBounds.south() || bbox[1] > clipBounds.north()) {
            return null
        }
        val properties = feature.properties()?.deepCopy() ?: JsonObject()
        properties.addProperty("id", uniqueIdentifier)
        if (strokeColor != null) {
            properties.addProperty("stroke", strokeColor)
        }
        return Feature.fromGeometry(geometry, properties, uniqueIdentifier)
    }
}
