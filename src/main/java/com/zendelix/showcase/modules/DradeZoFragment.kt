/*
 * Shows a list of items from a view model and lets a switch start or stop DradeZoService through
 * intent actions. onCreate gets the view model and the shared DradeZoManager, onCreateView
 * inflates the screen, and onActivityCreated puts each emitted id list into a child
 * ItemSnippetsFragment. The fragment binds to the service between onStart and onStop and registers
 * itself as a listener while connected. Selecting an item either queues it in an active player or
 * stores it in pendingItem, enables the service, and adds it in onActiveChanged. The switch is
 * kept in step with the active state that onActiveChanged reports.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import androidx.annotation.Keep
import app.dradezo.DradeZoPreferences
import dradezo.DradeZoView
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.content.dradezo.player.DradeZoService
import com.zendelix.showcase.framework.ToolbarFragment
import app.extensions.toApiLocation
import positioning.LocationProvider
import app.settings.CrashlyticsAccess
import com.google.android.exoplayer2.MediaItem
import app.menu.OoiNavigator
import metrics.RegionCheck
import app.quadelia.EmptyStateModel
import permission.PermissionHelper
import app.snippets.SnippetListFragment
import snippets.ItemSnippetsFragment
import util.ServiceStarter
import app.viewmodel.DradeZoIdsViewModel
import com.zendelix.navigation.R as NavR
import de.alpstein.alpregio.HistorischesWeserbergland.R

class DradeZoFragment : ToolbarFragment(),
    CompoundButton.OnCheckedChangeListener,
    DradeZoManager.Listener,
    ItemSnippetsFragment.SnippetSelectionListener,
    SnippetListFragment.ItemClickListener {

  /**
   * Non-null only between onServiceConnected and a disconnect or unbind, so code reading it must
   * handle null.
   */
  private var service: DradeZoService? = null
  private var player: DradeZoManager? = null
  /**
   * Holds one selected item until the next onActiveChanged call, which adds it to the player and
   * clears it.
   */
  private var pendingItem: OoiDetailed? = null

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      // The cast assumes the service returns a LocalBinder; any other binder type throws
      // ClassCastException.
      this@DradeZoFragment.service = (service as DradeZoService.LocalBinder).service
      this@DradeZoFragment.service?.addListener(this@DradeZoFragment)
    }

    override fun onServiceDisconnected(className: ComponentName) {
      this@DradeZoFragment.service?.removeListener(this@DradeZoFragment)
      service = null
    }
  }

  private var offlineModeSwitch: SwitchCompat? = null
  private var contentLayout: ConstraintLayout? = null
  private var dradeZoView: DradeZoView? = null
  private var currentTitleView: TextView? = null

  private lateinit var viewModel: DradeZoIdsViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel = ViewModelProvider(this).get(DradeZoIdsViewModel::class.java)

    // The manager comes from getInstance and is kept for the life of the fragment, not tied to the
    // service binding.
    player = DradeZoManager.getInstance(requireContext())

    // The impression is tracked only when getStateChangedConfiguration() returns false.
    if (!getStateChangedConfiguration()) {
      Analytics.trackFeatureImpression(Analytics.FeatureImpression.AUDIO_GUIDE)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    Analytics.trackFragmentScreen(null, this)

    val layout = LayoutHolder.inflate(R.layout.fragment_audio_guide, inflater, container)

    val toolbar = layout.findView<Toolbar>(R.id.toolbar)
    setupToolbar(toolbar)
    toolbar.setTitle(getString(NavR.string.audio_guide))

    offlineModeSwitch = layout.findView(R.id.offline_mode_active)
    offlineModeSwitch?.let {
      val preferences = DradeZoPreferences(requireContext())
      // The stored preference sets the first switch state before the listener is attached below,
      // so this assignment does not call setDradeZoEnabled.
      it.isChecked = preferences.isDradeZoActive()
    }
    offlineModeSwitch?.setOnCheckedChangeListener(this)

    currentTitleView = layout.findView(R.id.current_playing_title)

    contentLayout = layout.findView(R.id.audio_guide_content)
    contentLayout?.let {
      // The view is created only if the content layout is found in the inflated layout.
      dradeZoView = DradeZoView(requireContext(), it, DradeZoView.PlayerType.REMOTE_ONLY)
    }

    markInsetsHandled(layout.findView(R.id.fragment_container))

    return layout.view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Every emission rebuilds the child list fragment through showNearbyList.
    viewModel.loadDradeZoIds().observe(lifecycleOwner) {
      showNearbyList(it)
    }
  }

  override fun onStart() {
    super.onStart()
    // Binding here and unbinding in onStop keeps the listener registration paired with the started
    // state.
    bindToDradeZoService()
  }

  override fun onStop() {
    unbindFromDradeZoService()
    super.onStop()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // The service starts only when the permission result is handled as granted and location is
    // enabled.
    if (PermissionHelper.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)) {
      if (LocationProvider.isLocationEnabled(requireContext())) {
        startDradeZoService()
        return
      }
    }

    // Any path that doesn't start the service turns the switch off. That change fires
    // onCheckedChanged, which calls setDradeZoEnabled(false).
    offlineModeSwitch?.isChecked = false
  }

  /**
   * Binds to the [DradeZoService] so this fragment is
   * registered as a listener while the service is connected.
   */
  private fun bindToDradeZoService() {
    if (activity != null) {
      val intent = Intent(activity, DradeZoService::class.java)
      // BIND_AUTO_CREATE creates the service if it is not yet running.
      activity?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
  }

  private fun unbindFromDradeZoService() {
    if (activity != null) {
      // unbindService does not trigger onServiceDisconnected, so the listener is removed and the
      // reference cleared here.
      activity?.unbindService(serviceConnection)

      service?.removeListener(this)
      service = null
    }
  }

  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    setDradeZoEnabled(isChecked)
  }

  private fun setDradeZoEnabled(enabled: Boolean) {
    if (activity == null) {
      return
    }

    val service = this.service

    // Returns early only when a bound service already matches the request. With no bound service,
    // null == true is false, so the code goes on and sends the intent.
    if (service?.isPlaying() == enabled) {
      return
    }

    if (!enabled) {
      CrashlyticsAccess.logMessage("service stopped by user")
      val intent = Intent(activity, DradeZoService::class.java)
      // Stopping goes through an intent action sent to the service instead of calling the bound
      // service directly.
      intent.action = "action_audio_guide_stop"
      ServiceStarter.startService(requireActivity(), intent)
    } else {
      // The service starts here only if requestLocationPermission returns true and location is
      // enabled.
      if (PermissionHelper.requestLocationPermission(this)) {
        if (LocationProvider.isLocationEnabled(requireContext())) {
          startDradeZoService()
        }
      }
    }
  }

  /**
   * Starts the [DradeZoService]; callers check the location
   * permission and location services before calling this.
   */
  private fun startDradeZoService() {
    if (activity == null) {
      return
    }

    CrashlyticsAccess.logMessage("service started by user")
    val intent = Intent(requireActivity(), DradeZoService::class.java)
    intent.action = "action_audio_guide_start"
    ServiceStarter.startService(requireActivity(), intent)
  }

  private fun showNearbyList(ooiIds: List<String>?) {
    val context = context
    // A location is looked up only for an empty, non-null list; a null list or a list like ["a"]
    // leaves location null and gives the generic hint.
    val location = if (ooiIds != null && ooiIds.isEmpty()) {
      LocationProvider.getLastLocation(context)
    } else null

    // With an empty result and a last location outside the region, the hint says the user is
    // outside the project region.
    val stringResId = if (location != null && RegionCheck.isOutsideRegion(context, location.toApiLocation())) {
      NavR.string.alert_not_in_project_region
    } else {
      NavR.string.audio_guide_nearby_empty_message
    }

    val emptyViewConfig = EmptyStateModel.newBuilder()
        .setImageRes(R.drawable.lists_empty)
        .setText(requireContext().getString(NavR.string.nothing_found_title))
        .setHint(requireContext().getString(stringResId))
        .build()

    val fragment = ItemSnippetsFragment.ItemSnippetsBuilder()
        .ids(ooiIds)
        .emptyViewConfig(emptyViewConfig)
        .build()
        .apply {
          setSelectionListener(this@DradeZoFragment)
        }
    // The fixed tag and replace() swap out the previous list on each new emission instead of
    // stacking fragments.
    childFragmentManager.beginTransaction()
        .replace(R.id.fragment_container, fragment, "item_snippets_nearby_fragment")
        .commit()
  }

  /*
   * Item's selection listener.
   */
  override fun onItemSelected(fragment: ItemSnippetsFragment, ooiDetailed: OoiDetailed) {
    // With an active player the item goes in right after the current one, and pendingItem is left
    // unchanged.
    if (player?.isActive() == true) {
      player?.insertGuideAfterCurrent(ooiDetailed)
      return
    }
    // Remember this Snippet to add it to the audio guide player queue
    // once the Audio Guide is enabled and the service successfully started
    // and the player instance is ready
    pendingItem = ooiDetailed
    // Enable the audio guide and let #onActiveChanged add the item to
    // the player queue once actually active
    setDradeZoEnabled(true)
  }

  /*
   * DradeZoManager listener
   */
  override fun onActiveChanged(active: Boolean) {
    // Setting isChecked fires onCheckedChanged and so setDradeZoEnabled(active), which returns
    // early when the bound service's isPlaying() already equals active.
    offlineModeSwitch?.isChecked = active
    if (active) {
      Analytics.trackFeatureOpened()
    } else {
      Analytics.trackFeatureClosed()
    }

    // The pending item is added on any change, whether active is true or false.
    pendingItem?.let {
      player?.addGuide(it)
      pendingItem = null
    }
  }

  /* [SnippetListFragment.ItemClickListener] */
  override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
    // Opening the snippet is left to OoiNavigator, with the list fragment as context.
    OoiNavigator.openSnippet(fragment, snippet)
  }

  override fun onPausedChanged(paused: Boolean) {
    // Interface method not used
  }

  override fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
    // Interface method not used
  }

  companion object {
    @Keep
    @JvmStatic
    fun newInstance(): DradeZoFragment {
      // Takes no arguments; the fragment reads everything it needs from preferences and the view
      // model.
      return DradeZoFragment()
    }
  }
}
