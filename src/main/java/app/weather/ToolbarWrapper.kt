package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.menu.OoiNavigator
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Shows a fragment that has no toolbar of its own below a toolbar with the given title, so that it
 * can be opened like any module.
 */
class ToolbarWrapper : ToolbarFragment(), SnippetListFragment.ItemClickListener {

    /** Set by [wrap]; after a recreation the child manager restores the child instead. */
    private var content: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        holder.findView<LoadingStateView>(R.id.loading_state).visibility = View.GONE

        content?.let {
            if (childFragmentManager.findFragmentByTag(CONTENT_TAG) == null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, it, CONTENT_TAG)
                    .commit()
            }
        }
        content = null

        return holder.view
    }

    /** A wrapped list opens the tapped item as any list does. */
    override fun onItemClick(snippetListFragment: SnippetListFragment, item: OoiSnippet) {
        OoiNavigator.openSnippet(snippetListFragment, item)
    }

    companion object {
        private const val CONTENT_TAG = "wrapped_content"

        @JvmStatic
        fun wrap(@StringRes titleRes: Int, fragment: Fragment): ToolbarWrapper {
            return ToolbarWrapper().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", titleRes)
                }
                content = fragment
            }
        }
    }
}
