/*
 * Chooses and adjusts the overflow menu for a loaded detailed object. getMenuResId picks the menu
 * resource to inflate from the object's type, its plan label and whether it is owned content.
 * updateMenuItem then adjusts each inflated item: it sets visibility, enabled state, icon and
 * title. Both read from the repository manager obtained from the context. updateMenuItem also
 * reads basket membership, offline-map state and starred state, so each item shows the state at
 * the moment of the call.
 */
package app.snippet

import android.content.Context
import android.view.MenuItem
import app.avalanche.OoiAction
import app.livedata.OfflineMapsLiveData
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import de.alpstein.alpregio.HistorischesWeserbergland.R

object OoiMenuHelper {

    /**
     * Get the resource id of the menu for a [detailed] object.
     *
     * @param context  The context.
     * @param detailed The object.
     * @return The menu resource id, or 0 if no menu should be shown at all.
     */
    @JvmStatic
    fun getMenuResId(context: Context, detailed: OoiDetailed): Int {
        return when (detailed.type) {
            OoiType.TOUR -> {
                // A plan label is checked before ownership, so a plan-labelled tour gets the plan
                // menu whether owned or not. The cast throws ClassCastException if an object of
                // type TOUR is not a Tour.
                if ((detailed as Tour).hasLabel(Label.PLAN)) {
                    R.menu.ooi_verbose_menu_plan
                } else if (RepositoryManager.instance(context).utils()
                        .isOwnedContent(detailed)
                ) {
                    R.menu.ooi_verbose_menu_tour
                } else {
                    R.menu.ooi_verbose_menu_tour_not_owned
                }
            }
            OoiType.TRACK -> {
                // Tracks have no plan menu; only ownership separates the two track menus.
                if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                    R.menu.ooi_verbose_menu_track
                } else {
                    R.menu.ooi_verbose_menu_track_not_owned
                }
            }
            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default
            // These types return 0, meaning no menu at all, so callers must check for 0 before
            // inflating a resource.
            OoiType.CHALLENGE,
            OoiType.REGION,
            OoiType.KNOWLEDGE_PAGE,
            OoiType.LANDING_PAGE,
            OoiType.CUSTOM_PAGE,
            OoiType.SOCIAL_GROUP,
            OoiType.TEAM_ACTIVITY -> 0
            else -> R.menu.ooi_verbose_menu_default
        }
    }

    /**
     * Update the [item] of an overflow menu.
     *
     * @param context  The context.
     * @param item     The [MenuItem].
     * @param detailed The [OoiDetailed] that has been loaded.
     */
    @JvmStatic
    fun updateMenuItem(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val repositoryManager = RepositoryManager.instance(context)

        // The item id is mapped to an action, and that action decides availability for this
        // object.
        item.isVisible = OoiAction.fromMenuItemId(item.itemId).isAvailable(context, detailed)
        // Enabled follows visibility, so an action that is not available is both hidden and
        // disabled.
        item.isEnabled = item.isVisible

        when (item.itemId) {
            R.id.ooi_menu_bookmark -> {
                // The bookmark icon and title toggle on a basket-membership query made with the
                // recently-viewed and my-map basket ids.
                if (repositoryManager.baskets.isContainedInAny(
                        detailed.id,
                        BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                        BasketsRepository.BasketId.MY_MAP.localId
                    )
                ) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(com.zendelix.navigation.R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(com.zendelix.navigation.R.string.button_title_bookmark)
                }
            }

            R.id.ooi_menu_download -> {
                // Downloaded state is looked up by the object's id through the offline-maps data.
                if (OfflineMapsLiveData.isOffline(
                        context,
                        detailed.id
                    )
                ) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(com.zendelix.navigation.R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_download_24dp)
                    item.setTitle(com.zendelix.navigation.R.string.download)
                }
            }

            R.id.ooi_menu_add_to_my_map -> {
                // Unlike the bookmark check, this one looks only at the my-map basket, and the
                // title switches between adding and removing.
                if (repositoryManager.baskets.isContainedIn(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        detailed.id
                    )
                ) {
                    item.setIcon(R.drawable.ic_added_to_my_map)
                    item.setTitle(com.zendelix.navigation.R.string.from_mymap)
                } else {
                    item.setIcon(R.drawable.ic_add_to_my_map)
                    item.setTitle(com.zendelix.navigation.R.string.to_mymap)
                }
            }

            R.id.ooi_menu_copy_route -> {
                // Only plan-labelled tours get the copy-plan title; for other objects the title
                // from the menu resource is left unchanged.
                if (detailed is Tour && detailed.hasLabel(Label.PLAN)) {
                    item.title = context.getString(com.zendelix.navigation.R.string.copyPlan)
                }
            }

            R.id.ooi_menu_following -> {
                // An object that is not a Basket is passed as null, so the starred check receives
                // no basket for it.
                if (repositoryManager.starredBaskets.isStarred(if (detailed is Basket) detailed else null)) {
                    item.setIcon(R.drawable.ic_star_32dp)
                    item.setTitle(com.zendelix.navigation.R.string.unfollow)
                } else {
                    item.setIcon(R.drawable.ic_star_outline_32dp)
                    item.setTitle(com.zendelix.navigation.R.string.follow)
                }
            }
        }
    }
}
