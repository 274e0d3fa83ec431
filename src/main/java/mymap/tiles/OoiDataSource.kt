package mymap.tiles

/**
 * The marker icon of a tour in the "My Map" layer.
 */
class OoiDataSource(iconUrl: String?, iconColor: String?) : MembershipLevels(iconUrl, iconColor) {
    override val kind: String
        get() = "tour"
}
