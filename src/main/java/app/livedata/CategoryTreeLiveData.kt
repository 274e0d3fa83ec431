/*
 * Publishes a CategoryTree chosen by a TreeSource. load() starts one asynchronous request per
 * source, and its callback writes the result into value, so observers see either a tree or null.
 * Favored sports and the two routing sources use their own requests. Every other source is turned
 * into an OoiType by toOoiType and loaded through the category request together with the pruned
 * flag. fromOoiType maps an OoiType back to its plain tree source.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A null dataSource makes every load publish null. pruned only reaches the category request in the
 * else branch, so it has no effect for favored sports or the routing sources.
 */
class CategoryTreeLiveData(
    application: Application,
    val dataSource: TreeSource?,
    private val pruned: Boolean = true
) : BroadcastLiveData<CategoryTree>(application, null) {

    override fun load() {
        if (dataSource == null) {
            value = null
        } else {
            // The routing sources also map to an OoiType in toOoiType. Without these two explicit
            // cases they would fall into the else branch and load the category tree instead of the
            // routing tree.
            when (dataSource) {
                TreeSource.FAVORED_SPORTS -> {
                    oax.platformData().loadFavoredSports().async(this::onFavoredSportsLoaded)
                }
                TreeSource.ROUTING_TOUR_TREE -> {
                    oax.routing().loadTree(OoiType.TOUR).async(this::onTourTreeLoaded)
                }
                TreeSource.ROUTING_TRACK_TREE -> {
                    oax.routing().loadTree(OoiType.TRACK).async(this::onTrackTreeLoaded)
                }
                else -> {
                    val ooiType: OoiType? = dataSource.toOoiType()
                    if (ooiType != null) {
                        oax.category().loadTree(ooiType, pruned).async(this::onTreeLoaded)
                    } else {
                        value = null
                    }
                }
            }
        }
    }

    // Favored sports come as a plain list and are wrapped in an untitled tour tree
    private fun onFavoredSportsLoaded(categories: List<Category>?) {
        // A null list publishes null, while an empty list still publishes a tree that simply has
        // no categories.
        value = categories?.let {
            CategoryTree.builder().id("").ooiType(OoiType.TOUR).title("").categories(it).build()
        }
    }

    /**
     * The three tree callbacks hand the result on unchanged, including null.
     */
    private fun onTourTreeLoaded(categoryTree: CategoryTree?) {
        value = categoryTree
    }

    private fun onTrackTreeLoaded(categoryTree: CategoryTree?) {
        value = categoryTree
    }

    private fun onTreeLoaded(categoryTree: CategoryTree?) {
        value = categoryTree
    }

    enum class TreeSource {
        FAVORED_SPORTS,
        ROUTING_TOUR_TREE,
        ROUTING_TRACK_TREE,
        EVENT_TREE,
        OFFER_TREE,
        STORY_TREE,
        LITERATURE_TREE,
        TOUR_TREE,
        TRACK_TREE,
        POI_TREE,
        GASTRONOMY_TREE,
        HUT_TREE,
        LODGING_TREE,
        SKIRESORT_TREE,
        CONDITION_TREE,
        FACILITY_TREE;

        /**
         * The mapping is not one-to-one: TOUR_TREE and ROUTING_TOUR_TREE both give TOUR, and the
         * same holds for the two track sources. FAVORED_SPORTS has no type and gives null.
         */
        fun toOoiType(): OoiType? {
            return when (this) {
                TOUR_TREE, ROUTING_TOUR_TREE -> OoiType.TOUR
                TRACK_TREE, ROUTING_TRACK_TREE -> OoiType.TRACK
                POI_TREE -> OoiType.POI
                GASTRONOMY_TREE -> OoiType.GASTRONOMY
                EVENT_TREE -> OoiType.EVENT
                LODGING_TREE -> OoiType.LODGING
                OFFER_TREE -> OoiType.OFFER
                CONDITION_TREE -> OoiType.CONDITION
                LITERATURE_TREE -> OoiType.LITERATURE
                HUT_TREE -> OoiType.HUT
                FACILITY_TREE -> OoiType.FACILITY
                STORY_TREE -> OoiType.STORY
                SKIRESORT_TREE -> OoiType.SKIRESORT
                FAVORED_SPORTS -> null
            }
        }

        companion object {

            @JvmStatic
            fun fromOoiType(ooiType: OoiType): TreeSource? {
                when (ooiType) {
                    OoiType.TOUR -> return TOUR_TREE
                    OoiType.TRACK -> return TRACK_TREE
                    OoiType.POI -> return POI_TREE
                    OoiType.GASTRONOMY -> return GASTRONOMY_TREE
                    OoiType.CONDITION -> return CONDITION_TREE
                    OoiType.EVENT -> return EVENT_TREE
                    OoiType.LODGING -> return LODGING_TREE
                    OoiType.OFFER -> return OFFER_TREE
                    OoiType.LITERATURE -> return LITERATURE_TREE
                    OoiType.HUT -> return HUT_TREE
                    OoiType.FACILITY -> return FACILITY_TREE
                    OoiType.STORY -> return STORY_TREE
                    OoiType.SKIRESORT -> return SKIRESORT_TREE
                    else -> return null
                }
            }
        }
    }
}
