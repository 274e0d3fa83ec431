/*
 * Pro tiers with string ids. fromId maps the PRO and PRO_PLUS ids to their subscription products
 * and maps any other id, AV_TOPO's included, to null.
 */
package purchase

/**
 * Supported Pro tier levels.
 */
enum class ProLevel(val id: String) {
    PRO("2016"),
    PRO_PLUS("2017"),
    AV_TOPO("23771137");

    companion object {

        fun fromId(id: String): ProductId? {
            return when (id) {
                PRO.id -> ProductId.SUBSCRIPTION_PRO
                PRO_PLUS.id -> ProductId.SUBSCRIPTION_PRO_PLUS
                else -> null
            }
        }
    }
}
