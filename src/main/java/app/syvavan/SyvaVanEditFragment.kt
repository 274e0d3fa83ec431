/*
 * Screen for creating or editing a single private zone, showing a map preview, a title field and
 * save and cancel buttons, all backed by SyvaVanViewModel. When the view model holds no zone, it
 * opens a point picker, and the picked GeoJson becomes a zone through createZone. The view model's
 * zone LiveData drives ZoneDrawCallback, which syncs the title field and loads a map snapshot
 * around the zone through Glide, with MarkerRadiusTransformation painting the radius and marker.
 * Title edits go to the view model as the user types, and save flushes the title watcher before
 * calling saveZone.
 */
package app.syvavan

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R as NavR
import com.zendelix.sdk.OAGlide
import app.extensions.destinationPoint
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.SyvaVan
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.modules.GeometryPickerFragment
import app.ui.binding.LayoutHolder
import display.DensityUtils
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.livedata.UserMapsLiveData
import app.settings.MapSnapshotBitmapLoader
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen
import app.snippet.SimpleTextWatcher
import app.viewmodel.SyvaVanViewModel
import kotlin.math.roundToInt

/**
 * Edit private zone.
 */
class SyvaVanEditFragment : ToolbarFragment(), GeometryPickerFragment.GeometryPickerListener {

    private lateinit var viewModel: SyvaVanViewModel
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    var mapImage: ImageView? = null
        private set
    private var titleEdit: EditText? = null
    private var titleTextWatcher: SimpleTextWatcher? = null

    private var introductionShown = false


    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        // A null geometry is ignored, so no zone is created.
        geoJson?.let {
            viewModel.createZone(it)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SyvaVanViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is registered before the hasZone check, so a zone that already exists is
        // drawn without opening the picker.
        viewModel.getSyvaVan().observe(lifecycleOwner, ZoneDrawCallback())

        if (!viewModel.hasZone()) {
            // If onActivityCreated runs again on the same instance after the picker was shown, it
            // calls onToolbarUpdate instead of reopening the picker. That is the same call that
            // save and cancel end with.
            if (introductionShown) {
                onToolbarUpdate()
            } else {
                introductionShown = true

                // The saved flag records whether the picker was already shown. Example: saved true
                // gives showIntroduction false, so the introduction tag is dropped on restore,
                // while a fresh start with no bundle defaults to true.
                val showIntroduction = savedInstanceState?.getBoolean("show_introduction_tag")?.not() ?: true
                showIntroductionDialog(showIntroduction)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_private_zone, inflater, container)

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        leftButton = holder.findView(R.id.button_left)
        rightButton = holder.findView(R.id.button_right)
        mapImage = holder.findView(R.id.private_zone_map_image)
        setupMapImageSize()

        titleEdit = holder.findEditText(R.id.edit_title)

        // Each finished edit is written straight to the view model's zone title.
        titleTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextEdited(text: Editable) {
                viewModel.setZoneTitle(text.toString())
            }
        }
        titleEdit?.addTextChangedListener(titleTextWatcher)

        rightButton?.setOnClickListener { onSaveClick(it) }
        leftButton?.setOnClickListener { onCancelClick(it) }

        markInsetsHandled(holder.view)

        return holder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("show_introduction_tag", introductionShown)
    }

    private fun onSaveClick(view: View) {
        // Flushing first lets the latest title text reach the view model before saveZone runs.
        titleTextWatcher?.flush()
        viewModel.saveZone()

        onToolbarUpdate()
    }

    private fun onCancelClick(view: View) {
        onToolbarUpdate()
    }

    fun setupMapImageSize() {
        val widthInPixels = if (!requireActivity().isLandscape && !requireActivity().isSplitScreen)
            requireActivity().resources.displayMetrics.widthPixels
        else
            DensityUtils.dpToPxFloat(requireActivity(), 400f).coerceAtMost(requireActivity().resources.displayMetrics.widthPixels / 2f).roundToInt()

        val margin = DensityUtils.dpToPxInt(requireActivity(), 4f)
        // Only the width and height from PrivateZonesAdapter.sizes are applied. The same 4 dp
        // margin is passed in and set on all four sides.
        val (_, mapWidthInPixels, heightInPixel) = PrivateZonesAdapter.sizes(requireActivity(), margin)

        val layoutParams = mapImage?.layoutParams
        val marginLayoutParams = layoutParams as? ViewGroup.MarginLayoutParams
        marginLayoutParams?.run { width = mapWidthInPixels }
        marginLayoutParams?.run { height = heightInPixel }
        marginLayoutParams?.setMargins(margin, margin, margin, margin)

        // Reassigning layoutParams after changing width, height and margins makes the view pick up
        // the new size.
        mapImage?.layoutParams = marginLayoutParams
    }

    fun showIntroductionDialog(showIntroduction: Boolean, currentPoint: ApiLocation? = null) {
        // The picker works in point mode, and the introduction tag is passed only when
        // showIntroduction is true.
        val fragment = GeometryPickerFragment.create(
                GeometryPickerFragment.PickerType.POINT,
                currentPoint,
                null,
                null,
                if (showIntroduction) "private_zone_first_launch" else null)
        // This fragment becomes the picker's target, and it implements GeometryPickerListener to
        // receive onGeometryPicked.
        fragment.setTargetFragment(this, 0)

        delegate.showFragment(fragment, null)
    }

    /**
     * Passed to observe as a plain function, so every zone emission redraws the title and preview.
     */
    inner class ZoneDrawCallback : Function1<SyvaVan?, Unit> {

        override fun invoke(syvaVan: SyvaVan?) {
            drawZoneOnMap(syvaVan)
        }

        private fun drawZoneOnMap(syvaVan: SyvaVan?) {
            if (syvaVan == null) return

            // The watcher is detached around setText so the programmatic text is not echoed back
            // into setZoneTitle.
            titleEdit?.removeTextChangedListener(titleTextWatcher)
            titleEdit?.setText(syvaVan.title)
            titleEdit?.addTextChangedListener(titleTextWatcher)

            // A missing distance, map provider value, default selection or image view stops
            // drawing here, and the current image is left as it is.
            val radius = syvaVan.distance ?: return
            val application = requireActivity().application
            val routingSourceLiveData = UserMapsLiveData.getInstance(application)
            val routingSourceProvider = routingSourceLiveData.value ?: return
            val defaultRoutingSource = routingSourceProvider.createDefaultSelection(requireActivity())

            defaultRoutingSource ?: return

            val view = mapImage ?: return

            val zoneCenter = syvaVan.point
            // nw moves radius times 1.1 north and then west, and se moves it east and then south.
            // Example: a 500 m radius gives corners 550 m out on each axis, so the circle fills
            // about 91% of half the snapshot.
            val nw = zoneCenter.destinationPoint(radius * 1.1, 0.0).destinationPoint(radius * 1.1, 270.0)
            val se = zoneCenter.destinationPoint(radius * 1.1, 90.0).destinationPoint(radius * 1.1, 180.0)
            // Arguments follow LatLngBounds.from(north, east, south, west), taking the north and
            // west values from nw and the south and east values from se.
            val snapshotBounds = LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude)

            val mapDownloadUri = MapSnapshotBitmapLoader.buildSnapshotUri(requireContext(), defaultRoutingSource, snapshotBounds)

            // The snapshot loads at low priority, the placeholder shows until it arrives, and the
            // transformation gets the same bounds the snapshot URI was built with.
            OAGlide.with(this@SyvaVanEditFragment)
                    .load(PluggableBitmapData.builder().uri(mapDownloadUri.toString()).build())
                    .priority(Priority.LOW)
                    .transform(MarkerRadiusTransformation(requireContext(), snapshotBounds, radius.toFloat()))
                    .placeholder(R.drawable.ic_image_24dp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view)
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(): SyvaVanEditFragment {
            val bundle = Bundle()
            // Only a title id is passed, and unlike the list screen no toolbar menu id is given.
            bundle.putInt("module_title_id", NavR.string.add_privacyZone)
            val fragment = SyvaVanEditFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
