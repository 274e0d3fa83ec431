/*
 * Builds a page widget with an optional header title, a text and one button that opens a link. The
 * companion's create copies a PageWidgetButtonItem's fields into the fragment's arguments under
 * string keys. onCreateView reads the same keys back after inflating the layout, so the key names
 * in both places must match. When the button is tapped, the code first tries to build an intent
 * from the URL and, if it gets none, opens the URL in an in-app web view.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModuleFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.TextViewHelper

class ButtonWidgetFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_button_widget, inflater, container)

        // The title view is shown only when a header_title argument exists. Otherwise the view
        // keeps whatever state the inflated layout gave it.
        arguments?.let { arguments ->

            arguments.getString("header_title")?.let { title ->

                (layoutHolder.findView<View>(R.id.button_fragment_title) as TextView).apply {
                    text = title
                    isVisible = true
                }

            }
        }

        (layoutHolder.findView<View>(R.id.button_fragment_text) as TextView).also {
            TextViewHelper.setHtmlTextOrHide(it, arguments?.getString("text"))
        }

        (layoutHolder.findView<View>(R.id.button_fragment_button) as StandardButton).also {

            // Both values are read once, when the view is created. The click lambda captures link
            // and uses that value on every tap.
            val text = arguments?.getString("button_text")
            val link = arguments?.getString("button_url")

            it.text = text
            it.setOnClickListener {
                // The intent is built anew on each tap, using the fragment's context at that
                // moment.
                IntentFactory.createResolvableViewIntentFromString(context, link)?.let { intent ->
                    startActivity(intent)
                } ?: run {
                    // If no intent can be built and link is null, the tap does nothing.
                    if (link != null) {
                        delegate.openFragment(WebViewModuleFragment.newInstance(link), null)
                    }
                }
            }
        }

        return layoutHolder.view
    }

    companion object {

        @Keep
        fun create(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {

            val bundle = Bundle().apply {

                // A null item field is stored as null, so the matching getString call returns null
                // and that view is left to its default handling.
                putString("header_title", pageWidgetButtonItem.title)
                putString("text", pageWidgetButtonItem.htmlText)
                putString("button_text", pageWidgetButtonItem.buttonText)
                putString("button_url", pageWidgetButtonItem.buttonUrl)
            }

            return ButtonWidgetFragment().apply {
                arguments = bundle
            }
        }
    }
}
