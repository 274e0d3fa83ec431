/*
 * Turns a list item's action into repository calls and navigation, behind membership checks.
 * startAction and dispatchAction hand an ActionDispatcher to MembershipGates as a callback. The
 * dispatcher gets the logged-in flag: if it is false, it shows a login prompt; otherwise it runs
 * the action and refreshes the list row. Follow and star results come back through companion
 * handlers, which refresh the row again and queue a sync type on the view model. Map downloads
 * pass a second gate to reach OfflineDownloadHandler, which checks access, connectivity and any
 * running download before starting the save service with extras built from the snippet's map data.
 */
package app.snippets

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import app.extensions.observeForeverOnce
import app.livedata.UserMapsLiveData
import app.menu.OoiNavigator
import app.offline.MapSelector
import app.quadelia.ListFragmentBase
import app.ui.MembershipGates
import app.viewmodel.OoiActionViewModel
import androidx.annotation.Keep
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.offline.SaveOfflineService
import display.DensityUtils
import purchase.PurchaseSettings
import geometry.BoundingBoxConverter

object OoiListActions {

    @JvmStatic
    @Keep
    fun startAction(pagerListViewModel: OoiActionViewModel<*>,
                    fragment: ListFragmentBase<*, *>,
                    ooiSnippet: OoiSnippet,
                    action: SnippetAction) {
        dispatchAction(pagerListViewModel, fragment, ooiSnippet, action = action)
    }

    /**
     * listItemId names the row to refresh and may differ from the snippet id. No work happens here
     * until the gate calls back.
     */
    @JvmStatic
    @Keep
    fun dispatchAction(pagerListViewModel: OoiActionViewModel<*>,
                       fragment: ListFragmentBase<*, *>,
                       ooiSnippet: OoiSnippet,
                       listItemId: String = ooiSnippet.id,
                       action: SnippetAction) {
        MembershipGates.observeUserPresence(fragment, ActionDispatcher(
                pagerListViewModel, fragment, ooiSnippet, listItemId, action))
    }


    /**
     * Implementing (Boolean) -> Unit lets the dispatcher be passed straight in as the presence
     * callback. It holds every argument the deferred action needs.
     */
    class ActionDispatcher(private val pagerListViewModel: OoiActionViewModel<*>,
                           private val fragment: ListFragmentBase<*, *>,
                           private val ooiSnippet: OoiSnippet,
                           private val listItemId: String,
                           private val action: SnippetAction) : (Boolean) -> Unit {

        override fun invoke(loggedIn: Boolean) {
            // When the user is logged out nothing else runs, not even the row refresh.
            if (!loggedIn) {
                OoiNavigator.showLoginPrompt(fragment)
            } else {
                when (action) {
                    SnippetAction.CHALLENGE_SIGNUP -> pagerListViewModel.loadChallengeForSignup(ooiSnippet.id, listItemId)
                    SnippetAction.CHALLENGE_LEAVE -> pagerListViewModel.loadChallengeForLeave(ooiSnippet.id, listItemId)
                    // Join, request and accept send their request with no result callback and open
                    // the snippet at once, without waiting for the server. Leave only sends the
                    // request.
                    SnippetAction.SOCIAL_GROUP_JOIN -> {
                        RepositoryManager.instance(fragment.requireContext())
                                .socialGroups.join(ooiSnippet.id).async(null)
                        OoiNavigator.openSnippet(fragment, ooiSnippet)
                    }
                    SnippetAction.SOCIAL_GROUP_REQUEST -> {
                        RepositoryManager.instance(fragment.requireContext())
                                .socialGroups.request(ooiSnippet.id).async(null)
                        OoiNavigator.openSnippet(fragment, ooiSnippet)
                    }
                    SnippetAction.SOCIAL_GROUP_LEAVE -> RepositoryManager.instance(fragment.requireContext())
                            .socialGroups
                            .leave(ooiSnippet.id).async(null)
                    SnippetAction.SOCIAL_GROUP_ACCEPT -> {
                        RepositoryManager.instance(fragment.requireContext())
                                .socialGroups
                                .accept(ooiSnippet.id).async(null)
                        OoiNavigator.openSnippet(fragment, ooiSnippet)
                    }
                    // Follow, unfollow, star and unstar hand their async result to a companion
                    // handler.
                    SnippetAction.SOCIAL_FOLLOW -> RepositoryManager.instance(
                            fragment.requireContext()).socialFollowing.follow(
                            ooiSnippet).async { result ->
                        onFollowResult(fragment, listItemId, pagerListViewModel, result)
                    }
                    SnippetAction.SOCIAL_UNFOLLOW -> RepositoryManager.instance(
                            fragment.requireContext()).socialFollowing.unfollow(
                            ooiSnippet).async { result ->
                        onUnfollowResult(fragment, listItemId, pagerListViewModel, result)
                    }
                    // The action must match the snippet: if the snippet is not a BasketSnippet,
                    // this cast throws.
                    SnippetAction.BASKET_STAR -> RepositoryManager.instance(
                            fragment.requireContext()).starredBaskets.star(
                            ooiSnippet as BasketSnippet).async { result ->
                        onStarResult(fragment, listItemId, pagerListViewModel, result)
                    }
                    SnippetAction.BASKET_UNSTAR -> RepositoryManager.instance(
                            fragment.requireContext()).starredBaskets.unstar(
                            ooiSnippet as BasketSnippet).async { result ->
                        onUnstarResult(fragment, listItemId, pagerListViewModel, result)
                    }
                    // Downloading goes through a second gate, whose callback gets the
                    // offline-access flag.
                    SnippetAction.DOWNLOAD_MAP -> MembershipGates.observeOfflineAccess(fragment, OfflineDownloadHandler(
                            fragment, ooiSnippet, pagerListViewModel))
                    else -> {
                    }
                }
                // This runs right after the action starts, so for async actions the row is redrawn
                // before the result arrives. The success handlers then redraw it a second time.
                fragment.refreshItem(listItemId)
            }
        }

        companion object {

            /**
             * A null or false result changes nothing. On true, the row is redrawn and
             * SOCIAL_FOLLOWING is queued for sync. The three handlers below follow the same
             * pattern and differ only in the sync type they queue.
             */
            fun onFollowResult(fragment: ListFragmentBase<*, *>,
                               listItemId: String,
                               pagerListViewModel: OoiActionViewModel<*>,
                               success: Boolean?) {
                if (success == true) {
                    fragment.refreshItem(listItemId)
                    pagerListViewModel.addSyncType(Repository.Type.SOCIAL_FOLLOWING)
                }
            }

            fun onUnfollowResult(fragment: ListFragmentBase<*, *>,
                                 listItemId: String,
                                 pagerListViewModel: OoiActionViewModel<*>,
                                 success: Boolean?) {
                if (success == true) {
                    fragment.refreshItem(listItemId)
                    pagerListViewModel.addSyncType(Repository.Type.SOCIAL_FOLLOWING)
                }
            }

            fun onStarResult(fragment: ListFragmentBase<*, *>,
                             listItemId: String,
                             pagerListViewModel: OoiActionViewModel<*>,
                             success: Boolean?) {
                if (success == true) {
                    fragment.refreshItem(listItemId)
                    pagerListViewModel.addSyncType(Repository.Type.STARRED_BASKETS)
                }
            }

            fun onUnstarResult(fragment: ListFragmentBase<*, *>,
                               listItemId: String,
                               pagerListViewModel: OoiActionViewModel<*>,
                               success: Boolean?) {
                if (success == true) {
                    fragment.refreshItem(listItemId)
                    pagerListViewModel.addSyncType(Repository.Type.STARRED_BASKETS)
                }
            }
        }


        /**
         * Gets the offline-access flag and chooses between downloading, a toast or the upgrade
         * path.
         */
        class OfflineDownloadHandler(private val fragment: ListFragmentBase<*, *>,
                                     private val ooiSnippet: OoiSnippet,
                                     private val pagerListViewModel: OoiActionViewModel<*>) : (Boolean) -> Unit {

            override fun invoke(canAccess: Boolean) {
                // The download goes ahead when access is granted, or when both the destination-app
                // and offline resource flags are on, whatever the access flag says.
                if (canAccess || (fragment.resources.getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                                  fragment.resources.getBoolean(com.zendelix.navigation.R.bool.offline__enabled))) {
                    if (!ConnectivityHelper.isNetworkAvailable(fragment.requireContext())) {
                        val toast = Toast.makeText(fragment.requireContext(),
                                com.zendelix.navigation.R.string.no_internet_connect, Toast.LENGTH_SHORT)
                        // The toast sits at the bottom centre, raised by 80dp converted to pixels.
                        toast.setGravity(Gravity.BOTTOM.or(Gravity.CENTER_HORIZONTAL), 0,
                                DensityUtils.dpToPx(fragment.requireContext(), 80f))
                        toast.show()
                    } else {
                        // A download already running blocks a new one, and the user only sees a
                        // toast.
                        if (SaveOfflineService.isDownloadInProgress()) {
                            Toast.makeText(fragment.requireContext(),
                                    com.zendelix.navigation.R.string.download_in_progress, Toast.LENGTH_SHORT).show()
                        } else {
                            val userMaps = UserMapsLiveData.getInstance(fragment.requireActivity().application)
                            // Waits for the first user-maps value and runs the download once with
                            // it. If that value is null, no selection can be made and nothing
                            // starts.
                            userMaps.observeForeverOnce { mapSelector ->
                                startOfflineDownload(ooiSnippet, fragment, pagerListViewModel, mapSelector)
                            }
                        }
                    }
                } else if (PurchaseSettings.isProUpgradesEnabled(fragment.requireContext())) {
                    // This is reached only without access and with one of the flags off. If pro
                    // upgrades are off too, nothing happens at all. The impression is tracked as
                    // clicked and then as shown, before the dialog opens.
                    Analytics.trackImpressionClicked(Analytics.ImpressionType.OFFLINE_DOWNLOAD)
                    Analytics.trackImpressionShown(Analytics.ImpressionType.OFFLINE_DOWNLOAD)
                    OoiNavigator.showUpgradeDialog(fragment)
                }
            }

            companion object {


                fun startOfflineDownload(ooiSnippet: OoiSnippet,
                                         fragment: ListFragmentBase<*, *>,
                                         pagerListViewModel: OoiActionViewModel<*>,
                                         mapSelector: MapSelector?) {
                    // The snippet must be an OtherSnippet or this cast throws. If its data is not
                    // offline map data, the method returns without doing anything.
                    val otherSnippet = ooiSnippet as OtherSnippet
                    val offlineMapSnippetData = otherSnippet.data as? OfflineMapSnippetData
                            ?: return

                    // First asks for a selection that matches both the map config's name and its
                    // style. A null selector gives null in both attempts.
                    var selection =
                            mapSelector?.createSelectionFor(fragment.requireActivity().application,
                                    offlineMapSnippetData.offlineMap?.mapConfig?.name,
                                    offlineMapSnippetData.offlineMap?.mapConfig?.style)
                    // fall back to a selection without a map style
                    if (selection == null) {
                        selection =
                                mapSelector?.createSelectionFor(fragment.requireActivity().application,
                                        offlineMapSnippetData.offlineMap?.mapConfig?.name, null)
                    }

                    // Only a selection that can be saved offline, or that already is an offline
                    // map, starts the download. Otherwise the method ends silently.
                    if (selection?.isOfflineSavable == true || selection?.isOfflineMap == true) {
                        pagerListViewModel.openOfflineMap(offlineMapSnippetData)
                        val extras = Bundle()
                        extras.putString("offline_map_id", ooiSnippet.id)
                        // The extras carry the related object id, or, when there is none, the
                        // bounding boxes converted to LatLngBounds. If the boxes are missing too,
                        // the bounds entry is stored as null.
                        if (offlineMapSnippetData.offlineMap?.relatedObject?.id != null) {
                            extras.putString("ooi_id", offlineMapSnippetData.offlineMap?.relatedObject?.id)
                        } else {
                            extras.putParcelable("lat_lng_bounds", offlineMapSnippetData.offlineMap?.boundingBoxes?.let { BoundingBoxConverter.toLatLngBounds(it) })
                        }

                        val maxZoom = offlineMapSnippetData.offlineMap?.maxZoom
                        // A missing, zero or negative max zoom adds no limit entry: 15 is passed
                        // on, 0 is not.
                        if (maxZoom != null && maxZoom > 0) {
                            extras.putInt("max_zoom_limit", maxZoom)
                        }

                        // The service is started with the activity as its context, after the view
                        // model has been told to open the map.
                        val offlineMapServiceIntent = Intent(fragment.requireActivity(), SaveOfflineService::class.java)
                        offlineMapServiceIntent.putExtras(extras)
                        fragment.requireActivity().startService(offlineMapServiceIntent)
                    }
                }
            }
        }
    }

}
