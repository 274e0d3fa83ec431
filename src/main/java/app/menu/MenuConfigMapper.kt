/*
 * Converts SDK menu objects into MenuConfig records, each holding a title, a MainMenuType and a
 * JSON configuration tree. toConfig hands a fresh MenuConfigBuilder to menu.apply, which calls the
 * builder's handle overload for the concrete menu kind. That overload stores its output in result,
 * and toConfig returns it. Group menus call toConfig again for each child, so nested menus become
 * nested "items" arrays. isSearchable runs the same conversion and classifies the menu by the
 * resulting type.
 */
package app.menu

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.project.menu.AppMenu
import com.zendelix.sdk.objects.project.menu.CategoryMenu
import com.zendelix.sdk.objects.project.menu.ContentMenu
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.LinkMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.objects.project.menu.MenuAction
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.UriBuilder

object MenuConfigMapper {
    /**
     * The keys inside configuration depend on type; for example, OOI_DETAILS carries "object_id"
     * and WEB_PAGE carries "url".
     */
    class MenuConfig(val title: String, val type: MainMenuType, val configuration: JsonNode)

    @JvmStatic
    fun toConfig(menu: Menu): MenuConfig? {
        /**
         * A new builder is made for every call and read once, so no state carries over between
         * conversions.
         */
        return MenuConfigBuilder().also { menu.apply(it) }.result
    }

    class MenuConfigBuilder : MenuAction {
        /**
         * Starts null and stays null when no handle overload assigns it, which is how toConfig
         * reports an unconvertible menu.
         */
        var result: MenuConfig? = null

        override fun handle(menu: GroupMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()

            val items = configuration.putArray("items")
            // Children whose conversion yields null are skipped, so three children with one null
            // result produce two entries; each entry nests the child's whole configuration under
            // "config".
            menu.items.forEach { menuItem ->
                toConfig(menuItem)?.also {
                    items.addObject()
                        .put("name", it.title)
                        .put("type", it.type.rawValue)
                        .replace("config", it.configuration)
                }
            }

            result = MenuConfig(menu.title, MainMenuType.SUBMENU, configuration)
        }

        override fun handle(menu: ContentMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            configuration.put("object_id", menu.reference.id)
            result = MenuConfig(menu.title, MainMenuType.OOI_DETAILS, configuration)
        }

        override fun handle(menu: CategoryMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            // Always a single-element categories array built from the reference's raw type value
            // and id.
            configuration.putArray("categories").addObject()
                .put("ooi_type", menu.reference.type.mRawValue)
                .put("id", menu.reference.id)
            result = MenuConfig(menu.title, MainMenuType.CATEGORY_TREE, configuration)
        }

        override fun handle(menu: LinkMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            configuration.put("url", menu.menuUrl)
            result = MenuConfig(menu.title, MainMenuType.WEB_PAGE, configuration)
        }

        override fun handle(menu: AppMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            // Params are parsed as a query string into a mutable map, and missing params give an
            // empty map; the branches below remove the keys they consume so only the leftovers
            // reach the search parameters.
            val queryParameters = menu.params?.let {
                UriBuilder.parseQuery(it).toMutableMap()
            } ?: mutableMapOf()

            result = when (menu.appType) {
                AppMenu.Type.BASKET -> {
                    // The key is removed whether or not a selection results; when from yields
                    // null, no "selection" key is written.
                    val selection = ProjectBasketsQuery.Selection.from(queryParameters.remove("selection"))
                    if (selection != null) {
                        configuration.put("selection", selection.rawValue)
                    }

                    MenuConfig(menu.title, MainMenuType.PROJECT_BASKETS, configuration)
                }

                AppMenu.Type.MIDALOR -> {
                    MenuConfig(menu.title, MainMenuType.ROUTE_PLANNER, configuration)
                }

                AppMenu.Type.TRACKRECORDER -> {
                    MenuConfig(menu.title, MainMenuType.TRACK_RECORDER, configuration)
                }

                AppMenu.Type.AVALANCHE_REPORT -> {
                    // A comma-separated value such as "map,list" becomes ["map","list"]; split
                    // does not trim, so "map, list" keeps the leading space.
                    val views = queryParameters.remove("views")
                    if (!views.isNullOrBlank()) {
                        configuration.putArray("views").apply {
                            views.split(",").forEach { add(it) }
                        }
                    }
                    MenuConfig(menu.title, MainMenuType.AVALANCHE_REPORTS, configuration)
                }

                AppMenu.Type.GUIDE -> {
                    MenuConfig(menu.title, MainMenuType.DISCOVER_PAGE, configuration)
                }

                AppMenu.Type.CHALLENGES -> {
                    MenuConfig(menu.title, MainMenuType.CHALLENGES_PAGE, configuration)
                }

                AppMenu.Type.SOCIAL_GROUP -> {
                    MenuConfig(menu.title, MainMenuType.SOCIAL_GROUPS_PAGE, configuration)
                }

                AppMenu.Type.JOINT_TRIP -> {
                    MenuConfig(menu.title, MainMenuType.TEAM_ACTIVITIES_PAGE, configuration)
                }

                AppMenu.Type.TOUR,
                AppMenu.Type.CONDITION,
                AppMenu.Type.STORY,
                AppMenu.Type.HUT,
                AppMenu.Type.SKIRESORT,
                AppMenu.Type.OFFER,
                AppMenu.Type.POI,
                AppMenu.Type.LODGING,
                AppMenu.Type.GASTRONOMY,
                AppMenu.Type.WEBCAM,
                AppMenu.Type.LITERATURE,
                AppMenu.Type.EVENT,
                AppMenu.Type.MAP -> {
                    // May be null, in which case no "type" entry is added to the parameters.
                    val searchType = SearchType.from(menu.appType.mRawValue)

                    val views = queryParameters.remove("views")
                    if (!views.isNullOrBlank()) {
                        configuration.putArray("views").apply {
                            views.split(",").forEach { add(it) }
                        }
                    }

                    // Removing the key keeps it out of the leftover search parameters even when
                    // blank; toBoolean turns any value other than a case-insensitive "true" into
                    // false.
                    queryParameters.remove("search_in_visible_bounds")?.also {
                        if (!it.isNullOrBlank()) {
                            configuration.put("search_in_visible_bounds", it.toBoolean())
                        }
                    }

                    // Remaining query parameters are passed on as search parameters
                    configuration.arrayNode().also { parameters ->
                        queryParameters.forEach {
                            // Every leftover pair becomes a name/value object; params
                            // "q=hut&views=map" leave only {name "q", value "hut"} here, because
                            // views was already removed.
                            parameters.addObject()
                                .put("name", it.key)
                                .put("value", it.value)
                        }
                        // Appended after the query parameters and marked with type "multiValue".
                        searchType?.also {
                            parameters.addObject()
                                .put("name", "type")
                                .put("value", it.mRawValue)
                                .put("type", "multiValue")
                        }
                    }.also {
                        // arrayNode creates a detached array, so "parameters" is attached only
                        // when at least one entry exists.
                        if (!it.isEmpty) {
                            configuration.replace("parameters", it)
                        }
                    }

                    MenuConfig(menu.title, MainMenuType.SEARCH, configuration)
                }
                // A null app type gives a null result, so toConfig returns null for this menu.
                null -> null
            }
        }
    }

    @JvmStatic
    fun isSearchable(menu: Menu): Boolean =
        with(toConfig(menu)) {
            // Only search and route-planner menus count; a menu that converts to null is never
            // searchable, and each call rebuilds the full configuration.
            this != null && (this.type == MainMenuType.SEARCH || this.type == MainMenuType.ROUTE_PLANNER)
        }
}
