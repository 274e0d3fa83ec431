/*
 * Dialog that shows a welcome screen whose only button closes it, and that restyles its content
 * for pro plus members as user data arrives. onCreateView inflates the layout, wires the button
 * and subscribes to the shared user data. Each emitted user is applied to the same inflated view,
 * so the banner can change after the dialog is already showing.
 */
package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.dialog.BaseDialogFragment
import app.extensions.isProPlusUser
import app.viewmodel.SharedUserViewModel
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ProWelcomeDialog : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pro_welcome, container, false)
        view.findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener {
            onLetsGoClicked(it)
        }

        SharedUserViewModel.userFor(this).observe(delegate) { user ->
            applyMembershipBanner(view, user)
        }

        return view
    }

    private fun onLetsGoClicked(view: View) {
        dismiss()
    }

    private fun applyMembershipBanner(view: View, user: User?) {
        // A null user, a null membership or a membership that is not pro plus leaves the layout's
        // default background and closing text in place.
        if (user?.membership?.isProPlusUser() == true) {
            view.findViewById<ConstraintLayout>(R.id.content_container).setBackgroundResource(R.drawable.pro_plus)
            view.findViewById<TextView>(R.id.final_words).text =
                getString(com.zendelix.navigation.R.string.purchase_membership_finalWords_pro_plus)
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(): ProWelcomeDialog {
            // Creating the dialog through newInstance stores a start_expanded flag of true in its
            // arguments bundle.
            return ProWelcomeDialog().apply {
                val bundle = Bundle()
                bundle.putBoolean("start_expanded", true)
                arguments = bundle
            }
        }
    }
}
