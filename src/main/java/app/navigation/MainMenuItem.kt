package app.navigation

import android.content.Context
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import mypage.MyPageFactory

/**
 * The sections of the user's own pages that a menu entry or profile button opens. Screens store an entry
 * by its ordinal, so the order of the constants is kept.
 */
enum class MainMenuItem {
    OPEN_DOWNLOADS,
    OPEN_ROUTES,
    OPEN_PLANS,
    OPEN_TRACKS,
    OPEN_POIS,
    OPEN_BASKETS,
    OPEN_BASKET_MY_MAP,
    OPEN_BASKET_RECENTLY_VIEWED,
    OPEN_IMAGES,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_CHALLENGES,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FACILITY_TASKS,
    OPEN_PROFILE,
    OPEN_FOLLOWERS,
    OPEN_FOLLOWING,
    OPEN_FOR_YOU,
    OPEN_USER_GROUPS,
    OPEN_SOCIAL_GROUPS,
    OPEN_TEAM_ACTIVITIES,
    OPEN_PURCHASES,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_PRO_LANDING,
    OPEN_PRO_BENEFITS,
    SIGN_OUT;

    companion object {
        /**
         * Opens the user's plans as the my-page section does: the factory's list with its tabs and
         * the filter panel.
         */
        @JvmStatic
        fun navigateToPlans(navigationDelegate: BaseFragment.BaseFragmentHost, context: Context) {
            val builder = MyPageFactory(context).buildPage(OPEN_PLANS) ?: return
            navigationDelegate.showFragment(
                MapListModuleFragment.createFragment(
                    context.getString(R.string.myPlans), true, 0, null, builder,
                    showTabLayout = true, myPage = OPEN_PLANS
                ),
                null
            )
        }
    }
}
