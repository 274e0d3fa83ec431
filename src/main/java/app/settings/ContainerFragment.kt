package app.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.LayoutHolder
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import androidx.appcompat.widget.Toolbar

/**
 * Container fragment that starts the [Intent] passed in its arguments when it is resumed.
 */
class ContainerFragment : ToolbarFragment() {

    private lateinit var loadingState: LoadingStateView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        loadingState = holder.findView(R.id.loading_state)

        markInsetsHandled(holder.findView(R.id.fragment_container))

        return holder.view
    }

    override fun onResume() {
        super.onResume()

        // The intent is removed from the arguments once started, so coming back from the
        // started activity does not start it again.
        val intent = arguments?.getParcelable<Intent>("intent")
        if (intent != null) {
            // If the fragment is not attached, activity is null and nothing is started.
            activity?.let {
                it.startActivity(intent)
                arguments?.remove("intent")
            }
        }

        onToolbarUpdate()
    }

    companion object
}
