/*
 * Lets the user edit a Basket's title and publish state and browse its entries. The create factory
 * puts a module title and an optional "ooi_id" into the arguments. onCreateView binds the title
 * field and publish switch and wires their listeners into the view model. Once the base class
 * loads a Basket, onDataLoaded fills those views and attaches the entries gallery, whose header
 * button opens a dialog listing the same entries. Title editing and deletion are both turned off
 * whenever the argument id or the loaded id parses as a BasketId.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Basket
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import dialogs.SnippetListDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.toTextsBuilder
import app.quadelia.EmptyStateModel
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditBasketViewModel
import app.viewmodel.EditOoiViewModel

/**
 * Implements SnippetGalleryFragment.HeaderListener so that the child gallery's header and
 * large-button clicks are routed back to this fragment.
 */
class BasketEditFragment : BaseOoiEditFragment<Basket, Basket.Builder>(), SnippetGalleryFragment.HeaderListener {

    /**
     * Stays null until onCreateView binds it, and stays null if the superclass returns no view, so
     * every use of it is null-safe.
     */
    private var basketTitleEdit: EditText? = null

    private var publishSwitch: Switch? = null

    override fun createViewModel(): EditOoiViewModel<Basket, Basket.Builder> {
        // ViewModelProvider(this) scopes the EditBasketViewModel to this fragment, so repeated
        // calls return the same instance while the fragment's store lives.
        return ViewModelProvider(this).get(EditBasketViewModel::class.java)
    }

    companion object BasketEditFragmentFactory {

        @JvmStatic
        @Keep
        fun create(ooiId: String? = null): BasketEditFragment {
            val fragment = BasketEditFragment()
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.newList)

            if (ooiId != null) {
                arguments.putString("ooi_id", ooiId)
            }

            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getCustomLayoutRes(): Int {
        return AppR.layout.layout_edit_basket
    }

    /**
     * Does nothing when data is null, so no views are filled and no gallery is added.
     */
    override fun onDataLoaded(data: Basket?) {
        data?.let { item ->
            setupTitleField()

            setupDeleteButton()

            TextViewHelper.setTextIfUnfocused(basketTitleEdit, item.texts?.long)

            publishSwitch?.let {
                // The switch is checked only when the workflow is PUBLISHED. A missing meta or
                // workflow leaves it unchecked.
                it.isChecked = item.meta?.workflow === Meta.WorkflowState.PUBLISHED
            }
            // Applies only when the dms flag is on and isOwnedContent reports the item as not
            // owned. In that case the switch is enabled only if the permissions contain PUBLISH,
            // and null meta or permissions disable it. Otherwise its enabled state is left as it
            // was.
            if (resources.getBoolean(R.bool.dms__enabled)
                && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(item)
            ) {
                publishSwitch?.let {
                    it.isEnabled = item.meta?.permissions?.contains(Permission.PUBLISH) == true
                }
            }

            // The tag lookup lets the gallery be added at most once, even though onDataLoaded runs
            // again on every reload. The gallery's search query is the basket id.
            if (childFragmentManager.findFragmentByTag("item_snippets_fragment") == null && canExecuteTransaction()) {
                childFragmentManager.beginTransaction().add(
                    AppR.id.edit_basket_items_fragment_container,
                    SnippetGalleryFragment.createBuilder()
                        .setTitle(getString(R.string.list_entries))
                        .setShowHeaderButton(true)
                        .setLargeButtonEnabled(true)
                        .setOptions(
                            SnippetListFragment.newBuilder()
                                .setMode(5)
                                .setSearchQuery(item.id)
                                .setBackgroundColor(R.color.oa_white)
                                .setNestedScrolling(false)
                                .setOrientation(0)
                                .setEmptyViewConfiguration(
                                    EmptyStateModel.newBuilder()
                                        .setText(getString(R.string.list_empty_title))
                                        .setHint(getString(R.string.list_empty_text))
                                        .build()
                                )
                                .setActionMenus(AppR.menu.delete_menu)
                        )
                        .build(),
                    "item_snippets_fragment"
                ).commit()
            }
        }
    }

    override val isTitleEditable: Boolean get() {
        // Only when neither the argument id nor the loaded id is a BasketId
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null
                && BasketsRepository.BasketId.asBasketId(viewModel.ooi.value?.id) == null
    }

    override val isMapEnabled: Boolean get() {
        return false
    }

    override val deleteLabelRes: Int get() {
        return R.string.alert_delete_collection_text
    }

    override val isDeleteVisible: Boolean get() {
        // Only when neither the argument id nor the loaded id is a BasketId
        return BasketsRepository.BasketId.asBasketId(arguments?.getString("ooi_id")) == null
                && BasketsRepository.BasketId.asBasketId(viewModel.ooi.value?.id) == null
    }

    override fun onEditGeometry() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the superclass inflates no view, no listeners are registered and null is returned.
        super.onCreateView(inflater, container, savedInstanceState)?.let { view ->
            val holder = LayoutHolder(view)

            basketTitleEdit = holder.findView(AppR.id.edit_text_long)
            registerTextWatcher(basketTitleEdit, object : SimpleTextWatcher() {
                override fun onAfterTextChanged(editable: Editable) {
                    // Each edit rebuilds the texts from the current data with only the long text
                    // replaced.
                    viewModel.update { currentData ->
                        texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                    }
                }
            })

            publishSwitch = holder.findView(AppR.id.switch_publish)
            registerCheckedListener(
                publishSwitch,
                createPublishSwitchListener {
                    // Returns a pair only when the loaded basket has zero items. A null ooi or
                    // null items compares null to 0, so it yields null.
                    val ooi = viewModel.ooi.value
                    if (ooi?.items?.size == 0) {
                        Pair(
                            getString(R.string.alert_title_publish_empty_collection),
                            true
                        )
                    } else null
                }
            )

            return holder.view
        }

        return null
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment) {
        // No action
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        // Without a loaded basket id there is nothing to query, so no dialog is shown.
        val basketId = viewModel.ooi.value?.id ?: return

        val offlineDialog = SnippetListDialogFragment.newInstance(
            getString(R.string.edit),
            SnippetListFragment.newBuilder()
                .setMode(2)
                .setSearchQuery(basketId)
                .setBackgroundColor(R.color.oa_white)
                .setEmptyViewConfiguration(
                    EmptyStateModel.newBuilder()
                        .setText(getString(R.string.list_empty_title))
                        .setHint(getString(R.string.list_empty_text))
                        .build()
                )
                .setActionMenus(AppR.menu.delete_menu)
        )
        // The dialog lists the entries of the same basket id that the embedded gallery uses.
        delegate.show(offlineDialog, null)
    }

}
