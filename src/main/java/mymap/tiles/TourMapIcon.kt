package mymap.tiles

/**
 * The marker icon of a tour in the "My Map" layer.
 */
class TourMapIcon(iconUrl: String?, iconColor: String?) : MapIcon(iconUrl, iconColor) {
    override val kind: String
        get() = "tour"
}
