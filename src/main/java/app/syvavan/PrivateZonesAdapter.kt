package app.syvavan

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.extensions.destinationPoint
import app.livedata.UserMapsLiveData
import app.settings.MapSnapshotBitmapLoader
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.SyvaVan
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import kotlin.math.roundToInt

/**
 * Grid adapter of the user's private zones: each zone as a map snapshot of its circle with its
 * title and a delete button. The delete button reports the row position to the delete listener.
 */
class PrivateZonesAdapter(private val activity: Activity) : RecyclerView.Adapter<PrivateZonesAdapter.ZoneViewHolder>() {

    private var zones: List<SyvaVan> = emptyList()
    private var onDelete: ((Int) -> Unit)? = null
    private val margin = DensityUtils.dpToPxInt(activity, 4f)
    private val sizes = sizes(activity, margin)

    fun setPrivateZones(privateZones: List<SyvaVan>) {
        zones = privateZones
        notifyDataSetChanged()
    }

    fun setOnDeleteListener(listener: (Int) -> Unit) {
        onDelete = listener
    }

    /** The number of columns of the grid. */
    fun spanCount(): Int = sizes.first

    override fun getItemCount(): Int = zones.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_private_zone, parent, false)
        return ZoneViewHolder(view)
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val zone = zones[position]
        holder.title.text = zone.title
        holder.map.layoutParams = (holder.map.layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = sizes.second
            height = sizes.third
            setMargins(margin, margin, margin, margin)
        }
        holder.delete.setOnClickListener {
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onDelete?.invoke(adapterPosition)
            }
        }
        loadSnapshot(zone, holder.map)
    }

    /** Loads the map around the zone with its circle, as the zone editor shows it. */
    private fun loadSnapshot(zone: SyvaVan, view: ImageView) {
        val radius = zone.distance
        OAGlide.with(view).clear(view)
        view.setImageResource(R.drawable.ic_image_24dp)
        val zoneCenter = zone.point ?: return
        val routingSourceProvider = UserMapsLiveData.getInstance(activity.application).value ?: return
        val routingSource = routingSourceProvider.createDefaultSelection(activity) ?: return
        val nw = zoneCenter.destinationPoint(radius * 1.1, 0.0).destinationPoint(radius * 1.1, 270.0)
        val se = zoneCenter.destinationPoint(radius * 1.1, 90.0).destinationPoint(radius * 1.1, 180.0)
        val bounds = LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude)
        val uri = MapSnapshotBitmapLoader.buildSnapshotUri(activity, routingSource, bounds)

        OAGlide.with(view)
            .load(PluggableBitmapData.builder().uri(uri.toString()).build())
            .priority(Priority.LOW)
            .transform(MarkerRadiusTransformation(activity, bounds, radius.toFloat()))
            .placeholder(R.drawable.ic_image_24dp)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
    }

    class ZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val map: ImageView = itemView.findViewById(R.id.private_zone_item_map)
        val title: TextView = itemView.findViewById(R.id.private_zone_item_title)
        val delete: ImageButton = itemView.findViewById(R.id.private_zone_item_delete)
    }

    companion object {

        /**
         * The zone grid's measures for a screen: the column count (one column of the full width
         * in portrait, else columns of at most 400 dp and half the screen), and the width and
         * height (16:9) of a map image with [margin] on each side.
         */
        @JvmStatic
        fun sizes(activity: Activity, margin: Int): Triple<Int, Int, Int> {
            val screenWidth = activity.resources.displayMetrics.widthPixels
            val columnWidth = if (!activity.isLandscape && !activity.isSplitScreen)
                screenWidth
            else
                DensityUtils.dpToPxFloat(activity, 400f).coerceAtMost(screenWidth / 2f).roundToInt()
            val spanCount = (screenWidth / columnWidth.coerceAtLeast(1)).coerceAtLeast(1)
            val width = (screenWidth / spanCount - 2 * margin).coerceAtLeast(0)
            return Triple(spanCount, width, width * 9 / 16)
        }
    }
}
