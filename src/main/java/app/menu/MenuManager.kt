/*
 * Resolves Android menu items to screens by taking each item id's resource entry name, finding a
 * string-array resource with the same name, and reading that array's first entry as the item type
 * and its optional second entry as a JSON configuration. registerMenu must run first for each
 * menu. It stores the live Menu, hides items whose type does not parse, fills in default icons and
 * keeps a separately inflated copy that is later used to restore titles and icons. The lookup
 * methods then walk the registered menus in registration order. createFragment builds a
 * ToolbarFragment for each type by merging a shared argument Bundle into it, and setItemsVisible
 * and updateItems change the live items, with setItemsVisible notifying listeners.
 */
package app.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.core.util.Pair
import androidx.core.view.iterator
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.menu.Menu as ProjectMenu
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.GenericItemsFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.ChallengesModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment.NavigationViewItem
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SearchModuleFragment
import com.zendelix.showcase.modules.SocialGroupsFragment
import com.zendelix.showcase.modules.MidaLorFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.settings.SettingsFragment
import purchase.PurchaseSettings
import app.settings.ContainerFragment
import app.settings.EmergencyCallFragment
import app.snippets.SnippetListFragment
import app.snippet.resourceId
import app.snippet.resourceIdOrNull
import app.snippet.stringResource
import app.weather.CategoryTreeFragment
import app.weather.DiscoverTabsFragment
import app.weather.OoiPickerModule
import app.weather.PrivacySettingsFragment
import app.weather.TeamActivitiesFragment
import java.io.IOException

/**
 * Mapping of menu resources to AppBuilder menus
 */
class MenuManager(private val context: Context) {

    /**
     * Registered live menus, keyed by their menu resource id. Every lookup searches only these, so
     * a lookup made before registerMenu finds nothing, and mutableMapOf keeps registration order
     * for iteration.
     */
    private val menus = mutableMapOf<Int, Menu>()
    /**
     * Separately inflated copies of each registered menu under the same keys. updateItems reads
     * them when a null title or icon asks for the default.
     */
    private val defaultMenus = mutableMapOf<Int, Menu>()
    /**
     * Notified by setItemsVisible. addListener keeps each instance at most once.
     */
    private val listeners = mutableListOf<MenuChangeListener>()

    /**
     * Supplies the current map interaction to map-list search screens. While it is null, those
     * screens are built with a null interaction.
     */
    private var mapDelegate: ToolbarFragment.MapHandler? = null

    /**
     * Items that are already disabled or hidden are skipped and left untouched. Among the rest, an
     * item with no matching array stays as is, an item whose first entry does not parse to a type
     * is hidden and disabled, and an item with a known type gets a default icon if it has none.
     * Registering the same resource id again replaces both stored menus.
     */
    fun registerMenu(menuResId: Int, menu: Menu) {
        for (menuItem in menu) {

            if (!menuItem.isEnabled || !menuItem.isVisible) {
                continue
            }

            val configArrayId = getConfigArrayId(menuItem.itemId)
            // getIdentifier yields 0 when no array shares the item's entry name, so the item is
            // not configured through this class.
            if (configArrayId == 0) {
                continue
            }

            val items = context.resources.getStringArray(configArrayId)
            parseItemType(items.getOrNull(0))?.let { itemType ->
                applyDefaultIcon(menuItem, itemType)
            } ?: run {
                // Disabling as well as hiding makes later enabled-and-visible checks, such as the
                // one in findMenuItemByType, pass over this item.
                menuItem.isEnabled = false
                menuItem.isVisible = false
            }
        }
        menus[menuResId] = menu
        // Make a "pristine" copy of the menu
        defaultMenus[menuResId] = PopupMenuWrapper(context).inflate(menuResId).menu
    }

    fun addListener(listener: MenuChangeListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Checks the registered menus in registration order and uses the first one that holds the id
     * with a parseable type. The second array entry becomes the config only when it is a JSON
     * object. Unlike findMenuItemByType, this ignores whether the item is enabled or visible.
     */
    fun findFragmentForMenuItem(menuItemId: Int): ToolbarFragment? {
        for (menu in menus.values) {
            val menuItem = menu.findItem(menuItemId) ?: continue

            val configArrayId = getConfigArrayId(menuItem.itemId)
            if (configArrayId == 0) {
                continue
            }

            val items = context.resources.getStringArray(configArrayId)
            // An item whose type does not parse falls through to the next menu instead of ending
            // the search.
            val itemType = parseItemType(items.getOrNull(0)) ?: continue
            val config = parseConfig(items.getOrNull(1))

            // Returns here even when buildFragment yields null, so a later menu holding the same
            // id is never tried.
            return buildFragment(menuItem, itemType, config)
        }
        return null
    }

    /**
     * Resolves the id to its type and returns the first bottom-bar item of that type. When several
     * items share a type, that item can differ from the one passed in.
     */
    fun findBottomBarItem(menuItemId: Int): MenuItem? {
        val itemType = getItemType(menuItemId)
        return findBottomBarItemByType(itemType)
    }

    /**
     * Only project menus that MenuConfigMapper reports as searchable and whose menuType is APP can
     * match. Every other case returns null.
     */
    fun findItemForMenu(menu: ProjectMenu): MenuItem? {
        if (!isMenuSupported(menu)) {
            return null
        }

        if (menu.menuType == ProjectMenu.MenuType.APP) {
            val config = MenuConfigMapper.toConfig(menu) ?: return null
            return findBottomBarItemByType(config.type)
        }

        return null
    }

    /**
     * Scans the bottom-bar menu in order and returns the first item whose configured type equals
     * the given one, including hidden or disabled items.
     */
    private fun findBottomBarItemByType(itemType: MainMenuType?): MenuItem? {
        if (itemType == null) {
            return null
        }
        // Nothing is found unless the bottom-bar menu was registered under exactly this resource
        // id.
        val menu = menus[R.menu.appbuilder__menu__bottom_bar] ?: return null
        menu.iterator().forEach { menuItem ->
            if (itemType == getItemType(menuItem.itemId)) {
                return menuItem
            }
        }
        return null
    }

    /**
     * Returns the first match across registered menus in registration order, or null when no menu
     * holds the id.
     */
    fun findMenuItem(menuItemId: Int): MenuItem? {
        for (menu in menus.values) {
            val menuItem = menu.findItem(menuItemId) ?: continue
            return menuItem
        }
        return null
    }

    /**
     * Follows the same steps as registerMenu: entry name, then the array of that name, then its
     * first entry parsed as a type. Any step that fails gives null.
     */
    fun getItemType(menuItemId: Int): MainMenuType? {
        val menuItem = findMenuItem(menuItemId) ?: return null

        val configArrayId = getConfigArrayId(menuItem.itemId)
        if (configArrayId == 0) {
            return null
        }

        val items = context.resources.getStringArray(configArrayId)
        return parseItemType(items.getOrNull(0))
    }

    /**
     * Pairs an item with the array that has the same entry name in the app package. For example,
     * an item with id "foo" reads the array named "foo".
     */
    fun getConfigArrayId(menuItemId: Int): Int {
        val name = context.resources.getResourceEntryName(menuItemId)
        return context.resources.getIdentifier(name, "array", context.packageName)
    }

    /**
     * Unlike findBottomBarItemByType, this skips disabled or hidden items, so items turned off by
     * registerMenu or setItemsVisible are never returned.
     */
    fun findMenuItemByType(itemType: MainMenuType): MenuItem? {
        for (menu in menus.values) {
            for (menuItem in menu) {

                if (!menuItem.isEnabled || !menuItem.isVisible) {
                    continue
                }

                val configArrayId = getConfigArrayId(menuItem.itemId)
                if (configArrayId == 0) {
                    continue
                }

                val items = context.resources.getStringArray(configArrayId)
                val type = parseItemType(items.getOrNull(0))
                if (type == itemType) {
                    return menuItem
                }
            }
        }
        return null
    }

    /**
     * False both when the id is absent and when no bottom-bar menu was registered.
     */
    fun isBottomBarItem(itemId: Int): Boolean {
        val menu = menus[R.menu.appbuilder__menu__bottom_bar]
        return menu?.findItem(itemId) != null
    }

    /**
     * Provides the default icons used by applyDefaultIcon. Types without an entry return 0, which
     * the caller filters out.
     */
    @DrawableRes
    private fun getIconResource(type: MainMenuType): Int {
        return when (type) {

            MainMenuType.SEARCH -> de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_main_menu_map

            MainMenuType.TRACK_RECORDER -> de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_main_menu_record

            MainMenuType.DISCOVER_PAGE -> de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_main_menu_marker

            MainMenuType.COMMUNITY -> de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_main_menu_user

            else -> 0
        }
    }

    /**
     * Wraps createFragment for items from registered menus. It records whether the item sits in
     * the bottom bar and adds the icon ids found by getIconResources. For example, the third
     * bottom-bar item looks up menu__bottom_bar__2__icon and its _selected variant.
     */
    private fun buildFragment(
            menuItem: MenuItem,
            itemType: MainMenuType,
            config: JsonNode?
    ): ToolbarFragment? {

        val isBottomBarItem = isBottomBarItem(menuItem.itemId)

        val fragment = createFragment(menuItem.title.toString(), itemType, config, isBottomBarItem)
                ?: return null

        // Modification for "bottom bar" conventions
        val fragmentArgs = fragment.arguments
                ?: error("lookupFragment must create a fragment with arguments")
        // createFragment assigns arguments to every fragment it returns, so the error above is
        // reached only if that stops holding.
        fragmentArgs.putBoolean("module_is_bottom_bar_item", isBottomBarItem)

        // Try to find icons by convention
        val icons = getIconResources(menuItem)
        // Index 0 holds the normal icon and index 1 the selected one. A resolved id of 0 is not
        // stored, so the icon keys appear only for ids other than 0.
        icons?.getOrNull(0)
                ?.let { it.takeIf { resId -> resId != 0x0 } }
                ?.let { fragmentArgs.putInt("module_menu_item_icon", it) }
        icons?.getOrNull(1)
                ?.let { it.takeIf { resId -> resId != 0x0 } }
                ?.let { fragmentArgs.putInt("module_menu_item_icon_selected", it) }

        fragment.arguments = fragmentArgs

        return fragment
    }

    /**
     * Project menus are always treated as not being in the bottom bar. A resolvable web URL
     * therefore opens a ContainerFragment, search uses the map-list path, and no icon or
     * bottom-bar keys are added.
     */
    fun createFragmentForMenu(menu: ProjectMenu): ToolbarFragment? {
        val config = MenuConfigMapper.toConfig(menu) ?: return null
        return createFragment(config.title, config.type, config.configuration, false)
    }

    /**
     * Every branch starts from fragmentArgs, which holds the title, may add keys specific to its
     * type, and then merges the whole Bundle into the fragment's own arguments, creating them if
     * absent. Arguments set by a factory method survive unless a key collides. Types not listed
     * fall to the empty else branch and give null.
     */
    private fun createFragment(
            title: String,
            itemType: MainMenuType,
            config: JsonNode?,
            isBottomBarItem: Boolean
    ): ToolbarFragment? {
        val fragmentArgs = Bundle().apply { putString("module_title", title) }
        var fragment: ToolbarFragment? = null

        when (itemType) {

            // A bottom-bar search screen ignores the config entirely. Anywhere else, the config's
            // parameters and views shape a map-list fragment.
            MainMenuType.SEARCH -> {

                if (isBottomBarItem) {
                    fragment = SearchModuleFragment.newInstance(null)
                    if (fragment.arguments == null) {
                        fragment.arguments = Bundle()
                    }
                    fragment.requireArguments().putAll(fragmentArgs)
                } else {
                    val views = parseViews(config)

                    val filterQueryBuilder = FilterQueryX.builder()
                    // path returns a missing node rather than null for an absent key, so the
                    // isArray check is what rejects a missing or non-array "parameters".
                    val parametersJson: JsonNode? = config?.path("parameters")
                    if (parametersJson != null && parametersJson.isArray) {
                        // Converts the JSON array into Parameter objects and drops null elements.
                        // Multi-value parameters accumulate values under their name, while all
                        // other parameters are set directly.
                        val mapper = ObjectMappers.getSharedValidatingMapper()
                        (mapper.convertValue(parametersJson, object : TypeReference<List<Parameter>>() {})
                                ?.filterNotNull() ?: emptyList())
                                .forEach {
                                    if (it.type === Parameter.Type.MULTI_VALUE) {
                                        filterQueryBuilder.addMultiValueParameterValue(it.name, it.value)
                                    } else {
                                        filterQueryBuilder.set(it.name, it.value)
                                    }
                                }
                    }

                    // The interaction is captured only if runOnMapInteraction calls back before it
                    // returns. Otherwise the variable is still null when the fragment is built.
                    var interaction: MapBoxFragment.MapInteraction? = null
                    mapDelegate?.runOnMapInteraction { i -> interaction = i }

                    fragment = OoiNavigator.createMapListFragment(interaction, filterQueryBuilder.build(), views.toTypedArray())
                    if (fragment.arguments == null) {
                        fragment.arguments = Bundle()
                    }
                    fragment.requireArguments().putAll(fragmentArgs)
                }
            }

            // This branch, like the other short branches below, passes only the title to its
            // fragment and never reads the config.
            MainMenuType.TRACK_RECORDER -> {
                fragment = TrackRecorderModuleFragment.newInstance(context = context)
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.DISCOVER_PAGE -> {
                fragment = DiscoverTabsFragment()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.COMMUNITY -> {
                fragment = MyPageFragment.newInstance()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.SETTINGS_STATIC -> {
                fragment = SettingsFragment()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.EMERGENCY_CALL_STATIC -> {
                fragment = EmergencyCallFragment()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            // A missing config or "object_id" stores "unknown" as ooi_id. start_tab is added only
            // when present, because asText(null) on a missing node returns null. Both keys reach
            // the fragment because they are added before the merge.
            MainMenuType.OOI_DETAILS -> {
                fragment = OoiDetailsFragment()

                val objectId = config?.path("object_id")?.asText("unknown") ?: "unknown"
                fragmentArgs.putString("ooi_id", objectId)

                val startTab = config?.path("start_tab")?.asText(null)
                if (null != startTab) {
                    fragmentArgs.putString("start_tab", startTab)
                }

                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.SNIPPETS -> {
                val views = parseViews(config)
                // get, unlike path, returns null for an absent "object_ids", which orEmpty turns
                // into an empty list. Each element is added as text, so a numeric 42 becomes "42".
                val objectIds = config?.get("object_ids")?.let { objectIdsNode ->
                    ArrayList<String>().let { list ->
                        for (node in objectIdsNode) {
                            node.asText()?.let { value -> list.add(value) }
                        }
                        list
                    }
                }
                // The title is passed to the factory and also stored under module_title by the
                // merge that follows.
                fragment = MapListModuleFragment.newInstanceWithViews(title, false, views.toTypedArray(),
                        SnippetListFragment.newBuilder().setDataSourceIds(objectIds.orEmpty()))
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.WEB_PAGE -> {
                // A missing "url" gives an empty string, which goes to the intent factory and, on
                // the web view path, to WebViewModuleFragment.
                val url = config?.get("url")?.asText("") ?: ""

                val intent = IntentFactory.createResolvableViewIntentFromString(context, url)

                // When we have an intent to resolve but we're not a bottom bar item, we must not embed
                // the webpage but launch the intent
                if (intent != null && !isBottomBarItem) {
                    fragment = ContainerFragment()
                    fragmentArgs.putParcelable("intent", intent)
                    if (fragment.arguments == null) {
                        fragment.arguments = Bundle()
                    }
                    fragment.requireArguments().putAll(fragmentArgs)
                } else {
                    // Bottom-bar items always embed the page, and so do other items whose URL
                    // produced no intent.
                    fragment = WebViewModuleFragment()
                    fragmentArgs.putString("url", url)
                    if (fragment.arguments == null) {
                        fragment.arguments = Bundle()
                    }
                    fragment.requireArguments().putAll(fragmentArgs)
                }
            }

            MainMenuType.CATEGORY_TREE -> {
                fragment = CategoryTreeFragment()

                // When config is null, null is passed on. When "categories" is absent, the missing
                // node iterates as empty and an empty list is passed. An entry is kept only when
                // OoiType.from gives a type and "id" has text, so an entry without "id" is
                // dropped.
                val categories = config?.path("categories")?.let { categoriesNode ->
                    ArrayList<Pair<OoiType, String>>().let { list ->
                        for (node in categoriesNode) {
                            (OoiType.from(node.path("ooi_type").asText(null)))?.let { type ->
                                node.path("id").asText(null)?.let { id ->
                                    Pair.create(type, id)
                                }
                            }?.let { pair ->
                                list.add(pair)
                            }
                        }
                        list
                    }
                }
                CategoryTreeFragment.putCategories(fragmentArgs, categories)

                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.PORTAL_PAGES_STATIC -> {
                // LinkedHashMap keeps the pages in insertion order. Because the keys are localized
                // captions, two pages whose captions are identical would end up as one entry.
                val pages = LinkedHashMap<String, ProjectModuleX.PortalPage>()

                pages[context.getString(R.string.menu_imprint)] = ProjectModuleX.PortalPage.IMPRINT
                pages[context.getString(R.string.menu_privacy)] = ProjectModuleX.PortalPage.PRIVACY
                pages[context.getString(R.string.menu_terms_and_conditions)] = ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS
                pages[context.getString(R.string.menu_map_copyright)] = ProjectModuleX.PortalPage.MAP_COPYRIGHT
                pages[context.getString(R.string.menu_image_handling)] = ProjectModuleX.PortalPage.IMAGE_HANDLING

                // Pro upgrades
                if (PurchaseSettings.isProUpgradesEnabled(context)) {
                    pages[context.getString(R.string.menu_customer_information)] = ProjectModuleX.PortalPage.CUSTOMER_INFORMATION
                    pages[context.getString(R.string.menu_right_of_revocation)] = ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION
                }

                // The OAX instance only builds the portal page URLs and is cancelled once every
                // item has been mapped.
                val oax = OAX(context)
                val items = pages.map { (caption, page) ->
                    val args = Bundle()
                    args.putString("url", oax.projectX().portalPageUrl(page))
                    // The privacy page opens PrivacySettingsFragment with its URL, and every other
                    // page opens a WebViewModuleFragment.
                    when (page) {
                        ProjectModuleX.PortalPage.PRIVACY -> GenericItemsFragment.createFragmentItem(caption,
                                null, PrivacySettingsFragment::class.java, args, false)
                        else -> GenericItemsFragment.createFragmentItem(caption,
                                null, WebViewModuleFragment::class.java, args, false)
                    }
                }
                oax.cancel()

                fragment = GenericItemsFragment()
                fragmentArgs.putParcelableArray("items", items.toTypedArray())
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.SUBMENU -> {
                // Each object in "items" needs a type that parses and a textual "name". It is
                // built by calling createFragment recursively with its "config" node, and that
                // fragment's class and arguments become a list entry. Entries that are not
                // objects, lack these fields or give no fragment are skipped. For example,
                // {"type":"map","name":"Map"} becomes a map-list search entry titled "Map", and a
                // nested SUBMENU recurses again.
                val items = config?.path("items")?.let { itemsNode ->
                    val list = mutableListOf<GenericItemsFragment.GenericItem>()
                    for (node in itemsNode) {
                        val item = when {
                            node.isObject -> {
                                parseItemType(node.path("type").textValue())?.let { type ->
                                    node.path("name").textValue()?.let { name ->
                                        createFragment(name, type, node.path("config"), false)?.let { f ->
                                            GenericItemsFragment.createFragmentItem(name,
                                                    null, f.javaClass, f.arguments, true)
                                        }
                                    }
                                }
                            }
                            else -> null
                        }
                        item?.let { list.add(item) }
                    }
                    list
                } ?: listOf()
                fragment = GenericItemsFragment()
                fragmentArgs.putParcelableArray("items", items.toTypedArray())
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            // The impression is tracked every time this fragment is created. The views listed in
            // the config are used when there are any; otherwise both map and list are offered.
            MainMenuType.AVALANCHE_REPORTS -> {
                Analytics.trackFeatureImpression(Analytics.FeatureImpression.AVALANCHE_REPORT)
                fragment = MapListModuleFragment()
                fragmentArgs.putAll(SnippetListFragment.newBuilder()
                        .setAvalancheReportQuery(AvalancheReportQuery.builder().build(), 2500)
                        .toBundle())
                val views = parseViews(config)
                if (views.isNotEmpty()) {
                    MapListModuleFragment.storeViewItems(fragmentArgs, "navigation_view_items", views)
                } else {
                    MapListModuleFragment.storeViewItems(fragmentArgs, "navigation_view_items",
                            setOf(NavigationViewItem.MAP, NavigationViewItem.LIST))
                }
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.PROJECT_BASKETS -> {
                val selectionNode = config?.path("selection")

                // Defaults to RECOMMENDED when that string resource exists and is non-empty,
                // otherwise to TOP. A "selection" in the config overrides the default whenever
                // Selection.from returns a value.
                val defaultSelection = stringResource(context, "app__associated_site")
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            ProjectBasketsQuery.Selection.RECOMMENDED
                        } ?: ProjectBasketsQuery.Selection.TOP

                val selection = ProjectBasketsQuery.Selection.from(selectionNode?.asText(""))

                fragment = MapListModuleFragment()
                fragmentArgs.putAll(SnippetListFragment.newBuilder()
                        .setProjectBasketsQuery(ProjectBasketsQuery.builder()
                                .selection(selection ?: defaultSelection)
                                .build())
                        .toBundle())
                // Only the list view is offered for this type.
                MapListModuleFragment.storeViewItems(fragmentArgs,
                        "navigation_view_items", setOf(NavigationViewItem.LIST))
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.CONTENT_TYPES -> {
                fragment = OoiPickerModule.create()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.CHALLENGES_PAGE -> {
                fragment = ChallengesModuleFragment()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.SOCIAL_GROUPS_PAGE -> {
                fragment = SocialGroupsFragment.newInstance()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.TEAM_ACTIVITIES_PAGE -> {
                fragment = TeamActivitiesFragment.create()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            MainMenuType.ROUTE_PLANNER -> {
                fragment = MidaLorFragment.newInstance()
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle()
                }
                fragment.requireArguments().putAll(fragmentArgs)
            }

            else -> {
            }
        }

        // Null here means the type had no branch, and callers pass that null on.
        return fragment
    }

    /**
     * @return Res ids of the icon and the selected icon, or null if the item is in none of the known menus
     */
    @DrawableRes
    fun getIconResources(menuItem: MenuItem): IntArray? {
        // Icons are looked up by convention: @drawable/menu__<menu>__<position>__icon
        // (Position is zero-based)
        // And the selected version has "_selected" appended

        val bottomBar = menus[R.menu.appbuilder__menu__bottom_bar]
        // The main and activities menus are looked up by name and used only when they exist and
        // were registered, so otherwise only the bottom bar is searched.
        val main = resourceIdOrNull(context, "appbuilder__menu__main", "menu")?.let { menus[it] }
        val activities = resourceIdOrNull(context, "appbuilder__menu__activities", "menu")?.let { menus[it] }
        // The keys are the menu names that appear in the drawable naming convention.
        val possible = mutableMapOf<String, Menu>()

        // Look for the menu item in the different menus
        bottomBar?.let { possible["bottom_bar"] = bottomBar }
        main?.let { possible["main"] = main }
        activities?.let { possible["activities"] = activities }

        // Insertion order searches the bottom bar first, then main, then activities, and the first
        // position that matches wins. The array is returned as soon as the item is found, whatever
        // the two drawable lookups yield.
        for ((menuConvention, menu) in possible) {
            menu.size().let { size ->
                for (i in 0..size - 1) {
                    if (menu.getItem(i).itemId == menuItem.itemId) {
                        val convention = "menu__${menuConvention}__${i}__icon"
                        return intArrayOf(
                                resourceId(context, convention, "drawable"),
                                resourceId(context, "${convention}_selected", "drawable"))
                    }
                }
            }
        }
        return null
    }

    /**
     * "map" is an alias for SEARCH. Every other string, including null, is passed to fromRawValue.
     */
    private fun parseItemType(itemType: String?): MainMenuType? {
        return if (itemType == "map") MainMenuType.SEARCH
        else MainMenuType.fromRawValue(itemType)
    }

    /**
     * Only a non-blank string that parses to a JSON object gives a node. For example,
     * "{\"url\":\"x\"}" gives an ObjectNode, while "[1,2]", blank text or null give null, and a
     * parse error is printed and also gives null.
     */
    private fun parseConfig(config: String?): ObjectNode? {
        config ?: return null
        return if (!config.isBlank()) {
            try {
                val dataNode = ObjectMapper().readTree(config)
                if (dataNode is ObjectNode) {
                    dataNode
                } else null
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        } else null
    }

    /**
     * Replaces any earlier delegate. Passing null makes later search fragments get a null map
     * interaction.
     */
    fun setMapDelegate(mapDelegate: ToolbarFragment.MapHandler?) {
        this.mapDelegate = mapDelegate
    }

    /**
     * Acts on every item of the given type in every registered menu, including hidden or disabled
     * ones. With configToMatch, only items whose second array entry parses to an equal ObjectNode
     * change, so an item without a config never matches. Enabled state follows visibility, and
     * listeners are called once for each menu in which at least one item's visibility flipped.
     */
    fun setItemsVisible(
            mainMenuItem: MainMenuType,
            configToMatch: ObjectNode?,
            visible: Boolean
    ) {
        for (menu in menus.values) {
            val changed = menu.iterator().run {
                var hasChanged = false
                forEach { menuItem ->
                    val configArrayId = getConfigArrayId(menuItem.itemId)
                    if (configArrayId == 0) {
                        return@forEach
                    }

                    val items = context.resources.getStringArray(configArrayId)
                    val itemType = parseItemType(items.getOrNull(0)) ?: return@forEach
                    if (itemType != mainMenuItem) {
                        return@forEach
                    }

                    if (configToMatch != null) {
                        // takeIf guards against arrays that have no second entry before index 1 is
                        // read.
                        val config = items.takeIf { items.size > 1 }?.let { parseConfig(it[1]) }
                        if (configToMatch == config) {
                            // Only a change in visibility counts toward notifying listeners. A
                            // change in enabled state alone does not.
                            if (menuItem.isVisible != visible) hasChanged = true
                            menuItem.isVisible = visible
                            menuItem.isEnabled = visible
                        }
                    } else {
                        if (menuItem.isVisible != visible) hasChanged = true
                        menuItem.isVisible = visible
                        menuItem.isEnabled = visible
                    }
                }

                hasChanged
            }
            // Notify listeners only if something has actually changed
            if (changed) {
                listeners.forEach { listener -> listener.onMenuChanged(menu) }
            }
        }
    }

    /**
     * True for SEARCH, which includes items whose array says "map", and for ROUTE_PLANNER. False
     * when the id is not found.
     */
    fun isMapOrRoutePlanner(menuItemId: Int): Boolean {
        val menuItemType = getItemType(menuItemId)
        return menuItemType == MainMenuType.SEARCH || menuItemType == MainMenuType.ROUTE_PLANNER
    }

    fun isMenuSupported(menu: ProjectMenu): Boolean {
        return MenuConfigMapper.isSearchable(menu)
    }

    /**
     * An icon the item already has is kept. Types with no default icon stay without one.
     */
    private fun applyDefaultIcon(menuItem: MenuItem, itemType: MainMenuType) {

        if (menuItem.icon != null) {
            return
        }

        getIconResource(itemType).takeIf { resId -> resId != 0 }?.let { resId ->
            menuItem.setIcon(resId)
        }
    }

    /**
     * For each matching item in every menu, a non-null title or icon replaces the current value,
     * while null restores the value from the copy kept by registerMenu. If that copy lacks the
     * item, the current value stays. Listeners are not notified.
     */
    fun updateItems(itemType: MainMenuType, newTitle: String?, newIcon: Drawable?) {

        for ((menuId, menu) in menus) {
            menu.iterator().forEach { menuItem ->

                val configArrayId = getConfigArrayId(menuItem.itemId)
                if (configArrayId == 0) {
                    return@forEach
                }

                val items = context.resources.getStringArray(configArrayId)
                val type = parseItemType(items.getOrNull(0)) ?: return@forEach
                if (type != itemType) {
                    return@forEach
                }

                if (newTitle == null) {
                    // Try to reset to the default
                    defaultMenus[menuId]?.findItem(menuItem.itemId)?.let { defaultItem ->
                        menuItem.title = defaultItem.title
                    }
                } else {
                    menuItem.title = newTitle
                }

                if (newIcon == null) {
                    // Try to reset to the default
                    defaultMenus[menuId]?.findItem(menuItem.itemId)?.let { defaultItem ->
                        menuItem.icon = defaultItem.icon
                    }
                } else {
                    menuItem.icon = newIcon
                }
            }
        }
    }

    /**
     * Called by setItemsVisible with the live menu whose item visibility just changed.
     */
    interface MenuChangeListener {
        fun onMenuChanged(menu: Menu)
    }

    companion object {
        /**
         * Reads the config's "views" array. A missing config or key gives an empty set, and
         * entries other than map or list in any letter case are ignored. For example,
         * ["MAP","list","grid"] gives MAP and LIST.
         */
        private fun parseViews(node: JsonNode?): Set<NavigationViewItem> {
            val viewsJson = node?.path("views") ?: return emptySet()

            val views = mutableSetOf<NavigationViewItem>()
            for (viewJson in viewsJson) {
                val view = viewJson.asText(null) ?: continue
                if (view.equals("map", ignoreCase = true)) {
                    views.add(NavigationViewItem.MAP)
                } else if (view.equals("list", ignoreCase = true)) {
                    views.add(NavigationViewItem.LIST)
                }
            }
            return views
        }
    }
}
