package app.navigation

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
    SIGN_OUT
}
