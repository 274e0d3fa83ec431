package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Shown when a login failed because the account is not activated yet: tells the user to follow
 * the link in the activation email and lets them have that email sent again.
 */
class ActivationFragment : ToolbarFragment() {

    private val userName: String
        get() = requireArguments().getString(ARG_USER_NAME).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_activation, inflater, container)

        holder.findView<TextView>(R.id.activation_message).text = getString(R.string.community_activation_message, userName)

        val resendButton = holder.findView<Button>(R.id.button_resend_activation_email)
        resendButton.setOnClickListener {
            // The button stays disabled while the request runs, so the email is not sent twice.
            resendButton.isEnabled = false
            OAX(requireContext()).community().user().resendActivationEmail(userName).async { result ->
                if (!isAdded) return@async
                resendButton.isEnabled = true
                val message = if (result != null) R.string.community_activation_email_sent else R.string.community_activation_email_failed
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }

        return holder.view
    }

    companion object {

        private const val ARG_USER_NAME = "user_name"

        @JvmStatic
        fun newInstance(userName: String): ActivationFragment {
            return ActivationFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USER_NAME, userName)
                    putInt("module_title_id", R.string.community_activation_title)
                }
            }
        }
    }
}
