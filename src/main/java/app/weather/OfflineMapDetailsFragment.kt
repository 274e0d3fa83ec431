/*
 * Shows the details of one offline map snippet and lets the user open it, download or update it,
 * remove it from the device, or delete it from the account. onCreate sets up the view model from
 * the fragment arguments, onCreateView looks up the views, and onActivityCreated observes the view
 * model's state and snippet LiveData; each new snippet pair is then written into the views by
 * bindSnippet. Confirmation dialogs report back through onClick, which picks a view model call by
 * dialog tag. A local broadcast receiver is created in onCreate and is registered only between
 * onResume and onPause. It follows save progress to show an indefinite snackbar and to disable
 * deleting from the account while a save for this map runs.
 */
package app.weather

import android.content.BroadcastReceiver
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.material.snackbar.Snackbar
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY
import com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.SaveOfflineService
import app.dialog.AlertDialogFragment
import app.dialog.AlertDialogFragment.ButtonClickListener
import app.offline2.DownloadProgressReceiver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.gallery.ImageHelper
import app.settings.MapSnapshotBitmapLoader
import app.viewmodel.OfflineMapViewModel
import app.ui.MembershipGates
import app.snippet.LayoutHelper as SnackbarUtils
import app.ui.binding.LayoutHolder
import app.menu.OoiNavigator
import purchase.PurchaseSettings
import formatting.DateFormatter
import formatting.TextFormatter as Formatters
import formatting.TimeFormatter
import formatting.ByteSizeFormatter
import formatting.AreaFormatter
import formatting.TextFormatter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import geometry.BoundingBoxConverter
import app.extensions.toLatLngBounds
import app.extensions.asLatLng
import geocoding.GeoUtils
import display.DensityUtils
import de.alpstein.alpregio.HistorischesWeserbergland.R.id as ViewIds
import de.alpstein.alpregio.HistorischesWeserbergland.R.layout

/**
 * Implements ButtonClickListener so the confirmation dialogs shown with showDialogIfAbsent report
 * their button presses to onClick.
 */
class OfflineMapDetailsFragment : ToolbarFragment(), ButtonClickListener {
  /**
   * Kept so the receiver callbacks and onResume can dismiss it, and so showSaveInProgressSnackbar
   * can reuse it instead of stacking a second one.
   */
  private var snackbar: Snackbar? = null
  /**
   * Created once in onCreate, then registered with LocalBroadcastManager in onResume and
   * unregistered in onPause.
   */
  private var downloadReceiver: BroadcastReceiver? = null

  /**
   * The view fields stay null until onCreateView, and every use goes through a safe call, so
   * callbacks that arrive without views change nothing.
   */
  private var loadingStateView: LoadingStateView? = null
  private var scrollContainer: ViewGroup? = null
  private var mapPreview: ImageView? = null
  private var titleText: TextView? = null
  private var estimatedSizeText: TextView? = null
  private var areaText: TextView? = null
  private var mapNameText: TextView? = null
  private var lastUpdatedText: TextView? = null
  private var openButton: SelectionButton? = null
  private var reloadDataButton: SelectionButton? = null
  private var removeFromDeviceButton: SelectionButton? = null
  private var deleteFromAccountButton: SelectionButton? = null

  // ==========================================================================

  private lateinit var viewModel: OfflineMapViewModel

  /**
   * All four formatters come from one Formatters instance in onCreate, before any snippet can be
   * bound.
   */
  private lateinit var dateFormatter: DateFormatter
  private lateinit var timeFormatter: TimeFormatter
  private lateinit var dataSizeFormatter: ByteSizeFormatter
  private lateinit var areaFormatter: AreaFormatter

  // ==========================================================================

  override fun onClick(dialog: AlertDialogFragment, which: Int) {
    // Dialogs are told apart only by tag, so each constant must match the tag given to
    // showDialogIfAbsent. Unknown tags and non-positive buttons fall through and do nothing.
    when (dialog.tag) {
      TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE -> if (which == BUTTON_POSITIVE) {
        // Remove the map from this device
        viewModel.removeLocalOfflineMap()
      }

      // A null input value skips the rename call.
      TAG_RENAME_MAP -> if (which == BUTTON_POSITIVE) {
        dialog.getTextInputValue()?.let { text ->
          viewModel.rename(text)
        }
      }

      TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT -> if (which == BUTTON_POSITIVE) {
        // Remove the map from the account
        viewModel.deleteOfflineMap()
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and resume for
    // a recreated view.
    viewModel.state.observe(
      viewLifecycleOwner,
      Observer { state ->
        when (state) {
          // A null state is handled like IDLE, so the content is visible before the view model
          // posts anything.
          null, OfflineMapViewModel.State.IDLE -> {
            scrollContainer?.visibility = View.VISIBLE
            loadingStateView?.setState(IDLE)
          }
          OfflineMapViewModel.State.BUSY -> {
            loadingStateView?.setState(BUSY)
            scrollContainer?.visibility = View.GONE
          }
          // Once the map is deleted, the screen is closed through the delegate.
          OfflineMapViewModel.State.DELETED -> {
            delegate.finish()
          }
        }
      },
    )

    // Null pairs are dropped in onSnippetPairChanged. bindSnippet sets all click listeners again
    // on each pair, so the listeners capture the newest snippet.
    viewModel.snippetLiveData.observe(
      viewLifecycleOwner,
      Observer { snippetPair ->
        onSnippetPairChanged(snippetPair)
      },
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Scoped to this fragment, so the view model and its LiveData outlive a configuration change
    // and replay their last values to the new view.
    viewModel = ViewModelProvider(this).get(OfflineMapViewModel::class.java)
    // Bad arguments raise IllegalArgumentException. The user then sees a generic error and the
    // screen is closed, but onCreate still goes on to set up the formatters and the receiver.
    try {
      viewModel.initFromArguments(arguments)
    } catch (e: IllegalArgumentException) {
      Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
      delegate.finish()
    }

    Formatters.build(requireContext()).let {
      dateFormatter = it.dateFormatter
      timeFormatter = it.timeFormatter()
      dataSizeFormatter = it.byteSize()
      areaFormatter = it.area()
    }

    downloadReceiver =
      object : DownloadProgressReceiver() {
        override fun onDownloadProgress(downloadState: DownloadState) {
          // Progress for another map is ignored. Progress for this map keeps the snackbar up and
          // disables the delete-from-account button until the save ends.
          if (downloadState.ooiId == viewModel.snippetId) {
            showSaveInProgressSnackbar()
            deleteFromAccountButton?.isEnabled = false
          }
        }

        // Cancel and fail have no id check, so either one for any map dismisses the snackbar and
        // enables deleting again.
        override fun onDownloadCancel(downloadState: DownloadState) {
          snackbar?.dismiss()
          deleteFromAccountButton?.isEnabled = true
        }

        override fun onDownloadFail(downloadState: DownloadState) {
          snackbar?.dismiss()
          deleteFromAccountButton?.isEnabled = true
        }

        override fun onDownloadSuccess(downloadState: DownloadState) {
          snackbar?.dismiss()
          deleteFromAccountButton?.isEnabled = true

          // Update the snippet if the downloaded map is the current one
          if (downloadState.ooiId == viewModel.snippetId) {
            viewModel.onDownloadStateChanged(downloadState)
          }
        }
      }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val holder = LayoutHolder.inflate(
      layout.fragment_offline_map_details_module, inflater,
      container,
    )
    // A null toolbar is passed through as is if the layout has none.
    setupToolbar(holder.findView(ViewIds.toolbar) as Toolbar?)

    // Hidden while the view model is BUSY, so the loading view shows in its place.
    scrollContainer = holder.findView(ViewIds.scroll_container) as ViewGroup?

    loadingStateView = holder.findView(ViewIds.loading_state) as LoadingStateView?
    loadingStateView?.setState(IDLE)

    // Each lookup is cast to a nullable type, so a view missing from the layout leaves its field
    // null.
    mapPreview = holder.findView(ViewIds.image_map_preview) as ImageView?
    titleText = holder.findView(ViewIds.text_map_title) as TextView?
    estimatedSizeText = holder.findView(ViewIds.text_estimated_size) as TextView?
    areaText = holder.findView(ViewIds.text_area) as TextView?
    mapNameText = holder.findView(ViewIds.text_map_name) as TextView?
    lastUpdatedText = holder.findView(ViewIds.text_last_updated) as TextView?
    openButton = holder.findView(ViewIds.button_open) as SelectionButton?
    reloadDataButton = holder.findView(ViewIds.button_reload_data) as SelectionButton?
    removeFromDeviceButton = holder.findView(ViewIds.button_remove_from_device) as SelectionButton?
    deleteFromAccountButton = holder.findView(ViewIds.button_delete_from_account) as SelectionButton?

    markInsetsHandled(holder.view)
    return holder.view
  }

  /**
   * Paired with the register in onResume, so broadcasts reach the receiver only while the fragment
   * is resumed.
   */
  override fun onPause() {
    super.onPause()

    downloadReceiver?.let {
      LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
    }
  }

  override fun onResume() {
    super.onResume()

    downloadReceiver?.let {
      LocalBroadcastManager.getInstance(requireContext())
        .registerReceiver(it, DownloadProgressReceiver.downloadActionFilter())
    }

    // If a save is already running, the service is started again with broadcast_progress set to
    // true, so the receiver registered just above can pick up its progress. With no save running,
    // a snackbar left from before is dismissed.
    if (SaveOfflineService.isRunning()) {
      requireContext().startService(
        Intent(requireContext(), SaveOfflineService::class.java)
          .putExtra("broadcast_progress", true),
      )
    } else {
      snackbar?.dismiss()
    }
  }

  // ==========================================================================
  // region OnClickListener
  // ==========================================================================

  private fun onOpenMapClick(
    snippet: OtherSnippet,
    mapSnippet: OfflineMapSnippetData,
    v: View,
  ) {
    // Tapping the preview image and tapping the open button both end in openMap.
    openMap(snippet, mapSnippet)
  }

  private fun onOpenButtonClick(
    snippet: OtherSnippet,
    mapSnippet: OfflineMapSnippetData,
    v: View,
  ) {
    openMap(snippet, mapSnippet)
  }

  /**
   * Downloads the map again if offline access is granted,
   * otherwise offers the purchase screen.
   */
  private fun onReloadClick(
    snippet: OtherSnippet,
    mapSnippet: OfflineMapSnippetData,
    v: View,
  ) {
    // The whole reload decision runs inside this callback, which receives whether offline access
    // is granted.
    MembershipGates.observeOfflineAccess(this) { isOk ->
      val localMapIsDownloaded =
        viewModel.mapLayer?.isDownloaded == true &&
          (isOk || viewModel.mapLayer?.isLocal == true || resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled))

      // Because && binds tighter than ||, the layer must be downloaded and then one of three must
      // hold: access granted, layer local, or both resource flags on. Example: downloaded true,
      // isOk false, isLocal false, both flags true gives true. With downloaded false the result is
      // always false, which leads to the purchase branch.
      if (localMapIsDownloaded) {
        // The network check runs before the save service is started, so a click without
        // connectivity starts nothing.
        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
          Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).apply {
            setGravity(
              Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
              0,
              DensityUtils.dpToPx(requireContext(), 80f),
            )
          }.show()

          // Returns only from the observer lambda, so no snackbar, service or dialog follows.
          return@observeOfflineAccess
        }

        // Disable button while the download is running
        deleteFromAccountButton?.isEnabled = false

        // Shown before the service starts so the user gets feedback at once. The method does
        // nothing if a snackbar is already shown or queued.
        showSaveInProgressSnackbar()
        // The save service replaces the device copy once the new one is complete.

        val startServiceIntent = Bundle().also {
          // Start download service
          val ooiId = mapSnippet.offlineMap?.relatedObject?.id
          // offline_map_id is always the snippet id. The area then comes either from the related
          // object's id or from explicit bounds.
          it.putString("offline_map_id", snippet.id)
          if (ooiId != null) {
            it.putString("ooi_id", ooiId)
          } else {
            // Without a related object, the northeast and southwest corners of every bounding box
            // go into one LatLngBounds, which covers their union. For example, two boxes give four
            // points.
            val latLngBounds = LatLngBounds.Builder()
              .includes(mapSnippet.offlineMap.boundingBoxes.flatMap { box -> listOf(box.northEast.asLatLng(), box.southWest.asLatLng()) })
              .build()
            it.putParcelable("lat_lng_bounds", latLngBounds)
          }

          // Add "Max zoom limit" if available in the offline map metadata info
          mapSnippet.offlineMap?.maxZoom?.let { maxZoom ->
            if (maxZoom > 0) {
              // A max zoom of zero or below is not put into the extras at all.
              it.putInt("max_zoom_limit", maxZoom)
            }
          }
        }

        // Start the map save service
        requireActivity().startService(
          Intent(activity, SaveOfflineService::class.java).also { intent ->
            intent.putExtras(startServiceIntent)
          },
        )

        // Show download dialog
        startActivity(IntentFactory.createOfflineDialogIntent(context))
      } else {
        // When pro upgrades are disabled, a click without offline access does nothing.
        if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
          // The same impression type is recorded as both clicked and shown before the purchase
          // screen opens.
          Analytics.ImpressionType.OFFLINE_DOWNLOAD.let {
            Analytics.trackImpressionClicked(it)
            Analytics.trackImpressionShown(it)
          }

          OoiNavigator.showPurchase(this)
        }
      }
    }
  }

  /**
   * Asks for confirmation before removing the map from this device.
   */
  private fun onRemoveFromDeviceClick(v: View) {
    // Clicks on a disabled button are ignored.
    if (!v.isEnabled) {
      return
    }

    // The tag sends a positive answer in onClick to removeLocalOfflineMap.
    showDialogIfAbsent(
      AlertDialogFragment.builder()
        .setMessage(resources.getString(R.string.remove_confirm_downloadedcontent))
        .setPositiveButton(getString(R.string.ok))
        .setNegativeButton(getString(R.string.cancel))
        .setCancelable(true)
        .setCancelableOnTouchOutside(true)
        .build(),
      TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE,
    )
  }

  /**
   * Asks for confirmation before deleting the map from the account.
   */
  private fun onDeleteFromAccountClick(v: View) {
    // The tag sends a positive answer in onClick to deleteOfflineMap. A DELETED state from the
    // view model then closes the screen.
    showDialogIfAbsent(
      AlertDialogFragment.builder()
        .setMessage(resources.getString(R.string.delete_confirm_downloadedcontent))
        .setPositiveButton(getString(R.string.ok))
        .setNegativeButton(getString(R.string.cancel))
        .setCancelable(true)
        .setCancelableOnTouchOutside(true)
        .build(),
      TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT,
    )
  }

  // endregion

  // ==========================================================================
  // region OfflineMap Snippet Pair Listener
  // ==========================================================================

  private fun onSnippetPairChanged(pair: Pair<OtherSnippet, OfflineMapSnippetData>?) {
    // A null pair leaves the views as they were last bound.
    if (pair != null) {
      bindSnippet(pair.first, pair.second)
    }
  }

  // endregion

  private fun showSaveInProgressSnackbar() {
    // Without a view there is nothing to anchor the snackbar to, so nothing is shown.
    val view = view ?: return
    val currentSnackbar = snackbar
    // Repeated progress broadcasts reuse the visible or queued snackbar instead of creating new
    // ones.
    if (currentSnackbar?.isShownOrQueued == true) {
      return
    }

    // LENGTH_INDEFINITE keeps it up until a receiver callback or onResume dismisses it. Its action
    // opens the offline downloads screen.
    snackbar =
      Snackbar.make(
        view,
        TextFormatter.newBuilder(requireContext(), R.string.map_save_offline_in_progress).build(),
        Snackbar.LENGTH_INDEFINITE,
      )
        .setAction(R.string.details) { openOfflineDownloads(it) }
    // Recolors the snackbar before it is shown.
    SnackbarUtils.setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white)
    snackbar?.show()
  }

  private fun openOfflineDownloads(v: View) {
    startActivity(IntentFactory.createOfflineDialogIntent(requireContext()))
  }

  private fun bindSnippet(
    snippet: OtherSnippet,
    mapSnippet: OfflineMapSnippetData,
  ) {
    // The size comes from getDefaultImageSize, with width at index 0 and height at index 1. It is
    // fixed before the load so the preview takes a known size.
    mapPreview?.let { view ->
      // Set and fix view width/height
      val layoutParams = view.layoutParams
      ImageHelper.getDefaultImageSize(requireContext()).let {
        layoutParams.width = it[0]
        layoutParams.height = it[1]
      }
      view.layoutParams = layoutParams

      // Load the map preview
      mapSnippet.offlineMap?.let {
        // If no URI can be built, no preview is loaded, but the click listener below is still set.
        MapSnapshotBitmapLoader.buildOfflineMapUri(requireContext(), it)?.let { uri ->
          OAGlide.with(this)
            .load(
              PluggableBitmapData.builder()
                .uri(uri.toString())
                .build(),
            )
            .priority(Priority.LOW)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
        }
      }

      // The listener captures this binding's snippet pair, and the next bind replaces it.
      view.setOnClickListener { onOpenMapClick(snippet, mapSnippet, it) }
    }

    // Set toolbar title
    setTitle(snippet.title)
    titleText?.text = snippet.title

    // The size text uses downloadedBytes, or 0 when it is missing.
    estimatedSizeText?.let { view ->
      view.text = TextFormatter.newBuilder(requireContext(), R.string.estimated_size_with_placeholder)
        .arg(dataSizeFormatter.format(mapSnippet.offlineMap?.downloadedBytes ?: 0L))
        .build()
    }
    // The size line shows only when a local copy id exists.
    estimatedSizeText?.isVisible = mapSnippet.localOfflineMapId != null

    // Snippets without a bbox show an area of 0. The computed area is divided by 1,000,000 before
    // formatting, so 2,500,000 becomes 2.5.
    val area = if (snippet.bbox != null) {
      GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(snippet.bbox!!))
    } else {
      0.0
    }
    areaText?.let { view ->
      view.text = TextFormatter.newBuilder(requireContext(), R.string.area_with_placeholder)
        .arg(areaFormatter.format(area / 1_000_000).text())
        .build()
    }

    mapNameText?.let { view ->
      var mapName = viewModel.mapLayer?.mapName

      // The name falls back from the view model's map layer, to the offline map's config name, to
      // "-".
      if (mapName == null) {
        mapName = mapSnippet.offlineMap?.mapConfig?.name
      }
      if (mapName == null) {
        mapName = "-"
      }

      view.text = TextFormatter.newBuilder(requireContext(), R.string.map_with_placeholder)
        .arg(mapName)
        .build()
    }

    val mapLastModified =
      mapSnippet.offlineMap?.meta?.timestamp?.lastModifiedAt
    val mapDateFormatted = dateFormatter.parse(mapLastModified).format(131093)
    lastUpdatedText?.let { view ->
      view.text =
        TextFormatter.newBuilder(requireContext(), R.string.last_modified_with_placeholder)
          .arg(mapDateFormatted)
          .build()
    }

    // The label reads view details when belongsToOoi holds for the related object's id, otherwise
    // open map. openMap makes its own choice from whether that id is null.
    openButton?.setText(getString(if (mapSnippet.belongsToOoi(mapSnippet.offlineMap?.relatedObject?.id)) R.string.viewDetails else R.string.map_open))
    openButton?.setOnClickListener { onOpenButtonClick(snippet, mapSnippet, it) }

    // The label is download when there is no local copy id and update otherwise. The click path is
    // the same in both cases.
    reloadDataButton?.setText(getString(if (mapSnippet.localOfflineMapId == null) R.string.download else R.string.update_map_data))
    // Visible only when a map layer is known, both to download and, once a local id exists, to
    // update the map data.
    reloadDataButton?.isVisible = viewModel.mapLayer != null
    reloadDataButton?.setOnClickListener { onReloadClick(snippet, mapSnippet, it) }

    // Removing from the device is offered only when a local copy id exists.
    removeFromDeviceButton?.isVisible = (mapSnippet.localOfflineMapId != null)
    removeFromDeviceButton?.setOnClickListener { onRemoveFromDeviceClick(it) }

    // Always visible. Its enabled state is toggled by the receiver callbacks and by onReloadClick.
    deleteFromAccountButton?.setOnClickListener { onDeleteFromAccountClick(it) }
  }

  /**
   * Opens the details of the related OOI if there is one,
   * otherwise shows the map area with the map configuration of the offline map.
   */
  private fun openMap(
    snippet: OtherSnippet,
    mapSnippet: OfflineMapSnippetData,
  ) {
    // A related object wins, and its details screen opens with that object's type.
    val relatedOoiId = mapSnippet.offlineMap?.relatedObject?.id
    if (relatedOoiId != null) {
      val type = mapSnippet.offlineMap?.relatedObject?.type
      delegate.openFragment(OoiDetailsFragment.newInstanceForType(relatedOoiId, type), null)
    } else {
      // Show the map only if both a bounding box and a map configuration are available
      val boundingBox = snippet.bbox
      val mapConfig = mapSnippet.offlineMap?.mapConfig
      // If either the bounding box or the map config is missing, the click does nothing.
      if (boundingBox != null && mapConfig != null) {
        startActivity(
          IntentFactory.createShowMapIntent(
            requireContext(),
            snippet.bbox!!.toLatLngBounds(),
            mapConfig.name,
            mapConfig.style,
          ),
        )
      }
    }
  }

  companion object {
    /**
     * Tag values must stay unique, since onClick routes on them alone.
     */
    private const val TAG_RENAME_MAP = "TAG_RENAME_MAP"
    private const val TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE = "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE"
    private const val TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT = "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT"

    /**
     * Create new instance of OfflineMapDetails module.
     */
    fun newInstance(
      snippet: OtherSnippet,
      fragmentMenuId: Int,
    ): OfflineMapDetailsFragment {
      // The title, toolbar menu id and snippet go into the arguments that onCreate passes to
      // initFromArguments. The snippet is stored under ooi_snippet.
      val fragmentArguments = Bundle().apply {
        putString("module_title", snippet.title)
        putInt("module_toolbar_menu_id", fragmentMenuId)
        BundleUtils.put(this, "ooi_snippet", snippet)
      }
      return OfflineMapDetailsFragment().apply {
        arguments = fragmentArguments
      }
    }
  }
}
