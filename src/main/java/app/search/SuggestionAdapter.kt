/*
 * Shows search suggestions in a paged RecyclerView list and sends taps to a listener according to
 * each suggestion's concrete kind. On every bind, the row's view holder is handed to one shared
 * SuggestionBinder. The suggestion then dispatches itself to the matching handle overload, which
 * fills in the icon, title, subtitle and pro marker. Section headers live in one map that is
 * shared with every HeaderItemDecoration made by createHeaderProvider, so the adapter refills that
 * map in place. Because the binder's current holder is mutable shared state, setViewHolder has to
 * run before apply on each bind.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.extensions.wrapInStrongAndEm
import app.paging.HeaderItemDecoration
import app.paging.PagingRecyclerViewAdapter
import app.snippet.TextViewHelper
import formatting.TextFormatter
import app.ui.MembershipGates
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class SuggestionAdapter(fragment: BaseFragment) : PagingRecyclerViewAdapter<Suggestion>(fragment) {
    private val binder = SuggestionBinder(fragment)
    /**
     * This same map instance goes to each decoration from createHeaderProvider. It is only cleared
     * and refilled, never reassigned, so those decorations see every update.
     */
    private val headers = HashMap<Int, String>()
    /**
     * Stays null until setListener is called, and taps do nothing while it is null.
     */
    private var listener: SuggestionListener? = null

    init {
        // Starts with no headers and no items, through the same path used for later resets.
        clearHeaders()
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(v)
    }

    override fun bindItem(item: Suggestion, holder: RecyclerView.ViewHolder) {
        if (holder is SuggestionViewHolder) {
            // The binder is shared by all rows, so it must point at this holder before apply;
            // otherwise the handle methods would write into whichever row was bound last.
            binder.setViewHolder(holder)
            // The tag marks which item this row currently shows, and the asynchronous pro callback
            // in the enter-coordinates handler checks it to detect a recycled row.
            holder.itemView.tag = item
            // Double dispatch: the suggestion calls the handle overload of the binder that matches
            // its own type.
            item.apply(binder)
            // The listener is replaced on each bind, so a recycled row reports the item it shows
            // now.
            holder.itemView.setOnClickListener { view -> onSuggestionClick(item, view) }
        }
    }

    private fun onSuggestionClick(item: Suggestion, view: View) {
        if (listener != null) {
            // An anonymous action turns the suggestion's runtime type into the matching listener
            // method. For example, an OoiSuggestion ends up in onOoi.
            item.apply(object : ISuggestionAction {
                override fun handle(suggestion: SearchSuggestion) {
                    listener?.onSearch(suggestion)
                }

                override fun handle(suggestion: CoordinateSuggestion) {
                    listener?.onCoordinate(suggestion)
                }

                override fun handle(suggestion: LocationSuggestion) {
                    listener?.onLocation(suggestion)
                }

                override fun handle(suggestion: OoiSuggestion) {
                    listener?.onOoi(suggestion)
                }

                override fun handle(suggestion: EnterCoordinatesSuggestion) {
                    listener?.onEnterCoordinates(suggestion)
                }
            })
        }
    }

    /**
     * Clears the items as well, so headers and rows are never left out of step.
     */
    fun clearHeaders() {
        headers.clear()
        clearItems()
    }

    /**
     * Each call makes a new decoration, and all of them read the adapter's live header map.
     */
    fun createHeaderProvider(context: Context): HeaderItemDecoration {
        return HeaderItemDecoration(context, headers)
    }

    /**
     * Every suggestion gets the same key, 0, whatever its content.
     */
    override fun getItemKey(item: Suggestion): Int {
        return 0
    }

    fun setListener(listener: SuggestionListener) {
        this.listener = listener
    }

    class SuggestionBinder(private val fragment: BaseFragment) : ISuggestionAction {
        private var viewHolder: SuggestionViewHolder? = null


        /**
         * LOCATION and COORDINATE share one icon. For example, Type.HUT gives ic_suggest_hut,
         * while any type not listed gives ic_coordinates.
         */
        fun getIconResId(suggestion: Suggestion): Int {
            val iconResId: Int = when (suggestion.type) {
                Suggestion.Type.SEARCH ->
                    R.drawable.ic_menu_search_32dp
                Suggestion.Type.LOCATION, Suggestion.Type.COORDINATE ->
                    R.drawable.ic_suggest_location
                Suggestion.Type.SKIRESORT ->
                    R.drawable.ic_suggest_skiresort
                Suggestion.Type.LODGING ->
                    R.drawable.ic_suggest_lodging
                Suggestion.Type.REGION ->
                    R.drawable.ic_suggest_region
                Suggestion.Type.HUT ->
                    R.drawable.ic_suggest_hut
                Suggestion.Type.POI ->
                    R.drawable.ic_suggest_poi
                else ->
                    R.drawable.ic_coordinates
            }
            return iconResId
        }

        fun setViewHolder(viewHolder: SuggestionViewHolder) {
            this.viewHolder = viewHolder
        }

        /**
         * The title is wrapped in strong and em markup, put into the full-text-search string and
         * set as HTML. Subtitle and pro marker are hidden.
         */
        override fun handle(suggestion: SearchSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResId(suggestion))
            val text: String = TextFormatter.from(fragment.requireContext(), R.string.full_text_search_with_value)
                .withValue(suggestion.title.wrapInStrongAndEm())
                .format()
            TextViewHelper.setHtmlText(viewHolder?.title, text, false)
            // Rows are recycled, so a greyed enter-coordinates row may come back here; resetting
            // the title colour and icon tint clears that leftover state.
            viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitle?.visibility = View.GONE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        /**
         * Coordinate, location and OOI rows share one layout: a black title, a visible subtitle,
         * no pro marker and an untinted icon.
         */
        override fun handle(suggestion: CoordinateSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResId(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: LocationSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResId(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: OoiSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResId(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        /**
         * Title colour and tints are not set here. They are applied only once the pro-status
         * callback runs, so until then the row keeps whatever styling it had before.
         */
        override fun handle(suggestion: EnterCoordinatesSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResId(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.visibility = View.GONE
            viewHolder?.proIcon?.visibility = View.VISIBLE
            // Entry is shown greyed out unless the user has pro access
            val holder = viewHolder
            MembershipGates.observeProPresence(fragment) { isPro ->
                if (holder?.itemView?.tag !== suggestion) return@observeProPresence
                // With pro access, the row looks like a normal entry and the pro marker shows the
                // checked icon.
                if (isPro) {
                    holder?.proIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    holder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
                    holder?.icon?.imageTintList = null
                    holder?.proIcon?.imageTintList = null
                } else {
                    // Without pro access, the title, the pro marker and the main icon are all
                    // greyed with the same colour.
                    holder?.title?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_gray_7b))
                    holder?.proIcon?.setImageResource(R.drawable.ic_pro)
                    holder?.proIcon?.imageTintList = ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
                    holder?.icon?.imageTintList = ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
                }
            }
        }

    }

    /**
     * Items are cleared first. The header map is then refilled in place, so the headers are
     * already in place when the new items are set.
     */
    fun updateSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        this.headers.clear()
        this.headers.putAll(preparedHeaders)
        setItems(suggestions)
    }

    /**
     * There is one callback per suggestion kind, and onSuggestionClick picks which one runs.
     */
    interface SuggestionListener {
        fun onSearch(suggestion: SearchSuggestion)
        fun onCoordinate(suggestion: CoordinateSuggestion)
        fun onOoi(suggestion: OoiSuggestion)
        fun onLocation(suggestion: LocationSuggestion)
        fun onEnterCoordinates(suggestion: EnterCoordinatesSuggestion)
    }

    /**
     * The views are looked up once per holder, so the layout must contain all four ids.
     */
    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val proIcon: ImageView = itemView.findViewById(R.id.pro_icon_indicator)
    }


}
