/*
 * Lists the user's private zones in a grid and deletes one after a confirmation dialog. onCreate
 * gets the view model and decides whether this is a fresh start, onCreateView builds the list and
 * adapter, and onActivityCreated subscribes to user data, whose emissions reach onChanged.
 * onChanged refreshes the adapter and, on the first delivery after a fresh start with no zones,
 * opens SyvaVanEditFragment directly. A delete tap goes from the adapter to showDeleteDialog,
 * which stores the position as the dialog's tag. onClick reads that tag back and calls removeZone.
 */
package app.syvavan

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.paging.TreeItemAdapter
import app.viewmodel.SyvaVanViewModel
import com.zendelix.navigation.R as NavR
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.skyline.R as SkylineR
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.ui.binding.LayoutHolder

class PrivateZonesFragment : ToolbarFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: SyvaVanViewModel
    private var recyclerView: RecyclerView? = null
    private var adapter: PrivateZonesAdapter? = null
    private var firstLoad = true

    /**
     * The list position travels as the dialog's single string tag, so onClick can recover it once
     * the dialog reports a button.
     */
    private fun showDeleteDialog(position: Int) {
        val confirmation = AlertDialogFragment.builder()
                .setTitle(getString(NavR.string.delete_from_account))
                .setMessage(getString(NavR.string.delete_privacy_zone))
                .setPositiveButton(getString(NavR.string.ok))
                .setNegativeButton(getString(NavR.string.cancel))
                .setTags(listOf(position.toString()))
                .build()

        // The fixed tag keeps a second confirmation from stacking and is the key onClick
        // dispatches on.
        showDialogIfAbsent(confirmation, "delete_private_zone_tag")
    }

    /**
     * The dialog is dismissed for either button, and only the positive button deletes. The first
     * tag holds the position written by showDeleteDialog, and a missing tag list skips the
     * removal.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            "delete_private_zone_tag" -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    val index = fragment.getTags()?.firstOrNull()?.toInt()
                    index?.let { viewModel.removeZone(it) }
                }
            }
        }
    }

    override fun onChanged(user: User?) {
        // A null user or null settings give an empty list, so the adapter is always updated.
        adapter?.setPrivateZones(user?.accountSettings?.privateZones ?: emptyList())

        // Only the first delivery after a fresh creation may open the editor. Clearing the flag
        // after any delivery keeps later empty lists, such as after deleting the last zone, from
        // navigating.
        if (firstLoad) {
            if (user?.accountSettings?.privateZones.isNullOrEmpty()) {
                delegate.showFragment(SyvaVanEditFragment.newInstance(), null)
            }
        }

        firstLoad = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observation starts here, after onCreate has assigned viewModel, and each emission calls
        // onChanged.
        viewModel.getUserData()
                .observe(getLifecycleOwner(), this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SyvaVanViewModel::class.java)

        // A restored instance starts with firstLoad false, so recreation does not reopen the
        // editor.
        firstLoad = savedInstanceState == null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_private_zones_module, inflater, container)

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        recyclerView = holder.findView<RecyclerView>(SkylineR.id.recycler_view)?.apply {
            // adapter is assigned further down, so on the first view creation this reads null and
            // uses one span. A recreated view picks up the previous adapter's spanCount.
            val layoutManager = GridLayoutManager(requireContext(), this@PrivateZonesFragment.adapter?.spanCount() ?: 1)
            setLayoutManager(layoutManager)
        }
        recyclerView?.apply {
            val displayOptions = DisplayOptions.newBuilder().setTextSize(4).build()
            addItemDecoration(TreeItemAdapter(requireContext(), displayOptions, emptyArray()))
        }

        // A new adapter is made on each view creation, and its delete listener routes the tapped
        // position to the confirmation dialog.
        adapter = PrivateZonesAdapter(requireActivity()).apply {
            setOnDeleteListener { position -> showDeleteDialog(position) }
        }
        recyclerView?.adapter = adapter

        markInsetsHandled(holder.view)

        return holder.view
    }

    companion object {

        @JvmStatic
        fun newInstance(): PrivateZonesFragment {
            val bundle = Bundle()
            // The title and toolbar menu are handed over as resource ids under these argument
            // keys.
            bundle.putInt("module_title_id", NavR.string.title_privacy_privacyZones)
            bundle.putInt("module_toolbar_menu_id", R.menu.create_private_zone_menu)
            val fragment = PrivateZonesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
