package mymap.tiles

/**
 * The marker icon of a track (and of any other item) in the "My Map" layer.
 */
class TrackMapIcon(iconUrl: String?, iconColor: String?) : MapIcon(iconUrl, iconColor) {
    override val kind: String
        get() = "track"
}
