package purchase

import com.zendelix.showcase.framework.BaseFragment

/**
 * Interface for binding to the view of the billing client.
 *
 * @see BillingViewModel
 */
interface BillingViewBinder {

    /**
     * Bind or update the view to the billing state.
     *
     * @param fragment The fragment providing the view lifecycle
     * @param viewModel The billing view model to observe
     */
    fun bind(fragment: BaseFragment, viewModel: BillingViewModel)
}
