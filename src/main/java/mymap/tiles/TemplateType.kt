package mymap.tiles

/** How map templates draw an item: plain, as a tracked path, or a tracked path with image icons. */
enum class TemplateType {
    GEOJSON,
    GEOJSON_TRACKING,
    GEOJSON_TRACKING_IMAGE_ICONS
}
