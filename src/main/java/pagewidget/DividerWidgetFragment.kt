/*
 * Shows a divider widget with an optional icon and an optional title in upper case. create stores
 * the title and the icon's name as string arguments. onCreateView turns the icon name into an
 * icon-font URL, tinted with the link colour and sized for the screen density, and loads that URL
 * into the image view through OAGlide.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import colors.ColorResolver
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.ScreenDensity
import java.util.Locale

class DividerWidgetFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_divider_widget, inflater, container)

        // The icon is requested only when an icon name was stored. Otherwise the image view stays
        // as inflated.
        arguments?.getString("icon_font_icon")?.also { iconName ->

            val density = ScreenDensity.fromResources(resources)
            // A single URL carries the icon name, the tint colour and the density string, so the
            // image that comes back already has the right colour and scale.
            val iconUrl = OAX(requireContext()).platformData().iconFontIconUrl(
                IconFontIconQuery.builder()
                    .name(iconName)
                    .color(ColorResolver.getColor(requireContext(), com.zendelix.navigation.R.color.customer_colors__link))
                    .densityString(density.densityString()).build()
            )

            OAGlide.with(this)
                .load(iconUrl)
                .into(layoutHolder.findView<View>(R.id.divider_widget_icon) as ImageView)
        }

        (layoutHolder.findView<View>(R.id.divider_widget_title) as TextView).also { titleView ->

            arguments?.let { arguments ->

                arguments.getString("header_title")?.let { title ->

                    titleView.text = title.uppercase(Locale.getDefault())
                    // The title is upper-cased with the default locale, so "Rundweg" becomes
                    // "RUNDWEG", and the result depends on the locale's case rules. The title view
                    // is made visible only when a title exists.
                    titleView.isVisible = true
                }
            }
        }

        return layoutHolder.view
    }

    companion object {

        @Keep
        fun create(pageWidgetDividerItem: PageWidgetDividerItem) = DividerWidgetFragment().apply {

            val bundle = Bundle().apply {

                putString("header_title", pageWidgetDividerItem.title)
                putString("icon_font_icon", pageWidgetDividerItem.icon.name)
            }

            arguments = bundle
        }
    }
}
