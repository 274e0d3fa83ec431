package maplayers

/** One tile layer of the selected map: the base map or an overlay, by name. */
open class MapLayer(val name: String?, val type: Type) {
    enum class Type { RASTER, VECTOR }
}

/** A raster layer and the zoom ranges its tiles exist for. */
class RasterLayer(name: String?, val tileRanges: List<TileRange>) : MapLayer(name, Type.RASTER) {
    data class TileRange(val minZoom: Int, val maxZoom: Int)
}
