/*
 * Shows a vertical list of menu rows built from the menus published by MenuViewModel, keeping only
 * group menus whose names were passed in the fragment arguments. The factory methods store those
 * names as strings, onCreate parses them back, onCreateView binds the loading view, container and
 * bottom divider, and onActivityCreated observes the menus. Each emission clears and rebuilds the
 * container through the recursive addMenuItem, or switches to an error state with a reload action
 * when the list is null. Icons arrive asynchronously through Glide, and taps on leaf rows go to
 * the listener.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView

import app.ui.binding.LayoutHolder
import display.DensityUtils
import app.viewmodel.MenuViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.stringResource

/**
 * Menu presenter
 */
class RemoteMenuFragment : BaseFragment() {

    /**
     * Receives taps on non-group rows; while it is null, taps do nothing.
     */
    @BaseFragment.Delegate
    var listener: MenuSelectionListener? = null

    interface MenuSelectionListener {
        fun onMenuSelected(fragment: RemoteMenuFragment, menu: Menu)
    }

    private lateinit var viewModel: MenuViewModel

    private var loadingStateView: LoadingStateView? = null
    private var menuContainer: LinearLayoutCompat? = null
    private var dividerBottom: View? = null

    /**
     * Holds at least one name once onCreate has run.
     */
    private lateinit var visibleMenuNames: List<GroupMenu.Name>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(MenuViewModel::class.java)

        // Missing arguments and strings that GroupMenu.Name.from cannot parse both yield an empty
        // list, which becomes null and then HAMBURGER_MENU; for example ["unknown"] ends up as
        // [HAMBURGER_MENU].
        visibleMenuNames =
            (arguments
                ?.getStringArray(ARG_VISIBLE_MENU_NAMES)
                ?.asIterable() ?: emptyList())
                .mapNotNull { GroupMenu.Name.from(it) }
                .ifEmpty { null } ?: listOf(GroupMenu.Name.HAMBURGER_MENU)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_remote_menu, inflater, container)

        // The fields are nullable, so all later access goes through safe calls.
        loadingStateView = holder.findView(R.id.loading_state) as LoadingStateView?
        menuContainer = holder.findView(R.id.menu_container) as LinearLayoutCompat?
        dividerBottom = holder.findView(R.id.divider_bottom)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the first emission arrives.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        // Each emission clears and rebuilds the container, so repeated emissions never pile up
        // rows. The divider is hidden first and shown again only if rows were added.
        viewModel.menus.observe(viewLifecycleOwner) { menus ->
            dividerBottom?.visibility = View.GONE

            menuContainer?.removeAllViews()

            menus?.let {
                loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)

                // A menu that is not a GroupMenu gives a null groupName, which the list of
                // non-null names never contains, so only matching groups pass.
                val menuItems =
                    menus.filter { visibleMenuNames.contains((it as? GroupMenu)?.groupName) }

                val selectableItemBackground = TypedValue().also {
                    requireContext().theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        it,
                        true
                    )
                }.resourceId

                // For a top-level group, only its items become rows, so the group's own title is
                // never shown; any other entry is added as a single row.
                for (menu in menuItems) {
                    if (menu.menuType == Menu.MenuType.GROUP) {
                        (menu as? GroupMenu)?.items?.let { items -> for (aMenu in items) addMenuItem(requireContext(), aMenu) }
                    } else {
                        addMenuItem(requireContext(), menu)
                    }
                }

                // Shows the bottom divider only when at least one view ended up in the container.
                dividerBottom?.visibility =
                    if (menuContainer != null && menuContainer!!.childCount > 0) View.VISIBLE else View.GONE
            } ?: run {
                // A null list counts as a failed load; the reload button asks the view model to
                // fetch again, which leads to a new emission.
                loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                loadingStateView?.setMessage(getString(NavigationR.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener {
                    viewModel.refresh()
                }
            }
        }
    }

    /**
     * Appends one row and recurses into group items. A group header gets a divider before it
     * (unless the container is empty or already ends in a divider) and one after its items. For
     * example, with [A] already present and group G holding B and C, the result is [A, Divider, G,
     * B, C, Divider]; a group added right after that adds no second divider before itself.
     */
    private fun addMenuItem(context: Context, menu: Menu) {

        // Resolves the theme's ripple attribute to a resource id, which is then loaded through an
        // AppThemeLight wrapper below.
        val selectableItemBackground = TypedValue().also {
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                it,
                true
            )
        }.resourceId

        // create the item
        val menuItem = TextView(context).apply {
            text = menu.title

            foreground = ContextCompat.getDrawable(ContextThemeWrapper(context, R.style.AppThemeLight), selectableItemBackground)

            // Group headers are gray and 13sp, and leaf items are black and 14sp.
            setTextColor(ContextCompat.getColor(requireContext(), if (menu.menuType == Menu.MenuType.GROUP)
                R.color.oa_gray_4b
            else
                NavigationR.color.oa_black
            ))

            setBackgroundResource(R.drawable.menu_item_background_ripple)
            compoundDrawablePadding = DensityUtils.dpToPx(context, 32f)

            setPaddingRelative(
                DensityUtils.dpToPx(context, 16f),
                DensityUtils.dpToPx(context, 12f),
                DensityUtils.dpToPx(context, 16f),
                DensityUtils.dpToPx(context, 12f)
            )

            gravity = Gravity.CENTER_VERTICAL

            setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                if (menu.menuType == Menu.MenuType.GROUP)
                    13f
                else
                    14f
            )
            // The style is applied only if a typeface comes back.
            Typeface.create("sans-serif-medium", Typeface.NORMAL)?.let {
                setTypeface(it, Typeface.NORMAL)
            }

        }

        (menu.icon?.iconClass)?.let { iconName ->
            val iconUrl = OAX(requireContext()).platformDataX().iconFontIconUrl(IconFontIconQuery
                .builder()
                .height(256)
                .name(iconName)
                .color(menuItem.currentTextColor)
                .density(IconFontIconQuery.Density.XXXDPI)
                .build())

            val iconSize = DensityUtils.dpToPx(requireContext(), 24f)

            OAGlide.with(menuItem)
                .load(iconUrl)
                .into(object : CustomTarget<Drawable>(iconSize, iconSize) {
                    // Puts the loaded drawable at the left end of the row.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        menuItem.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)
                    }

                    // Swaps in the placeholder, possibly null, so the row stops showing a drawable
                    // that Glide has released.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        menuItem.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null)
                    }
                })
        }

        if (menu.menuType == Menu.MenuType.GROUP && menuContainer?.childCount != 0) {
            // check if previous item is a divider
            val lastChild = menuContainer?.children?.lastOrNull()

            if (lastChild !is DividerView) {
                menuContainer?.addView(DividerView(context))
            }
        }

        // Every row spans the full width at a fixed height of 48dp.
        menuContainer?.addView(menuItem, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(requireContext(), 48f)))

        // Only leaf rows are clickable; group rows act as headers.
        if (menu.menuType != Menu.MenuType.GROUP) {
            menuItem.setOnClickListener {
                listener?.onMenuSelected(this@RemoteMenuFragment, menu)
            }
        } else {
            (menu as? GroupMenu)?.items?.forEach {
                addMenuItem(context, it) }
            menuContainer?.addView(DividerView(context))
        }
    }

    companion object {

        /**
         * Shared by forVisibleMenuNames, which writes the rawValue strings, and onCreate, which
         * reads them back with GroupMenu.Name.from.
         */
        private const val ARG_VISIBLE_MENU_NAMES = "visible_menu_names"

        @JvmStatic
        fun forMainMenu(context: Context): RemoteMenuFragment {
            // Looks up the identifier string by resource name, and falls back to HAMBURGER_MENU
            // when it does not parse to a name.
            val mainMenuNameString = stringResource(context, "menu__main_menu_identifier")
            val mainMenuName = GroupMenu.Name.from(
                mainMenuNameString
            )
            return forVisibleMenuNames(listOf(mainMenuName ?: GroupMenu.Name.HAMBURGER_MENU))
        }

        @JvmStatic
        fun forVisibleMenuNames(visibleMenuNames: List<GroupMenu.Name>): RemoteMenuFragment {
            val args = Bundle()
            args.putStringArray(ARG_VISIBLE_MENU_NAMES, visibleMenuNames.map { it.rawValue }.toTypedArray())

            val fragment = RemoteMenuFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
