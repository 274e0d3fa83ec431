/*
 * Shows a static map image for one object id, with an optional title and text. Tapping the image
 * opens a combined map and list module for a set of ids. create fills in the arguments.
 * onCreateView then reads them in turn: it loads the image, sets the title, attaches the click
 * handler and sets the text. The title is also kept in a local variable so the click handler can
 * pass it on as the module's title.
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
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippets.SnippetListFragment
import app.snippet.TextViewHelper

class StaticMapWidgetFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_static_map_widget, inflater, container)

        // The same image view is the target for the map load and for the click listener.
        val imageView = layoutHolder.findView<View>(R.id.static_map_fragment_image) as ImageView

        arguments?.let { arguments ->

            arguments.getString("ooi_id")?.let { id ->

                OAGlide.with(this)
                    .load(StaticMapImage.builder(id).build())
                    .into(imageView)
            }
        }

        // This variable stays null when no title is stored, and in that case the map module
        // receives null as its title. The click lambda captures the variable and reads it when
        // tapped, which is always after it has been assigned here.
        var headerTitle: String? = null

        arguments?.let { arguments ->

            headerTitle = arguments.getString("header_title")?.also { title ->

                (layoutHolder.findView<View>(R.id.static_map_fragment_title) as TextView).also {
                    // The view is made visible before the helper runs, so the helper's call has
                    // the final say on the view's state.
                    it.isVisible = true
                    TextViewHelper.setTextOrHide(it, title)
                }
            }
        }

        // create always stores a non-null array, even an empty one. So for any fragment built with
        // create, this listener is attached.
        arguments?.let { arguments ->

            arguments.getStringArray("ooi_id_list")?.let { idList ->

                imageView.setOnClickListener {

                    // The module is given two views, MAP first and then LIST.
                    val navigationIds = arrayOf(MapListModuleFragment.NavigationViewItem.MAP, MapListModuleFragment.NavigationViewItem.LIST)

                    // The id array is turned back into a list for the snippet list builder. The
                    // list gets R.menu.bookmark_menu as its action menu.
                    val moduleFragment = MapListModuleFragment.newInstanceWithViews(
                        headerTitle,
                        false,
                        navigationIds,
                        SnippetListFragment.newBuilder()
                            .setActionMenus(R.menu.bookmark_menu)
                            .setDataSourceIds(idList.toList()),
                    )

                    delegate.openFragment(moduleFragment, null)
                }
            }
        }

        (layoutHolder.findView<View>(R.id.static_map_fragment_text) as TextView).also {
            // The text is read with the same helper that handles the title.
            TextViewHelper.setTextOrHide(it, arguments?.getString("text"))
        }

        return layoutHolder.view
    }

    companion object {

        @Keep
        fun create(pageWidgetMapItem: PageWidgetMapItem): StaticMapWidgetFragment {

            val bundle = Bundle().apply {

                putString("header_title", pageWidgetMapItem.title)
                putString("text", pageWidgetMapItem.htmlText)
                // The item id is the only input to StaticMapImage.builder when the image loads.
                putString("ooi_id", pageWidgetMapItem.id)

                // The data ids are turned into an id list and stored as a String array, because a
                // Bundle stores arrays rather than lists.
                val ooiList = CollectionUtils.asIdList(pageWidgetMapItem.dataIds)
                putStringArray("ooi_id_list", ooiList.toTypedArray())
            }

            return StaticMapWidgetFragment().apply {
                arguments = bundle
            }
        }
    }
}
