/*
 * Builds a screen of create actions in three sections: a list of recently used type and category
 * pairs, and two three-column grids whose tiles depend on the signed-in user's create permissions.
 * onCreateView builds the views and sets every section busy. It fills the recent list at once from
 * RecentlyUsedStore and leaves the two grids busy until the user observer set up in
 * onActivityCreated delivers a user. Between onStart and onStop, preference changes reload the
 * recent list. Taps from either adapter go to openCreate, which resolves an OoiType and checks the
 * permission again before opening an edit screen through delegate.
 */
package com.zendelix.showcase.modules

import app.adapters.LocationGridAdapter
import app.adapters.RecentlyCreatedAdapter
import app.adapters.SpaceItemDecoration
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.paging.TreeItemAdapter
import app.extensions.getPermissionsFor
import app.ui.MembershipGates.observeUser
import display.DensityUtils
import app.viewmodel.SharedUserViewModel

class CreateLocationFragment : ToolbarFragment(),
    LocationGridAdapter.ElementListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    RecentlyCreatedAdapter.ItemListener {

    companion object {
        @JvmStatic
        fun newInstance(context: Context): CreateLocationFragment {
            val bundle = Bundle()
            bundle.putString(
                "module_title",
                context.getString(com.zendelix.navigation.R.string.trailmanagement_createlocation_title)
            )
            val fragment = CreateLocationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Decides which grid tiles a section offers for a given user; the constructor value is not
     * read in the code shown here.
     */
    enum class SectionType(private val value: Int) {

        RECENT(1),
        MY_CONTENT(2),
        TRAIL_MANAGEMENT(3);

        /**
         * Builds a fresh list each call in a fixed order. A null user gets an empty list for
         * RECENT and TRAIL_MANAGEMENT but [BASKET] for MY_CONTENT. A user who can only create
         * conditions gets [BASKET, CONDITIONS] and an empty trail management list.
         */
        fun permittedElements(user: User?): List<LocationGridAdapter.Companion.Element> {
            return when (this) {
                RECENT -> listOf()
                MY_CONTENT -> {
                    mutableListOf<LocationGridAdapter.Companion.Element>().apply {
                        if (user != null) {
                            // The "== true" comparison counts a null permission set as no
                            // permission, so the tile is left out.
                            if (user.getPermissionsFor(OoiType.POI)?.contains(Permission.CREATE_OF) == true) {
                                add(LocationGridAdapter.Companion.Element.POI)
                            }
                        }
                        // BASKET is added with no user or permission check, so the my content grid
                        // always has at least one tile.
                        add(LocationGridAdapter.Companion.Element.BASKET)
                        if (user != null) {
                            if (user.getPermissionsFor(OoiType.CONDITION)?.contains(Permission.CREATE_OF) == true) {
                                add(LocationGridAdapter.Companion.Element.CONDITIONS)
                            }
                        }
                    }
                }
                TRAIL_MANAGEMENT -> {
                    mutableListOf<LocationGridAdapter.Companion.Element>().apply {
                        if (user != null) {
                            if (user.getPermissionsFor(OoiType.FACILITY)?.contains(Permission.CREATE_OF) == true) {
                                add(LocationGridAdapter.Companion.Element.FACILITY)
                            }
                        }
                        if (user != null) {
                            if (user.getPermissionsFor(OoiType.TASK)?.contains(Permission.CREATE_OF) == true) {
                                add(LocationGridAdapter.Companion.Element.TASK)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These fields are null until onCreateView assigns them, and every use goes through a safe
     * call, so work done before the views exist is skipped silently.
     */
    private var myContentAdapter: LocationGridAdapter? = null
    private var trailManagementAdapter: LocationGridAdapter? = null
    private var recentAdapter: RecentlyCreatedAdapter? = null

    private var myContentRecycler: RecyclerView? = null
    private var trailManagementRecycler: RecyclerView? = null
    private var recentRecycler: RecyclerView? = null
    private var recentlyUsedTitle: TextView? = null

    private var myContentLoading: LoadingStateView? = null
    private var trailManagementLoading: LoadingStateView? = null
    private var recentlyLoading: LoadingStateView? = null

    override fun onElementSelected(element: LocationGridAdapter.Companion.Element) {
        openCreate(element = element)
    }

    /**
     * Called for a tap on a recent entry; the stored category is passed on so the edit screen can
     * start with it.
     */
    override fun onItemSelected(
        category: Category?,
        type: OoiType
    ) {
        openCreate(otherElement = type, category = category)
    }

    /**
     * The observer is registered after onCreateView has built the adapters, so each user emission
     * replaces both grids' tiles and clears their busy indicators. A later permission change
     * redraws the grids the same way.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        SharedUserViewModel.userFor(this).observe(this.getLifecycleOwner()) { user ->
            myContentAdapter?.setElements(SectionType.MY_CONTENT.permittedElements(user))
            myContentLoading?.setState(LoadingStateView.LoadingState.IDLE)

            trailManagementAdapter?.setElements(SectionType.TRAIL_MANAGEMENT.permittedElements(user))
            trailManagementLoading?.setState(LoadingStateView.LoadingState.IDLE)
        }

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_create_location, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        // Requests category trees for every OoiType value; the result is not read in this method.
        OAX(requireContext()).category().loadTrees(OoiType.values().toList())

        myContentLoading = holder.findView(R.id.loading_indicator_my_content)
        trailManagementLoading = holder.findView(R.id.loading_indicator_trail_management)
        recentlyLoading = holder.findView(R.id.loading_indicator_recently)

        // All three sections start busy. The recent section is cleared at the end of this method
        // because its data is read synchronously, while the grids wait for the user observer.
        myContentLoading?.setState(LoadingStateView.LoadingState.BUSY)
        trailManagementLoading?.setState(LoadingStateView.LoadingState.BUSY)
        recentlyLoading?.setState(LoadingStateView.LoadingState.BUSY)

        // 8 dp converted to pixels for the current screen density; the value spaces the tiles in
        // both grids.
        val spacing = DensityUtils.dpToPx(requireContext(), 8f)

        recentAdapter = RecentlyCreatedAdapter(this)
        recentAdapter?.setListener(this)

        recentlyUsedTitle = holder.findView(R.id.text_recently_used)
        recentRecycler = holder.findView(R.id.recycler_view_recently_used)
        recentRecycler?.addItemDecoration(
            TreeItemAdapter(
                requireContext(),
                // A 1 dp line between the rows.
                DisplayOptions
                    .newBuilder()
                    .setTextSize(1)
                    .setDrawablePadding(1)
                    .setVerified(true)
                    .build(),
                arrayOf()
            )
        )
        recentRecycler?.layoutManager = LinearLayoutManager(context)
        recentRecycler?.adapter = recentAdapter

        myContentAdapter = LocationGridAdapter(this)
        myContentAdapter?.setListener(this)

        myContentRecycler = holder.findView(R.id.recycler_view_my_content)
        myContentRecycler?.addItemDecoration(SpaceItemDecoration(spacing))
        myContentRecycler?.layoutManager = GridLayoutManager(context, 3)
        myContentRecycler?.adapter = myContentAdapter

        trailManagementAdapter = LocationGridAdapter(this)
        trailManagementAdapter?.setListener(this)

        trailManagementRecycler = holder.findView(R.id.recycler_view_trail_management)
        trailManagementRecycler?.addItemDecoration(SpaceItemDecoration(spacing))
        trailManagementRecycler?.layoutManager = GridLayoutManager(context, 3)
        trailManagementRecycler?.adapter = trailManagementAdapter

        // The recent section is shown only when the store holds at least one entry; otherwise its
        // title and list are hidden.
        val recentlyUsedStore = RecentlyUsedStore(requireContext())
        val recentlyUsed = recentlyUsedStore.getRecentlyUsed()
        if (recentlyUsed.isNotEmpty()) {
            recentRecycler?.visibility = View.VISIBLE
            recentlyUsedTitle?.visibility = View.VISIBLE
            recentAdapter?.setRecentlyUsed(recentlyUsed)
        } else {
            recentlyUsedTitle?.visibility = View.GONE
            recentRecycler?.visibility = View.GONE
        }

        recentlyLoading?.setState(LoadingStateView.LoadingState.IDLE)

        markInsetsHandled(holder.view)
        return holder.view
    }

    /**
     * Any change to the store's preferences file reloads the full recent list into the adapter,
     * whatever the key. The title and list visibility is not changed here.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        recentAdapter?.setRecentlyUsed(RecentlyUsedStore.getRecentlyUsed(requireContext()))
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered in onStart and removed in onStop, so recent list updates
        // arrive only while the fragment is started.
        RecentlyUsedStore.registerListener(requireContext(), this)
    }

    override fun onStop() {
        RecentlyUsedStore.unregisterListener(requireContext(), this)
        super.onStop()
    }

    /**
     * Either a grid element or a raw OoiType selects what to create. A non-null element wins, and
     * if both are null the method returns without doing anything.
     */
    fun openCreate(
        element: LocationGridAdapter.Companion.Element? = null,
        otherElement: OoiType? = null,
        category: Category? = null
    ) {

        // Maps each grid tile to its OoiType; for example, CONDITIONS becomes OoiType.CONDITION.
        val type = element?.let {
            when (element) {
                LocationGridAdapter.Companion.Element.POI -> OoiType.POI
                LocationGridAdapter.Companion.Element.BASKET -> OoiType.BASKET
                LocationGridAdapter.Companion.Element.CONDITIONS -> OoiType.CONDITION
                LocationGridAdapter.Companion.Element.FACILITY -> OoiType.FACILITY
                LocationGridAdapter.Companion.Element.TASK -> OoiType.TASK
            }
        } ?: otherElement ?: return

        // The permission is checked again against the observed user when the tap is handled, so a
        // tile shown for an earlier user opens nothing if the permission has since gone.
        observeUser(this) { user ->

            when (type) {
                OoiType.POI -> {
                    if (user != null) {
                        if (user.getPermissionsFor(OoiType.POI)?.contains(Permission.CREATE_OF) == true) {
                            delegate.open(
                                EditPoiModuleFragment.newInstance(category = category),
                                null
                            )
                        }
                    }
                }
                // BASKET opens without a user check, which matches its unconditional tile in
                // permittedElements.
                OoiType.BASKET -> {
                    delegate.open(
                        BasketEditFragment.create(),
                        null
                    )
                }
                OoiType.CONDITION -> {
                    if (user != null) {
                        if (user.getPermissionsFor(OoiType.CONDITION)?.contains(Permission.CREATE_OF) == true) {
                            delegate.open(
                                EditConditionModuleFragment.create(category = category),
                                null
                            )
                        }
                    }
                }
                OoiType.FACILITY -> {
                    if (user != null) {
                        if (user.getPermissionsFor(OoiType.FACILITY)?.contains(Permission.CREATE_OF) == true) {
                            delegate.open(
                                EditFacilityModuleFragment.newInstance(category = category),
                                null
                            )
                        }
                    }
                }
                OoiType.TASK -> {
                    if (user != null) {
                        if (user.getPermissionsFor(OoiType.TASK)?.contains(Permission.CREATE_OF) == true) {
                            delegate.open(
                                TaskEditFragment.create(),
                                null
                            )
                        }
                    }
                }
                else -> {}
            }

        }
    }

}
