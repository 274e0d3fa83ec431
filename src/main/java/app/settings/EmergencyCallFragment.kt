package app.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.api.viewmodel.EmergencyCallViewModel
import com.zendelix.showcase.framework.ToolbarFragment

/**
 * Fragment that observes the emergency number and opens the dialer with it. Its view is an
 * empty placeholder.
 */
class EmergencyCallFragment : ToolbarFragment() {

    lateinit var viewModel: EmergencyCallViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emitted value opens the dialer again, including a null value.
        viewModel.getEmergencyNumber().observe(lifecycleOwner) { dialNumber(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned here because onCreate runs before onActivityCreated, which observes this
        // lateinit property and would throw if it were still unset.
        viewModel = ViewModelProvider(this).get(EmergencyCallViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return View(inflater.context).also { markInsetsHandled(it) }
    }

    private fun dialNumber(emergencyNumber: EmergencyCallViewModel.EmergencyNumber?) {
        onToolbarUpdate()
        // Opens the dialer with the number filled in instead of calling it directly.
        val callIntent = Intent(Intent.ACTION_DIAL)

        // The emergency number wins, and medical is used only when emergency is null. If both are
        // null, the dialer opens with no number.
        emergencyNumber?.emergency?.let {
            callIntent.data = Uri.parse("tel:$it")
        } ?: emergencyNumber?.medical?.let {
            callIntent.data = Uri.parse("tel:$it")
        }

        requireActivity().startActivity(callIntent)
    }
}
