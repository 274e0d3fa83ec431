/*
 * Shows a reminder screen when a subscription ends, with one button that opens the subscription
 * screen for a given SKU and one that closes it. newInstance stores the SKU in the fragment
 * arguments, and onCreate reads it back; because arguments survive recreation, skuId is restored
 * each time. Each time the view is created, the layout is inflated, both buttons are routed to
 * onClick, and the reminder is recorded as shown.
 */
package app.paywall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.settings.SubscriptionEndReminder
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.ui.binding.LayoutHolder

class SubscriptionEndReminderFragment : ToolbarFragment(), View.OnClickListener {

    /**
     * Null until onCreateView finds the buttons; onClick compares the clicked view against them.
     */
    private var resubscribeButton: Button? = null
    private var closeButton: Button? = null

    /**
     * Assigned in onCreate, so it is set before any button can be clicked.
     */
    lateinit var skuId: String

    companion object {

        @JvmStatic
        fun newInstance(skuId: String): SubscriptionEndReminderFragment {
            return SubscriptionEndReminderFragment().apply {
                arguments = Bundle().apply {
                    putString("sku_id", skuId)
                }
            }
        }
    }

    /**
     * Both buttons call onToolbarUpdate. The resubscribe button calls it before starting the
     * subscriptions intent for skuId; requireContext throws if the fragment is no longer attached.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }

        if (view == closeButton) {
            onToolbarUpdate()
        }

        if (view == resubscribeButton) {
            val context: Context = requireContext()
            val intent: Intent = IntentFactory.createSubscriptionsIntent(context, skuId)
            onToolbarUpdate()
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creating the fragment without newInstance, or without an "sku_id" string, fails here
        // with IllegalArgumentException.
        val skuId: String? = arguments?.getString("sku_id")
        if (skuId == null) {
            throw IllegalArgumentException("Must not be started without skuId argument")
        }
        this.skuId = skuId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(
            R.layout.fragment_subscription_end_reminder_module, inflater, container)

        resubscribeButton = layout.view.findViewById(R.id.button_resubscribe)
        closeButton = layout.view.findViewById(R.id.button_close)

        resubscribeButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        // isForceDarkAllowed only exists from Android 10 (API 29), so the version check keeps
        // older devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            layout.view.isForceDarkAllowed = false
        }

        markInsetsHandled(layout.view)

        // mark as shown now

        val context: Context = layout.view.context

        // Runs on every view creation, including recreation after a configuration change, so
        // markReminderShown can be called more than once for one reminder.
        val reminder = SubscriptionEndReminder(context)
        reminder.markReminderShown()

        return layout.view
    }

}
