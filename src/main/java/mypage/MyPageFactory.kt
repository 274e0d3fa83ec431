/*
 * Turns a main-menu item into the setup of a personal-content screen, resolving every string and
 * resource through the held Context. buildPage and buildFilterPage each return a
 * SnippetListFragment.Builder for the same five menu items, or null for any other item. buildPage
 * reads data through repository queries narrowed by the stored filter, while buildFilterPage
 * selects typed data sources instead. getTabTitles supplies two tab labels per item, getMenuId a
 * menu id for downloads, and getNetworkStatus a 0/1 flag that exempts downloads from the
 * connectivity check. Apart from the context, no state is kept between calls, so the methods can
 * be called in any order.
 */
package mypage

import android.content.Context
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.ConnectivityHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.navigation.MainMenuItem
import app.navigation.MyPageFilterStore
import app.quadelia.EmptyStateModel
import app.snippets.SnippetListFragment
import com.zendelix.navigation.R as NavigationR

/**
 * Holds only the Context, and every string lookup, connectivity check and filter-store creation
 * below goes through it, so it must still be usable whenever a method is called.
 */
class MyPageFactory(
    val context: Context
) {

    companion object {

    }

    /**
     * Returns 1 only when the item is not OPEN_DOWNLOADS and the device reports no network;
     * otherwise it returns 0. For example, OPEN_ROUTES while offline gives 1, and OPEN_DOWNLOADS
     * while offline gives 0. A null item is treated like any non-download item and falls through
     * to the connectivity check.
     */
    fun getNetworkStatus(myPageAction: MainMenuItem?): Int {
        if (myPageAction != null) {
            when (myPageAction) {
                // Downloads return 0 before the connectivity check runs, so the downloads screen
                // never gets the offline value 1.
                MainMenuItem.OPEN_DOWNLOADS -> {
                    return 0
                }
                else -> {
                }
            }
        }
        // 1 when no network is available, else 0
        return if (ConnectivityHelper.isNetworkAvailable(context)) 0 else 1
    }

    /**
     * Only OPEN_DOWNLOADS maps to a menu item id; every other item yields null, which callers have
     * to handle.
     */
    fun getMenuId(myPageAction: MainMenuItem): Int? {
        return when (myPageAction) {
            MainMenuItem.OPEN_DOWNLOADS -> {
                R.id.item_download
            }
            else -> null
        }
    }

    /**
     * Builds the main list for a menu item. Each of the five handled items gets empty-state
     * artwork and text plus action menus, and all but downloads also get a repository query.
     */
    fun buildPage(myPageAction: MainMenuItem): SnippetListFragment.Builder? {
        var builder: SnippetListFragment.Builder? = null
        // A fresh store is created on each call. Every repository query below passes through
        // applyStoredFilter, so the lists reflect the filter saved in this store.
        val filterStore = MyPageFilterStore.create(context)

        when (myPageAction) {
            MainMenuItem.OPEN_DOWNLOADS -> {
                // Downloads differ from the other branches here: swipe-to-refresh is off, rename
                // is offered as well, and data comes from setDataSourceTypes. Its first two flags
                // are set the opposite way from the downloads branch of buildFilterPage.
                builder = SnippetListFragment.newBuilder()
                        .setActionMenus(
                                R.menu.rename,
                                R.menu.delete_menu,
                                R.menu.remove_from_account
                        )
                        .setSwipeToRefresh(false)
                        .setDataSourceTypes(false, true, 2500)
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_map_download_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context
                                        .getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context
                                        .getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build())
            }

            MainMenuItem.OPEN_ROUTES -> {

                // Routes and POIs set no background circle behind the empty-state image, unlike
                // the other three branches.
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(context.getString(NavigationR.string.myTours_empty_title))
                                .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .let {
                            // Routes are tours without Label.PLAN. The plans branch below uses
                            // havingLabel with the same label, so the two lists split the tours on
                            // that one label.
                            val repositoryQueryBuilder = ToursRepositoryQuery.builder()
                                    .notHavingLabel(Label.PLAN)
                                    .build()

                            // The stored filter is applied to the finished query before it is
                            // handed over. The same 2500 argument is passed in every
                            // repository-query branch of this method.
                            it.setRepositoryQueryWithMode(
                                    filterStore.applyStoredFilter(repositoryQueryBuilder),
                                    2500
                            )
                        }
            }

            MainMenuItem.OPEN_PLANS -> {
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_tour_planner_white_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context.getString(NavigationR.string.myPlans_empty_title))
                                .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .let {
                            // The complement of the routes query: only tours that carry
                            // Label.PLAN.
                            val repositoryQueryBuilder = ToursRepositoryQuery.builder()
                                    .havingLabel(Label.PLAN)
                                    .build()

                            it.setRepositoryQueryWithMode(
                                    filterStore.applyStoredFilter(repositoryQueryBuilder),
                                    2500
                            )
                        }
            }

            MainMenuItem.OPEN_TRACKS -> {
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_menu_record_white_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context.getString(NavigationR.string.myTracks_empty_title))
                                .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .let {
                            // Tracks and POIs use an unrestricted query, so only the stored filter
                            // narrows them.
                            val repositoryQueryBuilder = TracksRepositoryQuery.builder().build()
                            it.setRepositoryQueryWithMode(
                                    filterStore.applyStoredFilter(repositoryQueryBuilder),
                                    2500
                            )
                        }
            }

            MainMenuItem.OPEN_POIS -> {
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.pois_empty)
                                .setText(context.getString(NavigationR.string.myPois_empty_title))
                                .build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .let {
                            val repositoryQueryBuilder = PoisRepositoryQuery.builder().build()
                            it.setRepositoryQueryWithMode(
                                    filterStore.applyStoredFilter(repositoryQueryBuilder),
                                    2500
                            )
                        }
            }
            else -> {
            }
        }

        // Stays null for any item not matched above, so callers must check it before building a
        // fragment.
        return builder

    }

    /**
     * Builds the secondary list for an item. Unlike buildPage, it sets no repository query and no
     * stored filter, and selects data through setDataSourceTypes or setTypedDataSource instead.
     * Swipe-to-refresh is off in every branch, and all items reuse the downloads empty-state title
     * and hint.
     */
    fun buildFilterPage(myPageAction: MainMenuItem): SnippetListFragment.Builder? {
        var builder: SnippetListFragment.Builder? = null
        when (myPageAction) {
            MainMenuItem.OPEN_DOWNLOADS -> {
                // The two flags of setDataSourceTypes are the reverse of those in the downloads
                // branch of buildPage, and rename is not among the action menus.
                builder = SnippetListFragment.newBuilder()
                        .setActionMenus(R.menu.delete_menu, R.menu.remove_from_account)
                        .setSwipeToRefresh(false)
                        .setDataSourceTypes(true, false, 2500)
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_download_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context.getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context.getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build()
                        )

            }

            MainMenuItem.OPEN_ROUTES -> {

                // Uses the routes image from buildPage but the downloads texts, and passes
                // OoiType.TOUR with the fifth setTypedDataSource argument set to false.
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.tours_empty)
                                .setText(context.getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context.getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.remove_from_account)
                        .setTypedDataSource(
                                true,
                                false,
                                true,
                                OoiType.TOUR,
                                false,
                                2500
                        )
            }

            MainMenuItem.OPEN_PLANS -> {
                // Same as the routes branch except that the fifth setTypedDataSource argument is
                // true. Both branches pass OoiType.TOUR, so that argument alone separates plans
                // from routes here.
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_tour_planner_white_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context.getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context.getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.remove_from_account)
                        .setTypedDataSource(
                                true,
                                false,
                                true,
                                OoiType.TOUR,
                                true,
                                2500
                        )
            }

            MainMenuItem.OPEN_TRACKS -> {
                // Matches the routes branch apart from the image and OoiType.TRACK.
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.ic_menu_record_white_64dp)
                                .setBackgroundRes(R.drawable.ic_circle_gray_c7)
                                .setText(context.getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context.getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.remove_from_account)
                        .setTypedDataSource(
                                true,
                                false,
                                true,
                                OoiType.TRACK,
                                false,
                                2500
                        )
            }

            MainMenuItem.OPEN_POIS -> {
                // Matches the routes branch apart from the image, the missing background circle
                // and OoiType.POI.
                builder = SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyStateModel.newBuilder()
                                .setImageRes(R.drawable.pois_empty)
                                .setText(context.getString(NavigationR.string.mypage_downloads_nothingfound_title))
                                .setHint(context.getString(NavigationR.string.mypage_downloads_nothingfound_message))
                                .build())
                        .setSwipeToRefresh(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.remove_from_account)
                        .setTypedDataSource(
                                true,
                                false,
                                true,
                                OoiType.POI,
                                false,
                                2500
                        )
            }
            else -> {
            }
        }

        // Null for items without a branch, as in buildPage.
        return builder

    }

    /**
     * Returns exactly two labels for every item, including items for which buildPage and
     * buildFilterPage return null.
     */
    fun getTabTitles(myPageAction: MainMenuItem): List<String?> {
        return when (myPageAction) {
            MainMenuItem.OPEN_DOWNLOADS -> {
                // The downloads tabs read maps and contents.
                listOf(
                        context.getString(NavigationR.string.maps),
                        context.getString(NavigationR.string.contents)
                )
            }

            // The four content items share the pair of all and my downloads.
            MainMenuItem.OPEN_ROUTES, MainMenuItem.OPEN_PLANS, MainMenuItem.OPEN_TRACKS, MainMenuItem.OPEN_POIS -> {
                listOf(
                        context.getString(NavigationR.string.all),
                        context.getString(NavigationR.string.my_downloads)
                )
            }

            else -> {
                // Any other item falls back to maps and list.
                listOf(context.getString(NavigationR.string.maps), context.getString(NavigationR.string.list))
            }
        }
    }

}
