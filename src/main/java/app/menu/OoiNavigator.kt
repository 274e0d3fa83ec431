/*
 * Turns user actions into screens and dialogs. It picks a fragment or dialog from a snippet's
 * type, a menu item id, a category, a filter or a gallery's arguments, and hands it to the calling
 * fragment's navigation delegate (navigateTo, switchToTab, navigateToTabWithIntent, popToRoot) or
 * to its showDialogIfAbsent. The object keeps no state of its own. Each method reads what it needs
 * from the passed fragment, its arguments and resources, or from preference objects built on the
 * spot. Several flows finish inside a callback (pro status, the user LiveData, the map
 * interaction), so the navigation can happen after the method has returned. The @JvmStatic aliases
 * at the top only forward to the real methods.
 */
package app.menu

import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.util.Pair
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.ShareOoiStoriesDialog
import com.zendelix.showcase.ShareOptionsDialog
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.AuthenticatedUrlFragment
import com.zendelix.showcase.modules.AvalancheReportFragment
import com.zendelix.showcase.modules.BasketEditFragment
import com.zendelix.showcase.modules.ContributionFragment
import com.zendelix.showcase.modules.EditConditionModuleFragment
import com.zendelix.showcase.modules.EditFacilityModuleFragment
import com.zendelix.showcase.modules.EditPoiModuleFragment
import com.zendelix.showcase.modules.EditTrackModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SearchModuleFragment
import com.zendelix.showcase.modules.SocialFollowingSearchFragment
import com.zendelix.showcase.modules.SocialGroupEditFragment
import com.zendelix.showcase.modules.TaskEditFragment
import com.zendelix.showcase.modules.MidaLorFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.LoadingPreferenceFragment
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import app.coordinates.CoordinateHelper
import app.content.OoiDataSource
import app.content.QuerySource
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.formattedTokens
import app.extensions.hasRelevantReport
import app.extensions.isRecordedHere
import app.extensions.observeOnce
import app.extensions.toCoordinatesItems
import app.extensions.toRelatedOoi
import app.feed.FeedScreenFragment
import fragments.CategoryListFragment
import app.weather.MyListsFragment
import app.weather.OfflineMapDetailsFragment
import app.gallery.ImageViewerFragment
import app.gallery.ImagePickerSheet
import app.snippet.Logger2
import app.login.ForceLoginDialogFragment
import app.ui.MembershipGates
import app.quadelia.EmptyStateModel
import app.avalanche.CommentAnswersFragment
import app.avalanche.CoordinatesFragment
import app.avalanche.KnowledgePageFragment
import app.avalanche.KnowledgePageSliderDialogFragment
import app.paywall.PaywallCarouselDialogFragment
import app.syvavan.SyvaVanEditFragment
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import feed.SocialFeedSource
import display.DensityUtils
import app.viewmodel.SharedUserViewModel

object OoiNavigator {

    // The same navigations under the other names that callers use for them.
    @JvmStatic fun showPurchaseOptions(fragment: BaseFragment?) = showPurchase(fragment)
    /**
     * Same paywall as showPurchaseOptions, called with every optional argument at its default: no
     * tag, no offer ids, not on app startup, owned products not purchasable.
     */
    @JvmStatic fun showUpgradeDialog(fragment: BaseFragment?) = showPurchase(fragment)
    /**
     * Forwards tag, offerIds and onAppStartup as given; allowPurchaseOwnedProduct always stays
     * false on this path.
     */
    @JvmStatic @JvmOverloads fun showPaywall(fragment: BaseFragment?, tag: String? = null, offerIds: String? = null, onAppStartup: Boolean = false) =
        showPurchase(fragment, tag, offerIds, onAppStartup)
    /**
     * Both dialog-based aliases call showPurchaseDialogByTag without a tag, so the paywall is
     * shown under a null tag.
     */
    @JvmStatic fun showPurchaseDialog(dialog: app.dialog.BaseDialogFragment2?) = showPurchaseDialogByTag(dialog)
    @JvmStatic fun showBecomePro(dialog: app.dialog.BaseDialogFragment2?) = showPurchaseDialogByTag(dialog)
    /**
     * The tag is passed by name so that waitForProfileSync keeps its default of true; passing it
     * by position would put the tag in the wrong parameter.
     */
    @JvmStatic @JvmOverloads fun showLoginDialog(fragment: BaseFragment?, tag: String? = null) = showLogin(fragment, tag = tag)
    /**
     * showLoginRequired and showLoginPrompt both show the login dialog with waitForProfileSync
     * true and a null tag.
     */
    @JvmStatic fun showLoginRequired(fragment: BaseFragment?) = showLogin(fragment)
    @JvmStatic fun showLoginPrompt(fragment: BaseFragment?) = showLogin(fragment)
    /**
     * openKnowledgePage, showKnowledgePageDialog and showKnowledgeConfig all end in the
     * BaseFragment overload of showKnowledgePage, which shows a slider with this single page.
     */
    @JvmStatic @JvmOverloads fun openKnowledgePage(fragment: BaseFragment?, config: KnowledgePageFragment.Config, tag: String? = null) = showKnowledgePage(fragment, config, tag)
    @JvmStatic @JvmOverloads fun showKnowledgePageDialog(fragment: BaseFragment?, config: KnowledgePageFragment.Config, tag: String? = null) = showKnowledgePage(fragment, config, tag)
    @JvmStatic @JvmOverloads fun showKnowledgeConfig(fragment: BaseFragment?, config: KnowledgePageFragment.Config, tag: String? = null) = showKnowledgePage(fragment, config, tag)
    /**
     * The gallery aliases use the short openOoiList: no navigation view items, list mode 2 and no
     * title override, so the gallery's header_title is used.
     */
    @JvmStatic fun openSnippetGallery(contextFragment: BaseFragment, fragment: SnippetGalleryFragment) = openOoiList(contextFragment, fragment)
    @JvmStatic fun showSnippetGallery(contextFragment: BaseFragment, fragment: SnippetGalleryFragment) = openOoiList(contextFragment, fragment)
    @JvmStatic fun openGalleryList(contextFragment: BaseFragment, fragment: SnippetGalleryFragment) = openOoiList(contextFragment, fragment)
    /**
     * Goes straight to openSnippetDetail, so unlike openOoi no ads campaign click is reported.
     */
    @JvmStatic fun showSnippetDetail(contextFragment: BaseFragment, snippet: OoiSnippet, sharedElements: List<Pair<View, String>>?) =
        openSnippetDetail(contextFragment, snippet, sharedElements)
    /**
     * Goes through openSnippet, which may report an ads campaign click before opening the detail
     * screen.
     */
    @JvmStatic fun openOoi(fragment: BaseFragment, snippet: OoiSnippet) = openSnippet(fragment, snippet)
    /**
     * Returns true only when the route planner tab took the start and end points; otherwise a new
     * route planner screen is pushed.
     */
    @JvmStatic fun openRoutePlanner(fragment: BaseFragment, startPoint: ApiLocation?, endPoint: ApiLocation?) =
        navigateToRoutePlanner(fragment, startPoint, endPoint)
    /**
     * The delegate may be null; in that case nothing is selected and false is returned.
     */
    @JvmStatic fun showMainMenuItem(fragment: BaseFragment, type: MainMenuType) = fragment.delegate?.selectMainMenu(type) ?: false

    /**
     * Shows the images of an object. Larger galleries opened from the third image on
     * are shown as an image list, otherwise the image viewer is opened.
     *
     * @param item            the object which includes the images
     * @param index           the index of the image to highlight first
     * @param sharedElements  an optional list of [Pair]s for shared element transitions
     */
    @JvmStatic
    fun openImageGallery(
        contextFragment: BaseFragment,
        item: OoiDetailed,
        index: Int,
        sharedElements: List<Pair<View, String>>?
    ) {
        // An out-of-range index is only logged. The method still goes on and passes the same index
        // to the viewer or builds the list.
        if (index < 0 || index >= item.images.size) {
            Logger2.error(
                OoiNavigator::class.java.name,
                "Received invalid image index"
            )
        }
        // Example: with 5 images, index 1 opens the viewer at image 1, while index 2 opens the
        // list. With 3 or fewer images the viewer is always used, whatever the index.
        val fragmentToNavTo: ToolbarFragment = if (item.images.size <= 3 || index < 2) {
            ImageViewerFragment.newInstanceAt(item.images, index)

        } else {
            // The list screen gets the gallery title, list mode 4, all images, no action menus and
            // no ads. The tapped index is not passed on, so the list is not scrolled to it.
            MapListModuleFragment.newInstanceSimple(
                contextFragment.getString(R.string.gallery), SnippetListFragment.newBuilder()
                    .setMode(4)
                    .setImages(item.images)
                    .setActionMenus()
                    .setEnableAds(false)
            )
        }
        // The shared elements are handed over in both cases, so the transition animation is
        // attempted for the viewer and for the list alike.
        contextFragment.navigationDelegate.navigateTo(
            fragmentToNavTo,
            sharedElements
        )
    }

    /**
     * Switches to the route planner tab. If that is not possible, the route planner
     * is opened as a new screen.
     *
     * @param navigationDelegate the navigation delegate of a [BaseFragment]
     *
     * @return true if the route planner tab could be switched to
     */
    @JvmStatic
    fun navigateToRoutePlanner(
        navigationDelegate: BaseFragment.BaseFragmentHost
    ): Boolean {
        // The result only tells whether an existing tab was used; a new screen is pushed in the
        // other case, so false does not mean nothing was shown.
        var alreadyExists: Boolean
        // switchToTab is asked first; the fragment is only created when no route planner tab can
        // be switched to.
        if (navigationDelegate.switchToTab(MainMenuType.ROUTE_PLANNER)) {
            alreadyExists = true
        } else {
            alreadyExists = false
            // Created without start or end point, so the pushed planner starts empty.
            val fragment = MidaLorFragment.newInstance()
            navigationDelegate.navigateTo(
                fragment,
                null
            )
        }
        return alreadyExists
    }

    /**
     * Switches to the route planner tab with the specified start- and endpoint.
     * If that is not possible, the route planner is opened as a new screen.
     *
     * @param navigationDelegate the navigation delegate of a [BaseFragment]
     * @param startPoint         the start point location
     * @param endPoint           the end point location
     *
     * @return true if the route planner tab could be switched to
     */
    @JvmStatic
    fun navigateToRoutePlanner(
        navigationDelegate: BaseFragment.BaseFragmentHost,
        startPoint: ApiLocation?,
        endPoint: ApiLocation?
    ): Boolean {
        // The fragment is built before the tab is tried, because its arguments are what carries
        // the start and end points to the tab as well.
        val fragment = MidaLorFragment.newInstance(
            startPoint,
            endPoint
        )
        // The arguments bundle is copied into the extras of a new Intent, so the tab receives the
        // same data the pushed fragment would get.
        val bundle = fragment.arguments
        val intent: Intent?
        if (bundle != null) {
            intent = Intent()
            intent.putExtras(bundle)

        } else {
            // With no arguments the tab is asked to open with a null intent, so it gets no start
            // or end point.
            intent = null
        }
        var alreadyExists: Boolean
        // The tab gets the intent; only when it cannot be switched to is the prepared fragment
        // pushed instead.
        if (navigationDelegate.navigateToTabWithIntent(
                MainMenuType.ROUTE_PLANNER, intent
            )
        ) {
            alreadyExists = true
        } else {
            alreadyExists = false
            // Reuses the fragment created above, with the same start and end points, and without
            // shared elements.
            navigationDelegate.navigateTo(
                fragment,
                null
            )
        }
        return alreadyExists
    }

    /**
     * Switches to the route planner tab. If that is not possible, the route planner
     * is opened as a new screen.
     *
     * @param fragment this [BaseFragment]
     *
     * @return true if the route planner tab could be switched to
     */
    @JvmStatic
    fun navigateToRoutePlanner(fragment: BaseFragment): Boolean {
        // Uses the fragment's own navigation delegate; behaves like the delegate overload.
        val navigationDelegate = fragment.navigationDelegate
        return navigateToRoutePlanner(navigationDelegate)
    }

    /**
     * Switches to the route planner tab with the specified start- and endpoint.
     * If that is not possible, the route planner is opened as a new screen.
     *
     * @param fragment      this [BaseFragment]
     * @param startingPoint the start point location
     * @param endPoint      the end point location
     *
     * @return true if the route planner tab could be switched to
     */
    @JvmStatic
    fun navigateToRoutePlanner(
        fragment: BaseFragment,
        startingPoint: ApiLocation?,
        endPoint: ApiLocation?
    ): Boolean {
        // Same as the delegate overload with points, using this fragment's navigation delegate.
        val navigationDelegate = fragment.navigationDelegate
        return navigateToRoutePlanner(
            navigationDelegate,
            startingPoint,
            endPoint
        )
    }

    /**
     * Opens the specified Buddy Beacon.
     *
     * @param snippet the Buddy Beacon snippet
     * @param mapInteraction the [MapBoxFragment.MapInteraction] of the map
     */
    private fun openPelvaNix(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        // The back stack is cleared to the root first, so the map of the root screen is the one
        // that shows the overlay.
        contextFragment.navigationDelegate.popToRoot()

        // Then enable the PelvaNix overlay
        mapInteraction.setOverlayEnabled(
            BaseMapOverlay.Name.BUDDY_BEACON, true
        )

        // The snippet activity is started only after the overlay is on. requireContext throws if
        // the fragment is no longer attached when the map interaction arrives.
        contextFragment.startActivity(
            IntentFactory.createSnippetIntent(
                contextFragment.requireContext(),
                snippet
            )
        )
    }

    /**
     * Shows the share dialog for an object. Tours and tracks get the stories dialog.
     *
     * @param ooiSnippet the object to share
     * @param images     the images of the object
     */
    @JvmStatic
    fun openOoiDetail(
        fragment: BaseFragment,
        ooiSnippet: OoiSnippet,
        images: List<Image>
    ) {
        // Challenges are only tracked for analytics here; after that they still get the plain
        // share options dialog.
        if (ooiSnippet.type === OoiType.CHALLENGE) {
            Analytics.trackItemSelected(ooiSnippet.id, ooiSnippet.title)
        }

        // Tours and tracks get the stories dialog with their images; every other type gets the
        // options dialog with only id and title, so the images are not used.
        if (ooiSnippet.type === OoiType.TOUR || ooiSnippet.type === OoiType.TRACK) {
            // Each dialog uses its class name as tag, which is the tag showDialogIfAbsent is given
            // to find an already shown dialog.
            fragment.showDialogIfAbsent(
                ShareOoiStoriesDialog.newInstance(ooiSnippet, images),
                ShareOoiStoriesDialog::class.java.name
            )
        } else {
            fragment.showDialogIfAbsent(
                ShareOptionsDialog.newInstance(ooiSnippet.id, ooiSnippet.title),
                ShareOptionsDialog::class.java.name
            )
        }

    }

    /**
     * Opens the detail view of a snippet. Clicks in an ads campaign list are reported.
     *
     * @param fragment the [BaseFragment]
     * @param snippet the [OoiSnippet] to open
     */
    @JvmStatic
    fun openSnippet(fragment: BaseFragment, snippet: OoiSnippet) {
        // Without fragment arguments nothing is reported and the snippet is opened directly.
        fragment.arguments?.let {
            // The arguments are read as SnippetListFragment builder arguments whatever the
            // fragment's class; only a data source of type ADS_CAMPAIGN_QUERY counts as a campaign
            // click.
            if (SnippetListFragment.Builder(it).dataSource?.type == OoiDataSource.DataSourceType.ADS_CAMPAIGN_QUERY) {
                // When contentReach is null the click is not tracked, but the snippet is still
                // opened below.
                RepositoryManager.instance(fragment.requireContext()).contentReach
                    ?.track(ContentReachReportQueue.InternalAspect.ADS_CAMPAIGN_CLICK, snippet.type, snippet.id)
            }
        }
        // No shared elements are passed on from this entry point.
        openSnippetDetail(fragment, snippet, null)
    }

    /**
     * Opens the screen that fits the type of the given snippet.
     *
     * @param snippet        the [OoiSnippet] to open
     * @param sharedElements an optional list of [Pair]s for shared element transitions
     */
    @JvmStatic
    fun openSnippetDetail(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        sharedElements: List<Pair<View, String>>?
    ) {
        // A deleted object is only blocked when the dms feature flag is off; with the flag on it
        // goes on to the screen for its type.
        if (
            snippet.meta?.workflow == Meta.WorkflowState.DELETED &&
            !contextFragment.requireContext().resources.getBoolean(R.bool.dms__enabled)
        ) {
            // A long toast says the object was deleted, and the method ends without navigating.
            Toast.makeText(
                contextFragment.requireContext(),
                contextFragment.requireContext().getText(R.string.accessibility_deleted_facility),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Branches that return handle the snippet fully. Branches that do not return (a basket
        // that is neither DEFAULT nor MY_MAP, a comment that is not a CommentSnippet, a track
        // recorded here, an image that is not an ImageSnippet, and every unlisted type) fall
        // through to the generic details screen at the end.
        when (snippet.type) {
            OoiType.AVALANCHE_REPORT -> {
                // A report screen is only opened for an AvalancheReportSnippet whose
                // hasRelevantReport() is true; any other avalanche report type only shows the
                // toast.
                if (
                    snippet is AvalancheReportSnippet &&
                    snippet.hasRelevantReport()
                ) {
                    // The report screen gets a list that holds only this snippet's id.
                    val avalancheReportFragment = AvalancheReportFragment.newInstance(
                        arrayListOf(snippet.id)
                    )

                    contextFragment.navigationDelegate.navigateTo(
                        avalancheReportFragment, null
                    )

                } else {
                    // Uses contextFragment.context, which may be null, but requireContext below
                    // throws first if the fragment is detached.
                    val toast = Toast.makeText(
                        contextFragment.context,
                        R.string.no_avalanche_report_for_current_region,
                        Toast.LENGTH_SHORT
                    )
                    // Show the toast at the bottom, raised above the lower screen edge
                    toast.setGravity(
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                        0,
                        DensityUtils.dpToPx(contextFragment.requireContext(), 150f)
                    )
                    toast.show()
                }
                // Both outcomes end here, so an avalanche report never reaches the generic details
                // screen.
                return
            }

            OoiType.BASKET -> {
                // Maps the snippet id to one of the known basket ids; only DEFAULT and MY_MAP get
                // their own screens.
                val basketId =
                    BasketsRepository.BasketId.asBasketId(snippet.id)
                when (basketId) {
                    // The default basket opens as a clipboard list: the basket id is used as the
                    // search query, the delete menu is offered, and the empty state links to the
                    // discover tab.
                    BasketsRepository.BasketId.DEFAULT -> {
                        Analytics.trackFeatureImpression(Analytics.FeatureImpression.CLIPBOARD)

                        val nextFragment = MapListModuleFragment.newInstanceSimple(
                            snippet.title,
                            SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder().setImageRes(AppR.drawable.clipboard_empty)
                                    .setText(contextFragment.getString(R.string.clipboard_no_content))
                                    .setHint(contextFragment.getString(R.string.clipboard_no_content_hint))
                                    .setButtonText(contextFragment.getString(R.string.discover))
                                    .setAction(MainMenuType.DISCOVER_PAGE).build()
                            )
                                .setActionMenus(AppR.menu.delete_menu)
                                .setSearchQuery(snippet.id)
                        )

                        contextFragment.navigationDelegate.navigateTo(
                            nextFragment, sharedElements
                        )
                        return
                    }

                    // My map is a search module that lists the contents of MyMapRepositoryQuery.
                    // It offers select-all and delete menus, and its empty state also links to
                    // discover.
                    BasketsRepository.BasketId.MY_MAP -> {
                        val m2fragment = SearchModuleFragment.newInstance(
                            snippet.title,
                            true,
                            SnippetListFragment.newBuilder().setRepositoryQuery(
                                MyMapRepositoryQuery.builder().build()
                            ).setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder().setImageRes(AppR.drawable.planned_empty)
                                    .setText(contextFragment.getString(R.string.empty_list))
                                    .setButtonText(contextFragment.getString(R.string.discover))
                                    .setAction(MainMenuType.DISCOVER_PAGE).build()
                            ).setActionMenus(AppR.menu.select_all_menu, AppR.menu.delete_menu)
                        )

                        contextFragment.navigationDelegate.navigateTo(
                            m2fragment, sharedElements
                        )
                        return
                    }
                    else -> {}
                }
            }

            // A comment snippet opens the same details screen as the fallback, but with the shared
            // elements and an early return.
            OoiType.COMMENT -> {
                if (snippet is CommentSnippet) {
                    contextFragment.navigationDelegate.navigateTo(
                        OoiDetailsFragment.newInstance(snippet), sharedElements
                    )
                    return
                }
            }

            // The profile is built from the snippet id alone, so any user snippet opens a profile
            // by id.
            OoiType.USER -> {
                val nextFragment =
                    UserProfileModule.createForUserId(
                        contextFragment.requireContext(),
                        snippet.id
                    )

                contextFragment.navigationDelegate
                    .navigateTo(nextFragment, sharedElements)
                return
            }
            // Only tracks not recorded on this device are handled here; a track recorded here
            // falls through to the generic details screen.
            OoiType.TRACK -> {
                if (snippet is TrackSnippet && !snippet.isRecordedHere()) {
                    // If the track id equals the track currently being recorded, the recorder tab
                    // is shown instead of the editor.
                    if (snippet.id != RecordingPreferences(contextFragment.requireContext()).currentTrackId) {
                        contextFragment.navigationDelegate.navigateTo(
                            EditTrackModuleFragment.newInstance(
                                snippet.id, EditTrackModuleFragment.EditTrackOrigin.EDIT_TRACK
                            ), null
                        )
                    } else {
                        // The result of switchToTab is ignored; if the tab cannot be shown,
                        // nothing happens and the method still returns.
                        contextFragment.navigationDelegate.switchToTab(
                            MainMenuType.TRACK_RECORDER
                        )
                    }
                    return
                }
            }
            // The whole OTHER branch ends with a return, so such snippets never reach the generic
            // details screen, even when no case below opens anything.
            OoiType.OTHER -> {
                val otherSnippet = snippet as? OtherSnippet
                when (otherSnippet?.data?.type) {
                    // Location data is only shown when it has at least one coordinate item and the
                    // fragment is still attached; otherwise nothing opens.
                    OtherSnippetData.Type.LOCATION -> {
                        val data = (snippet as OtherSnippet).data as? LocationSnippetData
                        if (
                            data != null &&
                            data.coordinateItems != null &&
                            data.coordinateItems.size > 0 &&
                            contextFragment.context != null
                        ) {
                            val point = snippet.point
                            // Without an address the share text is null; otherwise the address
                            // tokens are joined with comma and space.
                            val shareText = data.address?.let {
                                it.formattedTokens(", ", true, true)
                            }

                            // The coordinates screen gets the point, the share text, no
                            // description and the coordinate items as they are stored in the data.
                            val nextFragment = CoordinatesFragment.newInstance(
                                point,
                                shareText,
                                null,
                                data.coordinateItems
                            )

                            contextFragment.navigationDelegate.navigateTo(nextFragment, null)
                        }
                    }

                    OtherSnippetData.Type.WAYPOINT -> {
                        // The waypoint's own point, title and description feed the coordinates
                        // screen.
                        val data = (snippet as OtherSnippet).data as? WaypointSnippetData
                        if (data != null) {
                            val context = contextFragment.context
                            if (context != null) {
                                // The basic coordinate items are computed right away; the pro
                                // check below may replace them with a larger set.
                                var coordinateItems = data.waypoint.point.toCoordinatesItems(contextFragment.requireContext())
                                // Navigation only happens inside this callback, so the screen
                                // appears once the pro state has been delivered, not when this
                                // method returns.
                                MembershipGates.observeProPresence(contextFragment) { isPro ->
                                    if (isPro) {
                                        // For pro users the items are replaced by the result of
                                        // collectCoordinateItems for the same point, using the
                                        // context captured above.
                                        coordinateItems = CoordinateHelper.collectCoordinateItems(
                                            context,
                                            coordinateItems,
                                            data.waypoint.point)
                                    }
                                    val nextFragment = CoordinatesFragment.newInstance(
                                        data.waypoint.point,
                                        data.waypoint.title,
                                        data.waypoint.description,
                                        coordinateItems
                                    )

                                    contextFragment.navigationDelegate.navigateTo(nextFragment, null)
                                }
                            }
                        }
                    }

                    // A segment uses the snippet's own point, and the waypoint title and
                    // description from the segment data.
                    OtherSnippetData.Type.SEGMENT -> {
                        val data: SegmentSnippetData? = (snippet as OtherSnippet).data as? SegmentSnippetData

                        if (
                            data != null &&
                            contextFragment.context != null
                        ) {
                            // Unlike the location case, the coordinate items are computed from the
                            // point here rather than read from the data.
                            val nextFragment = CoordinatesFragment.newInstance(
                                snippet.point,
                                data.waypointTitle,
                                data.waypointDescription,
                                snippet.point.toCoordinatesItems(contextFragment.requireContext())
                            )

                            contextFragment.navigationDelegate.navigateTo(nextFragment, null)
                        }
                    }

                    // Only OfflineMapSnippetData is handled; any other data under this type opens
                    // nothing.
                    OtherSnippetData.Type.OFFLINE_MAP -> {
                        if ((snippet as OtherSnippet).data is OfflineMapSnippetData) {
                            // Only a SnippetListFragment carries the "ooi_data_source" argument;
                            // from any other fragment the data source is null and the read-only
                            // variant is used.
                            val thisFragment: SnippetListFragment? = contextFragment as? SnippetListFragment
                            val dataSource = thisFragment?.arguments
                                ?.getParcelable<OoiDataSource>("ooi_data_source")

                            // The rename menu is offered only for a data source that is neither
                            // default nor read-only.
                            if (dataSource != null &&
                                !dataSource.isDefault &&
                                dataSource.isEditable
                            ) {
                                contextFragment.navigationDelegate.navigateTo(
                                    OfflineMapDetailsFragment.newInstance(
                                        snippet,
                                        AppR.menu.rename_offline_map_menu
                                    ),
                                    null
                                )
                            } else {
                                // Passes 0 as the menu, which is the variant without the rename
                                // menu.
                                contextFragment.navigationDelegate.navigateTo(
                                    OfflineMapDetailsFragment.newInstance(snippet, 0),
                                    null
                                )
                            }
                        }
                    }
                    OtherSnippetData.Type.BUDDY_BEACON -> {
                        // If the data is not PelvaNixSnippetData, nothing opens.
                        val data = (snippet as OtherSnippet).data as? PelvaNixSnippetData

                        data?.let {
                            // Paused watching is stored per id, so a paused one is skipped
                            // silently.
                            val isWatchingPaused = PelvaNixPreferences(
                                contextFragment.requireContext()
                            ).isWatchingPaused(it.pelvaNix.id)

                            if (!isWatchingPaused) {
                                // With no current module, or a module without a map handler,
                                // nothing opens.
                                val module =
                                    contextFragment.navigationDelegate.currentModule()
                                if (module != null) {
                                    val mapHandler = module.getMapHandler()
                                    // openPelvaNix runs when the map handler delivers a map
                                    // interaction, so the pop, the overlay and the activity start
                                    // all happen later in that callback.
                                    mapHandler?.addInteractionListener { mapInteraction ->
                                        openPelvaNix(
                                            contextFragment,
                                            snippet,
                                            mapInteraction
                                        )
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
                // Ends every OTHER case, including the empty else case.
                return
            }
            OoiType.IMAGE -> {
                // A non-image snippet of type IMAGE falls through to the generic details screen.
                val image: ImageSnippet? = snippet as? ImageSnippet
                if (image != null) {
                    val thisFragment: SnippetListFragment? =
                        contextFragment as? SnippetListFragment
                    // Outside a SnippetListFragment the list is empty, so only the tapped image is
                    // shown.
                    val snippets = thisFragment?.listAdapter?.items ?: emptyList()
                    val imageSnippets = snippets.mapNotNull { it as? ImageSnippet }.toList()

                    // The whole list becomes the gallery only if every item is an image and the
                    // tapped one is among them. Example: 4 images with the third tapped opens at
                    // index 2; 3 images and 1 tour opens a viewer with the tapped image alone.
                    if (
                        imageSnippets.isNotEmpty() &&
                        imageSnippets.size == snippets.size &&
                        imageSnippets.contains(image)
                    ) {
                        // indexOf returns the first equal item, so with duplicates the viewer
                        // opens at the first match.
                        contextFragment.navigationDelegate.navigateTo(
                            ImageViewerFragment.newInstanceAt(
                                imageSnippets, imageSnippets.indexOf(image)
                            ), sharedElements
                        )
                    } else {
                        contextFragment.navigationDelegate.navigateTo(
                            ImageViewerFragment.newInstance(listOf(image)), sharedElements
                        )
                    }
                    return
                }
            }
            else -> {}
        }

        // The fallback for every type without a special screen, and for special cases that did not
        // return above.
        val nextFragment = OoiDetailsFragment.newInstance(snippet)

        contextFragment.navigationDelegate
            .navigateTo(nextFragment, sharedElements)
    }

    /**
     * Authors without an id are ignored; otherwise the profile is built from the author object
     * itself.
     */
    @JvmStatic
    fun showAuthor(contextFragment: BaseFragment, author: Author) {
        if (author.id == null) {
            return
        }
        contextFragment.navigationDelegate.navigateTo(
            UserProfileModule.createForAuthor(author),
            null
        )
    }

    /**
     * Both checks need the matching type and the matching class; any other item opens nothing. The
     * two checks are separate, so both could run if one item met both.
     */
    @JvmStatic
    fun openCommentOrTask(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type === OoiType.COMMENT) {
            if (item is Comment) {
                // navigate to the comment
                contextFragment.navigationDelegate.navigateTo(
                    ContributionFragment.fromSnippet(
                        item as CommentSnippet
                    ), null
                )
            }
        }
        if (item.type === OoiType.TASK) {
            if (item is Task) {
                // navigate to the task
                contextFragment.navigationDelegate
                    .navigateTo(
                        TaskEditFragment.fromSnippet(item as TaskSnippet),
                        null
                    )
            }
        }
    }

    /**
     * Shows comments and/or answers for an object.
     *
     * @param contextFragment  the [BaseFragment]
     * @param item             the object to show comments and answers for
     * @param showCreateButton tries to show a create comment/answer button
     */
    @JvmStatic
    fun showAnswers(
        contextFragment: BaseFragment,
        item: OoiDetailed,
        showCreateButton: Boolean
    ) {
        // Any type other than COMMENT is logged and ignored.
        if (item.type !== OoiType.COMMENT) {
            Logger2.error(
                OoiNavigator::class.java.name, "Answers can only be shown for object with type COMMENT"
            )
            return
        }

        // The title is Answers only for a Comment labeled QUESTION; every other comment, including
        // one that is not a Comment instance, gets Comments.
        val title: String = if ((item as? Comment)?.hasLabel(Label.QUESTION) == true) {
            contextFragment.getString(R.string.answers)

        } else {
            contextFragment.getString(R.string.comments)
        }

        // The screen loads the answers by the item's id; whether a create button appears is passed
        // along as showCreateButton.
        contextFragment.navigationDelegate.navigateTo(
            CommentAnswersFragment.newInstance(title, item.id, showCreateButton),
            null
        )
    }

    /**
     * Returns true when the item is taken as handled. A disabled route planner or track recorder
     * still returns true without doing anything, a disabled dms returns false, and the social
     * following search, the notification feed and the download return false even though they
     * navigate.
     */
    @JvmStatic
    fun handleMenuItem(
        contextFragment: BaseFragment,
        menuItem: MenuItem
    ): Boolean {
        when (menuItem.itemId) {
            // Creating a route and creating a plan both just open the route planner; when the
            // feature is off, the click is consumed silently.
            AppR.id.item_create_route, AppR.id.item_create_plan -> {
                if (!contextFragment.resources.getBoolean(
                        R.bool.route_planner__enabled
                    )
                ) {
                    return true
                }
                navigateToRoutePlanner(contextFragment)

                return true
            }

            AppR.id.item_create_track -> {
                if (!contextFragment.resources.getBoolean(
                        R.bool.track_recorder__enabled
                    )
                ) {
                    return true
                }
                // The recorder tab is preferred; a new recorder screen is pushed only when there
                // is no such tab.
                if (!contextFragment.navigationDelegate.switchToTab(MainMenuType.TRACK_RECORDER)) {
                    contextFragment.navigationDelegate.navigateTo(
                        TrackRecorderModuleFragment.newInstance(
                            contextFragment.requireContext()
                        ),
                        null
                    )
                }

                return true
            }

            AppR.id.item_create_condition -> {
                contextFragment.navigationDelegate.navigateTo(
                    EditConditionModuleFragment.create(),
                    null
                )

                return true
            }

            AppR.id.item_create_poi -> {
                val poiFragment = EditPoiModuleFragment.newInstance()

                contextFragment.navigationDelegate.navigateTo(
                    poiFragment,
                    null
                )

                return true
            }

            AppR.id.item_create_private_zone -> {
                contextFragment.navigationDelegate.navigateTo(
                    SyvaVanEditFragment.newInstance(),
                    null
                )

                return true
            }

            // The user is read once from the shared user LiveData, tied to the view's lifecycle;
            // the editor or the knowledge page opens when it arrives.
            AppR.id.item_create_basket -> {
                val fragmentLiveData =
                    SharedUserViewModel.userFor(contextFragment)
                fragmentLiveData.observeOnce(contextFragment.safeViewLifecycleOwner) { user ->
                    showCreateListOrUpgrade(contextFragment, user)
                }

                return true
            }

            // Without dms this returns false, so the item is reported as not handled.
            AppR.id.item_create_task -> {
                if (!contextFragment.requireContext().resources
                        .getBoolean(R.bool.dms__enabled)
                ) {
                    return false
                }
                // Opens an empty task editor with no related object.
                val taskFragment = TaskEditFragment.create(null, false, null)

                contextFragment.navigationDelegate.navigateTo(taskFragment, null)

                return true
            }

            AppR.id.item_create_facility -> {
                if (!contextFragment.requireContext().resources
                        .getBoolean(R.bool.dms__enabled)
                ) {
                    return false
                }
                val facilityFragment =
                    EditFacilityModuleFragment.newInstance()

                contextFragment.navigationDelegate.navigateTo(facilityFragment, null)

                return true
            }

            // Returns false even though the search screen has been pushed.
            AppR.id.item_social_following_search -> {
                contextFragment.navigationDelegate
                    .navigateTo(
                        SocialFollowingSearchFragment.newInstance(),
                        null
                    )

                return false
            }

            AppR.id.item_create_social_group -> {
                contextFragment.navigationDelegate.navigateTo(
                    SocialGroupEditFragment.newInstance(),
                    null
                )
                return true
            }

            // Only shows a yes/no dialog under "remove_follower_dialog_tag"; this method does
            // nothing with the answer.
            AppR.id.item_remove_follower -> {
                val alertDialogFragment =
                    AlertDialogFragment.builder()
                        .setTitle(contextFragment.getString(R.string.follower_remove))
                        .setPositiveButton(contextFragment.getString(R.string.yes))
                        .setNegativeButton(contextFragment.getString(R.string.no))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build()
                contextFragment.showDialogIfAbsent(
                    alertDialogFragment,
                    "remove_follower_dialog_tag"
                )

                return true
            }

            // With a discover tab the notifications feed opens; without one, the combined feed
            // opens under the my page feed title.
            AppR.id.item_notification_feed -> {
                if (contextFragment.navigationDelegate.hasTab(
                        MainMenuType.DISCOVER_PAGE
                    )
                ) {
                    contextFragment.navigationDelegate.navigateTo(
                        FeedScreenFragment.newInstance(
                            SocialFeedSource(
                                SocialFeedQuery.builder()
                                    .type(SocialFeedQuery.Type.NOTIFICATIONS).build()
                            ),
                            R.string.notifications
                        ),
                        null
                    )
                } else {
                    contextFragment.navigationDelegate.navigateTo(
                        FeedScreenFragment.newInstance(
                            SocialFeedSource(
                                SocialFeedQuery.builder()
                                    .type(SocialFeedQuery.Type.COMBINED).build()
                            ),
                            R.string.mypage_feed_title
                        ),
                        null
                    )
                }

                return false
            }

            // The search tab is shown first, then the activity for downloading a new map is
            // started on top; the item returns false.
            AppR.id.item_download -> {
                contextFragment.navigationDelegate.switchToTab(MainMenuType.SEARCH)

                contextFragment.startActivity(
                    IntentFactory.createDownloadNewMapIntent(
                        contextFragment.requireContext()
                    )
                )

                return false
            }

            // A text input dialog under the tag "TAG_RENAME_MAP"; the entered name is not handled
            // here.
            AppR.id.rename_offline_map_menu -> {
                val alertDialogFragment =
                    AlertDialogFragment.builder()
                        .setTitle(contextFragment.getString(R.string.settings_title_offline_map))
                        .setPositiveButton(contextFragment.getString(R.string.ok))
                        .setNegativeButton(contextFragment.getString(R.string.cancel))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .setTextInput(true)
                        .build()
                contextFragment.showDialogIfAbsent(
                    alertDialogFragment, "TAG_RENAME_MAP"
                )

                return true
            }

            // Shown with a null tag through the BaseFragment knowledge page path.
            AppR.id.item_show_3d_flight_kp -> {
                showKnowledgePage(
                    contextFragment,
                    KnowledgePageFragment.Config(HelpPage.FLIGHT_3D_VIDEOS)
                )

                return true
            }

            // The picker sheet is shown with a null tag and false as its only argument.
            AppR.id.item_create_image -> {
                contextFragment.showDialogIfAbsent(
                    ImagePickerSheet.newInstance(false), null
                )

                return true
            }

            // Deleted tracks are listed by sync state DELETED. Items are long-clickable but not
            // clickable, and only the list view is offered.
            AppR.id.item_recently_deleted_tracks -> {
                contextFragment.navigationDelegate.navigateTo(
                    MapListModuleFragment.newInstanceWithViews(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf<MapListModuleFragment.NavigationViewItem>(MapListModuleFragment.NavigationViewItem.LIST),
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateModel.newBuilder().setImageRes(AppR.drawable.tours_empty)
                                .setText(contextFragment.getString(R.string.nothing_found_title)).build()
                        ).setActionMenus(AppR.menu.recently_deleted_items_action_menu)
                            .setItemsClickableAndLongClickable(false, true).setRepositoryQuery(
                                TracksRepositoryQuery.builder().syncStates(SyncObject.State.DELETED)
                                    .build()
                            )
                    ),
                    null
                )

                return true
            }

            // Routes are deleted tours without the PLAN label; the screen is otherwise the same as
            // for deleted tracks.
            AppR.id.item_recently_deleted_routes -> {
                contextFragment.navigationDelegate.navigateTo(
                    MapListModuleFragment.newInstanceWithViews(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf<MapListModuleFragment.NavigationViewItem>(MapListModuleFragment.NavigationViewItem.LIST),
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateModel.newBuilder().setImageRes(AppR.drawable.tours_empty)
                                .setText(contextFragment.getString(R.string.nothing_found_title)).build()
                        ).setActionMenus(AppR.menu.recently_deleted_items_action_menu)
                            .setItemsClickableAndLongClickable(false, true).setRepositoryQuery(
                                ToursRepositoryQuery.builder()
                                    .notHavingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build()
                            )
                    ),
                    null
                )

                return true
            }

            // Plans are deleted tours with the PLAN label, so routes and plans split the deleted
            // tours between them.
            AppR.id.item_recently_deleted_plans -> {
                contextFragment.navigationDelegate.navigateTo(
                    MapListModuleFragment.newInstanceWithViews(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf<MapListModuleFragment.NavigationViewItem>(MapListModuleFragment.NavigationViewItem.LIST),
                        SnippetListFragment.newBuilder().setEmptyViewConfiguration(
                            EmptyStateModel.newBuilder().setImageRes(AppR.drawable.tours_empty)
                                .setText(contextFragment.getString(R.string.nothing_found_title)).build()
                        ).setActionMenus(AppR.menu.recently_deleted_items_action_menu)
                            .setItemsClickableAndLongClickable(false, true).setRepositoryQuery(
                                ToursRepositoryQuery.builder()
                                    .havingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build()
                            )
                    ),
                    null
                )

                return true
            }

            else -> {
                // Unknown item ids are left to the caller.
                return false
            }
        }
    }

    /**
     * Opens the list editor for pro users, otherwise the knowledge page about creating lists.
     *
     * @param contextFragment current Fragment
     * @param user            the current user, if any
     */
    private fun showCreateListOrUpgrade(contextFragment: BaseFragment, user: User?) {
        // A null user, a missing membership or a non-pro membership all lead to the CREATE_LIST
        // knowledge page.
        if (user != null) {
            val membership = user.membership

            if (membership != null && membership.isProUser) {
                contextFragment.navigationDelegate.navigateTo(
                    BasketEditFragment.create(), null
                )
                return
            }
        }

        showKnowledgePage(contextFragment, KnowledgePageFragment.Config(HelpPage.CREATE_LIST))
    }

    /**
     * Lets the user create an answer for an object.
     *
     * @param contextFragment the [BaseFragment]
     * @param item            the object which the answer is for
     */
    @JvmStatic
    fun createAnswer(contextFragment: BaseFragment, item: OoiDetailed) {
        // Any type other than COMMENT is logged and no editor opens.
        if (item.type !== OoiType.COMMENT) {
            Logger2.error(
                OoiNavigator::class.java.name, "Answers can only be created for object with type COMMENT"
            )
            return
        }

        val comment = item as? Comment

        // Create answer, set suggested label if the comments label
        // is QUESTION or POST
        var suggestedLabel: Label? = null
        // Null when the item is not a Comment or has no labels; then no label is suggested.
        val commentLabels = comment?.labels

        if (comment != null && commentLabels != null) {
            // QUESTION wins over POST when a comment has both labels.
            if (commentLabels.contains(Label.QUESTION)) {
                suggestedLabel = Label.QUESTION

            } else if (commentLabels.contains(Label.POST)) {
                suggestedLabel = Label.POST
            }
        }

        // The editor is linked to the item as its related object and gets the comment's long text,
        // which may be null.
        contextFragment.navigationDelegate.navigateTo(
            ContributionFragment.createEditor(
                null,
                ContributionFragment.ContributionType.ANSWER,
                item.toRelatedOoi(),
                relatedCommentLabel = suggestedLabel,
                relatedCommentText = item.texts?.long
            ),
            null
        )
    }

    /**
     * Opens a category with the given item. Categories with sub categories are shown as a list,
     * all others as search results.
     *
     * @param moduleFragment the [ToolbarFragment]
     * @param categoryItem   CategoryTree
     */
    @JvmStatic
    fun openCategory(moduleFragment: ToolbarFragment, categoryItem: CategoryTree) {
        // Skipped when the fragment is not resumed or its state is already saved, since a fragment
        // transaction after onSaveInstanceState would fail.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }
        val subCategories = categoryItem.categories
        // Any sub category makes this a list screen; only leaf categories go to search results.
        if (!subCategories.isEmpty()) {
            moduleFragment.navigationDelegate
                .navigateTo(
                    CategoryListFragment
                        .newInstance(categoryItem.title, categoryItem),
                    null
                )
        } else {
            // A leaf without an ooi type, or one SearchType.from cannot map, opens nothing.
            val type: SearchType? = if (categoryItem.ooiType != null) SearchType.from(categoryItem.ooiType) else null
            if (type != null) {
                showSearchResults(moduleFragment, type, categoryItem.id)
            }
        }
    }

    @JvmStatic
    fun showSearchResults(
        moduleFragment: ToolbarFragment,
        searchType: SearchType,
        categoryId: String?
    ) {
        // Calls the full version with navigateUp true, so the toolbar is updated before
        // navigating.
        showSearchResults(moduleFragment, searchType, categoryId, true)
    }

    @JvmStatic
    fun showSearchResults(
        moduleFragment: ToolbarFragment,
        searchType: SearchType,
        categoryId: String?,
        navigateUp: Boolean
    ) {
        // Same lifecycle guard as openCategory; nothing is shown when transactions cannot run.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        // The filter and screen are built only when the map interaction arrives, so the navigation
        // happens inside this callback.
        moduleFragment.withMapInteraction { mapInteraction ->
            val filter = FilterQueryX.builder().type(searchType).category(categoryId).build()

            // No navigation view items are passed, so map and list are chosen from the filter.
            val mapListFragment = createMapListFragment(mapInteraction, filter)

            if (navigateUp) {
                // The toolbar is updated before the new screen is pushed.
                moduleFragment.onToolbarUpdate()
            }

            moduleFragment.navigationDelegate.navigateTo(
                mapListFragment,
                null
            )
        }
    }

    /**
     * Opens the list of the given [SnippetGalleryFragment] with the default parameters.
     *
     * @param contextFragment the calling [BaseFragment]
     * @param fragment        the SnippetGalleryFragment which delivers the params
     */
    @JvmStatic
    fun openOoiList(contextFragment: BaseFragment, fragment: SnippetGalleryFragment) {
        // Uses no navigation view items, list mode 2 and the gallery's own header title.
        openOoiList(
            contextFragment,
            fragment,
            null,
            2,
            null
        )
    }

    /**
     * Opens the list of the given [SnippetGalleryFragment]. Lists of baskets are opened in the
     * lists screen.
     *
     * @param contextFragment     the calling [BaseFragment]
     * @param fragment            the SnippetGalleryFragment which delivers the params
     * @param navigationViewItems the navigationViewItems, e.g. map and list
     * @param mode                the list mode
     * @param title               a title to use instead of the header title of the gallery
     */
    @JvmStatic
    fun openOoiList(
        contextFragment: BaseFragment,
        fragment: SnippetGalleryFragment,
        navigationViewItems: Array<MapListModuleFragment.NavigationViewItem>?,
        mode: Int,
        title: String?
    ) {
        // A gallery without arguments opens nothing.
        val args = fragment.arguments ?: return
        // Reads the gallery's list settings back from its arguments to build the new list.
        val builder = SnippetListFragment.newBuilder(args)
        val headerTitle =
            args.getString("header_title")
        // Without a data source nothing opens.
        val filteredDataSource =
            builder.dataSource ?: return
        // An empty array stands for no action menus, so the spread below always has an array to
        // work with.
        val actionMenus = builder.actionMenus ?: IntArray(0)
        val dataSource = builder.dataSource
        // Only repository query sources are checked for baskets; every other source goes to the
        // map list screen.
        if (dataSource?.type === OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            val type = (filteredDataSource as? QuerySource)?.repositoryQuery?.type
            // Basket queries open the lists screen instead of a snippet list.
            if (type === Repository.Type.BASKETS || type === Repository.Type.STARRED_BASKETS) {
                val myListsFragment =
                    MyListsFragment.builder()
                // Starred baskets get the passed title or the starred lists string; own lists
                // ignore the title and only set show my lists.
                if ((filteredDataSource as QuerySource).repositoryQuery?.type === Repository.Type.STARRED_BASKETS) {
                    myListsFragment.setTitle(title ?: contextFragment.getString(R.string.starredLists))
                        .setShowStarredBaskets(true)
                } else {
                    myListsFragment.setShowMyLists(true)
                }
                contextFragment.navigationDelegate.navigateTo(myListsFragment.build(), null)
                return
            }
        }
        // The title override wins over header_title. The new list copies the data source,
        // clickability, action menus and checkmarked snippet ids, and uses the passed mode and
        // view items.
        val mListFragment = MapListModuleFragment.newInstanceWithViews(
            title ?: headerTitle, false, navigationViewItems,
            SnippetListFragment.newBuilder().setDataSource(filteredDataSource).setMode(mode)
                .setItemsClickableAndLongClickable(
                    builder.isItemsClickable, builder.isItemsLongClickable
                ).setActionMenus(*actionMenus).setSnippetIdsWithCheckmark(builder.snippetIds)
        )
        contextFragment.navigationDelegate.navigateTo(mListFragment, null)
    }

    /**
     * Displays the paywall carousel dialog.
     *
     * @param baseFragment Current Fragment
     * @param tag Tag of the displayed dialog
     * @param offerIds Offers to show
     * @param onAppStartup Whether the dialog is shown on app startup
     * @param allowPurchaseOwnedProduct If this is true then owned Products can get purchased.
     */
    @JvmStatic
    @JvmOverloads
    fun showPurchase(
        baseFragment: BaseFragment?,
        tag: String? = null,
        offerIds: String? = null,
        onAppStartup: Boolean = false,
        allowPurchaseOwnedProduct: Boolean = false
    ) {
        // Does nothing when the fragment is null.
        baseFragment?.showDialogIfAbsent(
            PaywallCarouselDialogFragment.newInstance(
                offerIds,
                onAppStartup,
                allowPurchaseOwnedProduct
            ),
            tag
        )
    }

    /**
     * Creates the search module for the given filter. Without navigationViewItems, map and list
     * are shown for searchable types, otherwise only the list.
     *
     * @param mapInteraction the map interaction used for the bounding box
     * @param filter FilterQuery
     */
    @JvmStatic
    fun createMapListFragment(
        mapInteraction: MapBoxFragment.MapInteraction?,
        filter: FilterQueryX
    ): SearchModuleFragment {
        // No explicit view items, so the map and list choice follows isSearchableType.
        return createMapListFragment(mapInteraction, filter, null)
    }

    /**
     * Creates the search module for the given filter.
     *
     * @param mapInteraction the map interaction used for the bounding box
     * @param filter FilterQuery
     * @param navigationViewItems Array of [MapListModuleFragment.NavigationViewItem]
     */
    @JvmStatic
    fun createMapListFragment(
        mapInteraction: MapBoxFragment.MapInteraction?,
        filter: FilterQueryX,
        navigationViewItems: Array<MapListModuleFragment.NavigationViewItem>?
    ): SearchModuleFragment {
        val navigationItems: Array<MapListModuleFragment.NavigationViewItem>
        val isSearchableType: Boolean = SearchModuleFragment.isSearchableType(filter)

        // A null or empty array counts as not given. Example: a searchable filter gets MAP and
        // LIST, any other filter gets only LIST.
        if (navigationViewItems == null || navigationViewItems.isEmpty()) {
            navigationItems = when (isSearchableType) {
                true -> {
                    arrayOf(MapListModuleFragment.NavigationViewItem.MAP, MapListModuleFragment.NavigationViewItem.LIST)
                }
                false -> {
                    arrayOf(MapListModuleFragment.NavigationViewItem.LIST)
                }
            }
        } else {
            navigationItems = navigationViewItems
        }

        // Only the first search type is checked against REGION and GUIDE.
        val type = filter.types?.firstOrNull()

        // The visible map box is added only for a searchable type other than REGION or GUIDE, with
        // a map view offered, no existing bounding box and a map interaction present; an existing
        // bounding box is never replaced.
        val finalFilter = if (
            isSearchableType &&
            type != SearchType.REGION &&
            type != SearchType.GUIDE &&
            navigationItems.contains(MapListModuleFragment.NavigationViewItem.MAP) &&
            filter.boundingBox == null &&
            mapInteraction != null
        ) {
            // Copies the filter with the visible box instead of changing the passed filter.
            filter.newBuilder()
                .boundingBox(mapInteraction.visibleBox)
                .build()
        } else {
            filter
        }

        // No title is passed, and the view items chosen above go to the search module.
        return SearchModuleFragment.newInstance(
            null,
            navigationItems,
            SnippetListFragment.newBuilder().setFilterQuery(finalFilter)
        )
    }

    /**
     * Displays the paywall carousel dialog from a dialog fragment.
     *
     * @param baseDialogFragment the dialog fragment to show the dialog from
     * @param tag Tag of the displayed dialog
     */
    @JvmStatic
    @JvmOverloads
    fun showPurchaseDialogByTag(
        baseDialogFragment: app.dialog.BaseDialogFragment2?,
        tag: String? = null
    ) {
        // The paywall shown from a dialog gets no offer ids, startup flag or owned product
        // setting; it does nothing when the dialog is null.
        baseDialogFragment?.showDialogIfAbsent(
            PaywallCarouselDialogFragment.newInstance(),
            tag
        )
    }

    @JvmStatic
    fun reportUgc(contextFragment: BaseFragment, ooiId: String) {
        // If no fragment transaction can run now, nothing is opened.
        val canExecuteTransaction = contextFragment.canExecuteTransaction()
        if (!canExecuteTransaction) {
            return
        }
        // The report URL is built for this id through the SDK's project API.
        val url = OAX(contextFragment.requireContext()).projectX().ugcReportUrl(ooiId)

        val title = contextFragment.getString(R.string.ugcReport_report_title)

        // The report page opens in an authenticated URL screen under the report title.
        contextFragment.navigationDelegate.navigateTo(
            AuthenticatedUrlFragment.newInstance(url, title),
            null
        )
    }

    /**
     * Shows a knowledge page as a dialog.
     */
    @JvmStatic
    @JvmOverloads
    fun showKnowledgePage(fragment: BaseFragment?, config: KnowledgePageFragment.Config, tag: String? = null) {
        // A single page is wrapped in a list, so it is shown in the same slider dialog as several
        // pages would be.
        showKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    fun showKnowledgePage(fragment: LoadingPreferenceFragment?, config: KnowledgePageFragment.Config, tag: String? = null) {
        // Wraps the page in a one-item list, as the BaseFragment version does.
        showKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePage(fragment: BaseDialogFragment?, config: KnowledgePageFragment.Config, tag: String? = null) {
        // Wraps the page in a one-item list, as the BaseFragment version does.
        showKnowledgePages(fragment, listOf(config), tag)
    }

    /**
     * Shows several knowledge pages in a slider dialog.
     */
    @JvmStatic
    @JvmOverloads
    fun showKnowledgePages(
        fragment: BaseFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String? = null
    ) {
        // Does nothing when the fragment is null.
        fragment?.showDialogIfAbsent(KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig), tag)
    }

    @JvmStatic
    fun showKnowledgePages(
        fragment: LoadingPreferenceFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String?
    ) {
        // This variant goes through showDialogFragment instead of showDialogIfAbsent, and has no
        // default tag.
        fragment?.showDialogFragment(KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig), tag)
    }

    @JvmStatic
    fun showKnowledgePages(
        fragment: BaseDialogFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String?
    ) {
        // Does nothing when the dialog fragment is null.
        fragment?.showDialogIfAbsent(KnowledgePageSliderDialogFragment.newInstance(knowledgePageConfig), tag)
    }

    /**
     * Shows the login dialog.
     */
    @JvmStatic
    @JvmOverloads
    fun showLogin(baseFragment: BaseFragment?, waitForProfileSync: Boolean = true, tag: String? = null) {
        // Does nothing when the fragment is null; only waitForProfileSync is passed to the dialog.
        baseFragment?.showDialogIfAbsent(
            ForceLoginDialogFragment.newInstance(waitForProfileSync = waitForProfileSync),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showLogin(baseDialogFragment: app.dialog.BaseDialogFragment2?, waitForProfileSync: Boolean = true, tag: String? = null) {
        // Same login dialog, shown from a dialog fragment when it is not null.
        baseDialogFragment?.showDialogIfAbsent(
            ForceLoginDialogFragment.newInstance(waitForProfileSync = waitForProfileSync),
            tag
        )
    }

    /**
     * Shows the login dialog with the tabs to open after a successful or failed login.
     */
    @JvmStatic
    @JvmOverloads
    fun showLoginWithTarget(
        baseFragment: BaseFragment?,
        waitForProfileSync: Boolean = true,
        successTarget: MainMenuType? = null,
        failureTarget: MainMenuType? = null,
        showBackButton: Boolean = true,
        tag: String? = null
    ) {
        // Passes both targets and the back button setting through to the dialog.
        baseFragment?.showDialogIfAbsent(
            ForceLoginDialogFragment.newInstance(
                waitForProfileSync = waitForProfileSync,
                successTarget = successTarget,
                failureTarget = failureTarget,
                showBackButton = showBackButton
            ),
            tag
        )
    }

    /**
     * Only a success target is passed here. The failure target and the back button are left to
     * ForceLoginDialogFragment.
     */
    @JvmStatic
    @JvmOverloads
    fun showLoginWithTarget(
        baseDialogFragment: BaseDialogFragment?,
        waitForProfileSync: Boolean = true,
        target: MainMenuType?,
        tag: String? = null
    ) {
        // Only the success target is passed; the other dialog options keep whatever
        // ForceLoginDialogFragment.newInstance uses by default.
        baseDialogFragment?.showDialogIfAbsent(
            ForceLoginDialogFragment.newInstance(
                waitForProfileSync = waitForProfileSync,
                successTarget = target
            ),
            tag
        )
    }

    /**
     * Keys of the knowledge pages.
     */
    enum class HelpPage(val value: String) {
        /**
         * Each entry carries its page key in value; the calls shown pass the entry itself to
         * KnowledgePageFragment.Config.
         */
        SAVE_OFFLINE("help.saveoffline"),
        MY_MAP("help.mymap"),
        CREATE_LIST("help.createlist"),
        HUAWEI_SETTINGS("help.huawei.settings"),
        EXPLORERS_CHOICE("help.badge.explorersChoice"),
        VERIFIED_PARTNER("help.verifiedPartner"),
        MANUAL("manual"),
        NAVIGATION_TUTORIAL_PAGE_1("help.navigation.tutorial1"),
        NAVIGATION_TUTORIAL_PAGE_2("help.navigation.tutorial2"),
        NAVIGATION_TUTORIAL_PAGE_3("help.navigation.tutorial3"),
        FLIGHT_3D("help.3danimation"),
        WIZARD_PAGE1("app.wizard.page1"),
        WIZARD_PAGE2("app.wizard.page2"),
        WIZARD_PAGE3("app.wizard.page3"),
        WIZARD_PAGE4("app.wizard.page4"),
        WIZARD_PAGE5("help.mapBtnPro"),
        WIZARD_MAPS("app.wizard.maps"),
        SKYLINE("help.skyline"),
        SKYLINE_OFFLINE("help.skyline.offline"),
        PELVANIX_SEND("help.pelvanix.send"),
        PELVANIX_VIEW("help.pelvanix.view"),
        PLANS("help.plansRoutes"),
        ROUTE_PLANNER("help.midalor"),
        WAYPOINT("help.waypoint"),
        WHAT3WORDS("help.w3w"),
        CHALLENGES("help.challenges"),
        CHALLENGES_DISQUALIFIED_TRACKS("help.challenges.disqualifiedtracks"),
        DRADEZO("help.dradezo.zendelix"),
        FLIGHT_3D_VIDEOS("help.3dflight"),
        CONTENT_IMAGE_RIGHTS("help.content.imagerights"),
        COORDINATES("help.coord"),
        MAP_LOCK_CYCLING("help.lockmode.cycling"),
        HEALTH_CONNECT("help.health.connect"),
        ROUTING_OPTIONS("help.routeoptions")
    }
}
