package app.menu

import androidx.annotation.Keep

/**
 * Types of the app menu entries, identified by their raw value.
 */
enum class MainMenuType(val rawValue: String) {
    MAP("map"),
    TRACK_RECORDER("track_recorder"),
    DISCOVER_PAGE("discover_page"),
    COMMUNITY("community"),
    OOI_DETAILS("ooi_details"),
    SNIPPETS("snippets"),
    WEB_PAGE("web_page"),
    CATEGORY_TREE("category_tree"),
    SUBMENU("submenu"),
    SEARCH("search"),
    AVALANCHE_REPORTS("avalanche_reports"),
    PROJECT_BASKETS("project_baskets"),
    CONTENT_TYPES("content_types"),
    ROUTE_PLANNER("route_planner"),
    CHALLENGES_PAGE("challenges_page"),
    SOCIAL_GROUPS_PAGE("social_groups_page"),
    TEAM_ACTIVITIES_PAGE("team_activities_page"),
    PORTAL_PAGES_STATIC("portal_pages_static"),
    SETTINGS_STATIC("settings_static"),
    EMERGENCY_CALL_STATIC("emergency_call_static");


    /**
     * Lookup compares rawValue exactly, so a value differing only in case finds no entry. Null or
     * unknown input returns null, and every call scans all entries.
     */
    companion object {
        /** Returns the type with the given raw value, or null if there is none */
        @JvmStatic
        @Keep
        fun fromRawValue(value: String?): MainMenuType? = values().find { it.rawValue == value }
    }
}
