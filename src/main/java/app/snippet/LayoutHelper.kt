/*
 * Provides stateless helpers that size views, build and attach views, and style the toolbar and
 * system bars for fragments and dialogs. The add helpers build a HeaderDescriptionView,
 * SelectionButton, DividerView or AdMobView, set it up, and pass it to addViewWithSize (or
 * delegate to a helper that does); that call attaches the view only when the container is
 * non-null, and helpers that return the view return it either way. The width helpers go through
 * getGoldenWidth and applyGravity, which change the view's current layout params before
 * reassigning them. Split-screen decisions flow from isSplitScreenAllowed into isDualPane, which
 * the padding and FAB helpers read. setLightStatusBarFlags must run before
 * applyNavigationBarColor, because it replaces the visibility flags that the later call adds to.
 */
package app.snippet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.skyline.R
import app.dialog.BaseDialogFragment2
import display.DensityUtils
import display.ScreenMetrics
import app.extensions.applyTextStyle
import app.extensions.canExecuteTransaction
import app.extensions.contrastRatio
import app.gallery.ImageHelper
import kotlin.math.roundToInt

/**
 * Various helper methods for handling layout issues.
 */
object LayoutHelper {

  /**
   * Applies [gravity] to the [View] and sets its width to the screen width minus the
   * [golden ratio-based width][getGoldenWidth].
   */
  @JvmStatic
  fun View.setWidthMinusGolden(gravity: Int) {
    // Reassigning layoutParams after changing them makes the view request a new layout; changing
    // the object alone would not. Example: on a 1080 px wide screen the golden width is 413, so
    // the view becomes 667 px wide.
    applyGravity(gravity).apply { width = resources.displayMetrics.widthPixels - context.getGoldenWidth() }.let { layoutParams = it }
  }

  /**
   * Applies [gravity] to the [View] and sets its width to the golden ratio-based width.
   */
  @JvmStatic
  fun View.setGoldenWidth(gravity: Int) {
    // On a 1080 px screen the view becomes 413 px wide, which is the complement of
    // setWidthMinusGolden.
    applyGravity(gravity).apply { width = context.getGoldenWidth() }.let { layoutParams = it }
  }

  /**
   * Applies a horizontal padding of half the golden ratio-based width to [elevationProfileView] when the activity
   * is in dual pane landscape mode. [isLandscape] overrides the activity's orientation if given.
   */
  @JvmStatic
  fun applyElevationPadding(activity: Activity?, elevationProfileView: View?, isLandscape: Boolean? = null) {
    if (activity == null || elevationProfileView == null) {
      return
    }
    // An explicit isLandscape wins over the activity's own orientation for this check.
    val activityIsLandscape = isLandscape ?: activity.isLandscape
    // isDualPane itself requires the activity to be in landscape, so a true override cannot add
    // padding on an activity that is in portrait.
    val padding = if (activity.isDualPane && activityIsLandscape) {
      // Integer division: on a 1080 px screen, 413 / 2 gives 206 px on each side.
      activity.getGoldenWidth() / 2
    } else {
      0
    }
    // Top and bottom padding are always reset to 0, and the 0 case clears horizontal padding left
    // by an earlier call.
    elevationProfileView.setPadding(padding, 0, padding, 0)
  }

  /**
   * Applies the default image height to [ImageView].
   */
  @JvmStatic
  fun ImageView.setFullScreenHeight() {
    val defaultImageSize = ImageHelper.getDefaultImageSize(context)
    // Only the second entry of the default image size is used, and it is used as the height.
    val height = defaultImageSize[1]
    minimumHeight = height
    // Both the minimum height and the layout height are set, and reassigning the params requests a
    // layout. The view must already have layout params.
    layoutParams = layoutParams.apply { this.height = height }
  }

  /**
   * Apply color settings to [Snackbar].
   */
  @JvmStatic
  fun setSnackbarColors(snackbar: Snackbar?, textColor: Int, actionTextColor: Int) {
    // The colours are resource ids resolved against the snackbar view's context. A null snackbar,
    // or a text view missing under either id, is skipped without error.
    snackbar?.view?.let { snackbarView ->
      snackbarView.findViewById<TextView>(R.id.snackbar_text)?.setTextColor(ContextCompat.getColor(snackbarView.context, textColor))
      snackbarView.findViewById<TextView>(R.id.snackbar_action)?.setTextColor(ContextCompat.getColor(snackbarView.context, actionTextColor))
    }
  }

  /**
   * Apply max lines to [Snackbar].
   */
  @JvmStatic
  fun setSnackbarMaxLines(snackbar: Snackbar?, maxLines: Int) {
    val snackbarView = snackbar?.view
    // message text
    val snackbarText = if (snackbar == null || snackbarView == null) {
      null
    } else {
      snackbarView.findViewById<TextView>(R.id.snackbar_text)
    }
    // With no snackbar or no text view there is nothing to change, so the call does nothing.
    snackbarText?.maxLines = maxLines
  }

  /**
   * Creates a simple [TextView] with a single line
   */
  @JvmStatic
  fun createTextViewFromResource(context: Context, @StringRes textRes: Int): View {
    val textToSet = context.resources.getString(textRes)
    return createTextViewWithText(context, textToSet)
  }

  /**
   * Creates a simple [TextView] with a single line and the given String as a text.
   */
  @JvmStatic
  fun createTextViewWithText(context: Context, textToSet: String): View {
    // Padding is converted from dp to pixels for the current density: 10 dp horizontally and 6 dp
    // vertically.
    val verticalPadding = DensityUtils.dpToPx(context, 6f)
    val horizontalPadding = DensityUtils.dpToPx(context, 10f)
    return TextView(context).apply {
      text = textToSet
      setTextColor(ContextCompat.getColor(context, R.color.oa_white))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      maxLines = 1
      setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
      // Combined with maxLines 1, longer text is cut with an ellipsis at the end instead of
      // wrapping.
      ellipsize = TextUtils.TruncateAt.END
      // Runs last, so whatever applyTextStyle sets comes after the settings above.
      applyTextStyle()
    }
  }

  /**
   * Builds an empty horizontal LinearLayout that centres its children on the dark callout
   * drawable; callers add the items themselves.
   */
  @JvmStatic
  fun createCalloutLayout(context: Context): LinearLayout {
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setBackgroundResource(R.drawable.dark_callout)
    }
  }

  /**
   * Creates a simple [View] to be used as a divider between e.g. [TextView]-items.
   */
  @JvmStatic
  fun createDividerView(context: Context): View {
    // A fixed 1 dp wide, 20 dp tall bar that uses plain ViewGroup params without margins.
    val dividerLayoutParams = ViewGroup.LayoutParams(DensityUtils.dpToPx(context, 1f), DensityUtils.dpToPx(context, 20f))
    return View(context).apply {
      layoutParams = dividerLayoutParams
      setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_d7))
    }
  }

  /**
   * Builds a read-only key/value row. The button is made not clickable, the key becomes its text,
   * the value and its optional accessibility description fill the value slot, and the divider is
   * transparent. An imageResId of 0 means no start image.
   */
  @JvmStatic
  fun createSelectionButton(
      context: Context,
      key: String,
      value: String,
      @DrawableRes imageResId: Int = 0,
      valueContentDescription: String? = null
  ): View {
    return SelectionButton(context, null, true).also {
      it.setNotClickable()
      it.setTextSize(16f)
      it.setText(key)
      if (imageResId != 0) {
        it.setStartImage(imageResId)
      }
      it.setValue(value, valueContentDescription)
      it.setDividerColor(ColorDrawable(ContextCompat.getColor(context, R.color.oa_transparent)))
    }
  }

  /**
   * Creates and shows an indefinite Snackbar on `container` which includes an indeterminate [ProgressBar]
   * in front of its text. The progress bar is only visible if `withProgress` is set.
   *
   * @see Snackbar.make
   */
  @JvmStatic
  fun makeProgressSnackbar(context: Context, container: View, text: String, withProgress: Boolean, marginBottom: Int = 0): Snackbar {
    // LENGTH_INDEFINITE keeps the snackbar on screen until the caller dismisses it; updateSnackbar
    // can change it in place.
    val snackbar = Snackbar.make(container, text, Snackbar.LENGTH_INDEFINITE)
    setSnackbarColors(snackbar, R.color.oa_white, R.color.oa_white)
    val snackbarTextView = snackbar.view.findViewById<View>(R.id.snackbar_text)
    // The text view's parent is looked up so the spinner can be inserted beside the text. If the
    // text view is missing, the bar is never attached and the later visibility lookup finds
    // nothing.
    val snackbarTextViewParent = snackbarTextView?.parent as ViewGroup?
    val progressBarParent = FrameLayout(context)
    val progressBar = ProgressBar(context).apply {
      // updateSnackbar and the visibility step below use this fixed id to find the bar again.
      id = R.id.progress_bar
      val size = DensityUtils.dpToPx(context, 20f)
      layoutParams = FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER }
    }
    progressBarParent.addView(progressBar)
    // Index 0 places the 20 dp spinner container before the text, and the parent's full height
    // with centre gravity keeps the bar vertically centred.
    snackbarTextViewParent?.addView(
        progressBarParent, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))

    // A value of 0 or less keeps the snackbar's default placement.
    if (marginBottom > 0) {
      snackbar.view.apply {
        // Only CoordinatorLayout params receive the new bottom margin; the left, top and right
        // margins are kept. Any other params are reassigned unchanged.
        val layoutParams = snackbar.view.layoutParams as? CoordinatorLayout.LayoutParams
        if (layoutParams != null) {
          layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, marginBottom)
        }
        this.layoutParams = layoutParams ?: snackbar.view.layoutParams
      }
    }

    // Visibility is applied after show, so withProgress false hides the spinner that was just
    // inserted.
    snackbar.show()
    snackbar.view.findViewById<View>(R.id.progress_bar)?.visibility = if (withProgress) View.VISIBLE else View.GONE
    return snackbar
  }

  /**
   * Same as isSplitScreenAllowed. Unlike isDualPane, it ignores both orientation and the developer
   * settings.
   */
  @JvmStatic
  val Activity.isSplitScreen: Boolean
    get() = isSplitScreenAllowed

  @JvmStatic
  val Activity.isDualPane: Boolean
    get() {
      // Without app services, only orientation and the split-screen resource flag decide.
      val developerSettings = OAApplication.getAppServices(this)
      return if (developerSettings != null) {
        // The settings can veto an allowed split or force one that is not allowed. Allowed and not
        // suppressed gives true; not allowed but forced also gives true. Either way landscape is
        // required, so an activity in portrait is never dual pane.
        val isDualPane = if (isSplitScreenAllowed) {
          !developerSettings.isSuppressSplitScreen
        } else {
          developerSettings.isForceSplitScreen
        }
        isLandscape && isDualPane
      } else {
        isLandscape && isSplitScreenAllowed
      }
    }

  /**
   * False for a null activity or one in multi-window mode; otherwise the use_split_screen boolean
   * resource decides, read from the current resources.
   */
  val Activity?.isSplitScreenAllowed: Boolean
    get() = !(this == null || isInMultiWindowMode) && resources.getBoolean(R.bool.use_split_screen)

  /**
   * Whether the device offers a system dark theme (Android 10 and newer), so colours may follow the
   * map or night mode.
   */
  @JvmStatic
  fun isDarkModeSupported(context: Context): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }

  /**
   * Whether floating action buttons should use the mini size: in landscape the screen height is
   * short.
   */
  @JvmStatic
  fun prefersMiniFab(context: Context): Boolean {
    return context.isLandscape
  }

  /**
   * Whether the activity keeps normal sized floating action buttons although [prefersMiniFab]
   * holds: the dual pane layout gives them enough room.
   */
  @JvmStatic
  fun suppressesMiniFab(activity: Activity): Boolean {
    // This returns exactly isDualPane, which requires landscape, so whenever this is true
    // prefersMiniFab is true as well.
    return activity.isDualPane
  }

  @JvmStatic
  fun Activity.getElevationPadding(): Int {
    // Half the gap between the metrics' width and height; abs keeps the result positive whichever
    // side is longer. Example: 2400 by 1080 gives 660 px. If the activity is not dual pane, the
    // result is 0.
    return if (isDualPane) {
      val screenMetrics = ScreenMetrics.get(this)
      return Math.abs(screenMetrics.width - screenMetrics.height) / 2
    } else 0
  }

  /**
   * Returns the screen width from the resources display metrics multiplied by 0.382 (golden ratio),
   * rounded to the closest [Int].
   */
  @JvmStatic
  fun Context.getGoldenWidth(): Int {
    // Example: 1080 px × 0.382 = 412.56, rounded to 413. Because it reads the resources' display
    // metrics, the value follows the current configuration's width.
    return (resources.displayMetrics.widthPixels * 0.382f).roundToInt()
  }

  /**
   * Hides the menu item of `menuItemId` on the given [Toolbar].
   */
  fun hideMenuItem(toolbar: Toolbar?, @IdRes menuItemId: Int) {
    if (toolbar == null) {
      return
    }
    // An id of 0 is ignored, and so is an id that is not in the menu.
    if (menuItemId != 0) {
      val menuItem = toolbar.menu?.findItem(menuItemId)
      menuItem?.isVisible = false
    }
  }

  /**
   * Shared by isDualPane, applyElevationPadding and prefersMiniFab.
   */
  @JvmStatic
  val Context.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

  /**
   * Tries to get a human readable title from the fragment's arguments.
   */
  @JvmStatic
  fun getModuleTitle(fragment: Fragment): String {
    // A string resource id in the arguments takes precedence over a plain title string. Missing
    // arguments, a fragment with no context, or no title at all give an empty string.
    val titleResId = fragment.arguments?.getInt("module_title_id", 0) ?: 0
    return if (titleResId != 0) {
      fragment.context?.getString(titleResId) ?: ""
    } else {
      fragment.arguments?.getString("module_title", "") ?: ""
    }
  }

  @JvmStatic
  fun applyNavigationBarColor(window: Window, context: Context) {
    val navColor = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar)
    val white = ContextCompat.getColor(context, R.color.oa_white)

    // contrastRatio measures how well white stands out against the generated bottom bar colour.
    val constrast = navColor.contrastRatio(white)
    // Below 4.0 on O or newer, the navigation icons turn dark and the bar gets the light material
    // background. Before O, this branch leaves the bar colour and flags as they are.
    if (constrast < 4.0) {
      // If the contrast is below 4.0 set the Icon Color to Dark Color, and bar color to a very light color
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val defaultColor = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Adds the flag and keeps those set earlier, including those set by setLightStatusBarFlags.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or defaultColor
        window.navigationBarColor = ContextCompat.getColor(context, R.color.background_material_light)
      }
    } else {
      // Otherwise, set color according to appbuilder
      window.navigationBarColor = navColor
      // From P on, the divider uses the same generated colour as the bar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.navigationBarDividerColor = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar)
      }
    }
  }

  @JvmStatic
  fun applyBottomBarStyle(window: Window, context: Context) {
    setLightStatusBarFlags(window)
    // Order matters: the navigation bar colour step adds to the flags set just before it.
    applyNavigationBarColor(window, context)
  }

  @JvmStatic
  fun applyStatusBarColor(window: Window, context: Context) {
    val statusBarColor = ContextCompat.getColor(context, R.color.customer_colors__app_bar)

    // The status bar shows the app bar colour after passing it through ColorUtils.darken.
    window.statusBarColor = ColorUtils.darken(statusBarColor)
  }

  @JvmStatic
  fun setLightStatusBarFlags(window: Window) {
    // Layout stable and layout fullscreen let the content lay out behind the status bar while the
    // insets reported to views stay stable.
    val statusBarFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    // Plain assignment replaces every flag set earlier, including a light navigation bar flag.
    // That is why applyBottomBarStyle calls this before applyNavigationBarColor.
    window.decorView.systemUiVisibility = statusBarFlags
  }

  @JvmStatic
  fun allowForceDarkAppBar(appBarLayout: AppBarLayout?) {
    if (appBarLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val appBarColor = ContextCompat.getColor(appBarLayout.context, R.color.customer_colors__app_bar)
      // Force dark may recolour the app bar only when its configured colour is exactly white; any
      // other colour is excluded. Below Q, or with a null app bar, nothing changes.
      appBarLayout.isForceDarkAllowed = appBarColor == Color.WHITE
    }
  }

  /**
   * Convenience method to add an [AdMobView] to the given [ViewGroup].
   */
  @JvmStatic
  fun BaseFragment.addAdMobView(adContainer: ViewGroup?, ooiDetailed: OoiDetailed) {
    // requireContext throws if the fragment is not attached, so this must be called while it is
    // attached.
    val adMobView = AdMobView(requireContext(), ooiDetailed)

    val verticalPadding = DensityUtils.dpToPx(requireContext(), 20f)
    adMobView.setPaddingRelative(0, verticalPadding, 0, verticalPadding)
    addViewWithSize(adContainer, adMobView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

    // The view is added to the container before the ad request starts.
    AdMobBanners.showAdAfterConsent(this, adMobView)
  }

  /**
   * Sets the scroll flags on the view's [AppBarLayout.LayoutParams], if it has them.
   */
  @JvmStatic
  fun setScrollFlags(view: View, @AppBarLayout.LayoutParams.ScrollFlags scrollFlags: Int) {
    (view.layoutParams as? AppBarLayout.LayoutParams)?.run {
      // Reassigning the same params object makes the view request a layout with the new flags.
      // Views whose params are not AppBarLayout params are left untouched.
      this.scrollFlags = scrollFlags
      view.layoutParams = this
    }
  }

  @JvmStatic
  fun addDividerView(context: Context, topSeparatorContainer: ViewGroup?): View {
    return DividerView(context).apply {
      // Full width and wrap height; with a null container the divider is built but not attached.
      addViewWithSize(topSeparatorContainer, this, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }
  }

  /**
   * Adds the current weather and the current risks of [ooi] to [container], each under its own header and
   * only when the ooi has that text.
   */
  @JvmStatic
  fun addWeatherAndTrailInfo(fragment: Fragment, container: ViewGroup?, ooi: OoiDetailed) {
    // Null texts ends the method. An empty or null description skips only its own section, so the
    // container gets zero, one or two headers, with weather first.
    val texts = ooi.texts ?: return
    if (!texts.weatherDescription.isNullOrEmpty()) {
      addHeaderDescriptionNoBackground(fragment.requireContext(), container, R.string.current_weather, texts.weatherDescription)
    }
    if (!texts.riskDescription.isNullOrEmpty()) {
      addHeaderDescriptionNoBackground(fragment.requireContext(), container, R.string.currentRisks, texts.riskDescription)
    }
  }

  /**
   * A header with a background drawable, no short description and no top separator.
   */
  @JvmStatic
  fun addHeaderWithBackground(
      context: Context,
      headerContainer: ViewGroup?,
      @StringRes header: Int,
      description: String,
      @DrawableRes backgroundResId: Int
  ): HeaderDescriptionView {
    return addHeaderDescription(context, headerContainer, header, null, description, backgroundResId, false)
  }

  @JvmStatic
  fun addHeaderDescriptionDefault(
      context: Context,
      headerContainer: ViewGroup?,
      @StringRes header: Int,
      description: String?
  ): HeaderDescriptionView {
    return addHeaderDescriptionNoBackground(context, headerContainer, header, description, false)
  }

  /**
   * A backgroundResId of 0 keeps the view's own background; the short description is left unset,
   * and the separator is off unless requested.
   */
  @JvmStatic
  fun addHeaderDescriptionNoBackground(
      context: Context,
      headerContainer: ViewGroup?,
      @StringRes header: Int,
      description: String?,
      showTopSeparator: Boolean = false
  ): HeaderDescriptionView {
    return addHeaderDescription(context, headerContainer, header, null, description, 0, showTopSeparator)
  }

  /**
   * Plain string variant: header and description are each set only when non-null, so a null keeps
   * the view's defaults. The width wraps the content, unlike addHeaderResource and addHeaderText,
   * which match the parent.
   */
  @JvmStatic
  fun addHeaderTextDescription(
      context: Context,
      headerContainer: ViewGroup?,
      header: String?,
      descriptionResId: String?,
      showTopSeparator: Boolean
  ): HeaderDescriptionView {
    return HeaderDescriptionView(context).apply {
      header?.let { setHeader(it) }
      descriptionResId?.let { setDescription(it) }
      setTopSeparatorEnabled(showTopSeparator)
      addViewWithSize(headerContainer, this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
  }

  /**
   * Common builder for the resource-id headers. Optional parts are skipped when null or 0, the
   * separator flag is always applied, and the view is attached to headerContainer only if that is
   * non-null. The view is returned in every case.
   */
  @JvmStatic
  fun addHeaderDescription(
      context: Context,
      headerContainer: ViewGroup?,
      @StringRes header: Int,
      headerShort: String?,
      descriptionResId: String?,
      @DrawableRes backgroundResId: Int,
      showTopSeparator: Boolean
  ): HeaderDescriptionView {
    return HeaderDescriptionView(context).apply {
      setHeader(header)
      headerShort?.let { setShortDescription(it) }
      descriptionResId?.let { setDescription(it) }
      if (backgroundResId != 0) {
        setBackgroundResource(backgroundResId)
      }
      setTopSeparatorEnabled(showTopSeparator)
      addViewWithSize(headerContainer, this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
  }

  /**
   * Bottom bar items get a menu icon and menu description; other fragments get a back arrow. Every
   * click goes to onToolbarNavigationClick. The title is the given one, or otherwise the module
   * title from the arguments.
   */
  @SuppressLint("RestrictedApi")
  @JvmStatic
  fun setupFragmentToolbar(
      fragment: ToolbarFragment,
      toolbar: Toolbar?,
      title: String? = null,
      menuItemClickListener: Toolbar.OnMenuItemClickListener? = null
  ) {
    if (toolbar == null) {
      return
    }
    // Set an icon in the action bar
    toolbar.setNavigationIcon(if (fragment.isBottomBarItem) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp)
    toolbar.setNavigationContentDescription(if (fragment.isBottomBarItem) R.string.accessibility_menu else R.string.back)
    toolbar.title = title ?: getModuleTitle(fragment)
    toolbar.setTitleTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.customer_colors__app_bar_text))
    toolbar.setNavigationOnClickListener { view ->
      onToolbarNavigationClick(fragment, view)
    }
    // ToolbarFragment inside module (fragment)
    val moduleToolbarMenu = fragment.arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
    // A menu id of 0 in the arguments means the module has no toolbar menu.
    if (moduleToolbarMenu != 0) {
      toolbar.inflateMenu(moduleToolbarMenu)
    }

    // With no listener passed, any listener the toolbar already has stays in place.
    if (menuItemClickListener != null) {
      toolbar.setOnMenuItemClickListener(menuItemClickListener)
    }
  }

  /**
   * Sets up the given [Toolbar] for use in a dialog fragment without a menu item click listener.
   */
  @JvmStatic
  fun setupDialogToolbarSimple(fragment: BaseDialogFragment2, toolbar: Toolbar?, overrideTitle: String?) {
    // No listener is passed, so any existing menu click listener on the toolbar is kept.
    setupDialogToolbar(fragment, toolbar, overrideTitle)
  }

  /**
   * Sets up the given [Toolbar] for use in a dialog fragment.
   * It inflates the toolbar menu given in the fragment's module arguments and sets the optional
   * [Toolbar.OnMenuItemClickListener].
   */
  @JvmStatic
  fun setupDialogToolbar(
      fragment: BaseDialogFragment2,
      toolbar: Toolbar?,
      overrideTitle: String? = null,
      menuItemClickListener: Toolbar.OnMenuItemClickListener? = null
  ) {
    // Unlike the fragment variant, the icon is always the back arrow and navigation goes to
    // onDialogNavigationClick.
    if (toolbar == null) {
      return
    }
    // Set an icon in the action bar
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
    toolbar.setNavigationContentDescription(R.string.back)
    toolbar.title = overrideTitle ?: getModuleTitle(fragment)
    toolbar.setTitleTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.customer_colors__app_bar_text))
    toolbar.setNavigationOnClickListener { view ->
      LayoutHelper.onDialogNavigationClick(fragment, view)
    }
    // Dialog inside module (fragment)
    val moduleToolbarMenu = fragment.arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
    if (moduleToolbarMenu != 0) {
      toolbar.inflateMenu(moduleToolbarMenu)
    }

    if (menuItemClickListener != null) {
      toolbar.setOnMenuItemClickListener(menuItemClickListener)
    }
  }

  /**
   * Each click unwinds one entry of the fragment's own child back stack; onToolbarUpdate is called
   * only when that stack is empty. Nothing happens while canExecuteTransaction reports false.
   */
  fun onToolbarNavigationClick(fragment: ToolbarFragment, view: View) {
    if (!fragment.canExecuteTransaction()) {
      return
    }
    // pop the backstack
    if (fragment.childFragmentManager.backStackEntryCount > 0) {
      fragment.childFragmentManager.popBackStack()
    } else {
      fragment.onToolbarUpdate()
    }
  }

  /**
   * Same order as onToolbarNavigationClick, except that an empty child back stack dismisses the
   * dialog.
   */
  fun onDialogNavigationClick(fragment: BaseDialogFragment2, view: View) {
    if (!fragment.canExecuteTransaction()) {
      return
    }
    // pop the backstack
    if (fragment.childFragmentManager.backStackEntryCount > 0) {
      fragment.childFragmentManager.popBackStack()
    } else {
      fragment.dismiss()
    }
  }

  /**
   * Differs from addHeaderDescription in three ways: it calls setHeaderRes and
   * updateTopSeparatorEnabled with a fixed true flag, and the view matches the parent's width.
   */
  @JvmStatic
  fun addHeaderResource(
      context: Context,
      headerContainer: ViewGroup?,
      @StringRes headerResId: Int,
      @DrawableRes backgroundResId: Int = 0,
      showTopSeparator: Boolean = false
  ): HeaderDescriptionView {
    return HeaderDescriptionView(context).apply {
      setHeaderRes(headerResId, true)
      if (backgroundResId != 0) {
        setBackgroundResource(backgroundResId)
      }
      updateTopSeparatorEnabled(showTopSeparator, true)
      addViewWithSize(headerContainer, this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
  }

  /**
   * Same as addHeaderResource, but the header is a ready string instead of a resource id.
   */
  @JvmStatic
  fun addHeaderText(
      context: Context,
      headerContainer: ViewGroup?,
      header: String,
      @DrawableRes backgroundResId: Int = 0,
      showTopSeparator: Boolean = false
  ): HeaderDescriptionView {
    return HeaderDescriptionView(context).apply {
      setHeaderText(header, true)
      if (backgroundResId != 0) {
        setBackgroundResource(backgroundResId)
      }
      updateTopSeparatorEnabled(showTopSeparator, true)
      addViewWithSize(headerContainer, this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
  }

  @JvmStatic
  fun tintMenuItem(context: Context, item: MenuItem, @ColorRes color: Int) {
    // The colour resource is resolved once and used for both the icon and the title.
    val resolvedColor = context.getColor(color)
    // 1. Tint the icon if it exists
    item.icon?.let { oldIcon ->
      val wrappedIcon = DrawableCompat.wrap(oldIcon.mutate())
      // mutate gives the icon its own state, so the tint does not reach other users of the same
      // drawable. The wrapped copy then replaces the original icon.
      DrawableCompat.setTint(wrappedIcon, resolvedColor)
      item.icon = wrappedIcon
    }
    // 2. Tint the title text
    item.title?.let { oldTitle ->
      val spannable = SpannableString(oldTitle.toString())
      // The span covers the whole title. Converting the title to a String first drops any spans it
      // already had.
      spannable.setSpan(ForegroundColorSpan(resolvedColor), 0, spannable.length, 0)
      item.title = spannable
    }
  }

  /**
   * Reuses a snackbar made by makeProgressSnackbar: the text, bottom margin and spinner visibility
   * are updated, and show is called again. On a snackbar without a progress_bar view, the
   * visibility step finds nothing and does nothing.
   */
  @JvmStatic
  fun updateSnackbar(snackbar: Snackbar, text: String, withProgress: Boolean, marginBottom: Int = 0) {
    snackbar.setText(text)

    // A value of 0 keeps whatever margin an earlier call set.
    if (marginBottom > 0) {
      snackbar.view.apply {
        val layoutParams = snackbar.view.layoutParams as? CoordinatorLayout.LayoutParams
        if (layoutParams != null) {
          layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, marginBottom)
        }
        this.layoutParams = layoutParams ?: snackbar.view.layoutParams
      }
    }

    snackbar.show()
    snackbar.view.findViewById<View>(R.id.progress_bar)?.visibility = if (withProgress) View.VISIBLE else View.GONE
  }

  @JvmStatic
  fun addIconButton(context: Context, groupLayout: ViewGroup?, @StringRes keyResId: Int, @DrawableRes imageResId: Int): View {
    // run returns the button itself after adding it to groupLayout; the divider is transparent.
    return SelectionButton(context).run {
      setText(this.resources.getString(keyResId))
      setStartImage(imageResId)
      setDividerColor(this.resources.getDrawable(R.color.oa_transparent))
      addViewWithSize(groupLayout, this, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      this
    }
  }

  @JvmStatic
  fun addKeyValueResource(
      context: Context,
      groupLayout: ViewGroup?,
      @StringRes keyResId: Int,
      value: String,
      @DrawableRes imageResId: Int,
      valueContentDescription: String? = null
  ) {
    // Resolves the key string, then passes everything on to addKeyValue.
    addKeyValue(context, groupLayout, context.getString(keyResId), value, imageResId, valueContentDescription)
  }

  @JvmStatic
  val Context?.isNightMode: Boolean
    get() {
      if (this == null) {
        return false
      }
      // Only the night bits of uiMode are compared. UI_MODE_NIGHT_YES gives true; NO, UNDEFINED,
      // any other value and a null context give false.
      val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
      return when (currentNightMode) {
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        else -> false
      }
    }

  @JvmStatic
  fun addKeyValue(
      context: Context,
      groupLayout: ViewGroup?,
      key: String,
      value: String,
      @DrawableRes imageResId: Int,
      valueContentDescription: String? = null
  ) {
    // Built by createSelectionButton, so the row is not clickable; it is attached at full width
    // with wrap height.
    val keyValue = createSelectionButton(context, key, value, imageResId, valueContentDescription)
    addViewWithSize(groupLayout, keyValue, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  }

  @JvmStatic
  fun addValueResource(context: Context, groupLayout: ViewGroup?, @StringRes keyResId: Int, value: String) {
    // The defaults mean no background and no listeners, so the row ends up not clickable.
    addClickableValueResource(context, groupLayout, keyResId, value)
  }

  @JvmStatic
  fun addClickableValueResource(
      context: Context,
      groupLayout: ViewGroup?,
      @StringRes keyResId: Int,
      value: String,
      @DrawableRes backgroundResId: Int = 0,
      onClickListener: View.OnClickListener? = null,
      infoOnClickListener: View.OnClickListener? = null
  ) {
    addClickableValue(
        context, groupLayout, context.getString(keyResId), value, backgroundResId, onClickListener, infoOnClickListener)
  }

  @JvmStatic
  fun addClickableValue(
      context: Context,
      groupLayout: ViewGroup?,
      key: String,
      value: String,
      @DrawableRes backgroundResId: Int,
      onClickListener: View.OnClickListener?,
      infoOnClickListener: View.OnClickListener?
  ) {
    // A null onClickListener makes the row not clickable, and an info listener adds an info icon
    // at the end that calls it. The divider here is grey, unlike addKeyValue's transparent one.
    // The row matches the parent in both width and height.
    SelectionButton(context).apply {
      setText(key)
      setValue(value)
      setDividerColor(ColorDrawable(ContextCompat.getColor(context, R.color.oa_gray_divider)))
      if (onClickListener == null) {
        setNotClickable()
      } else {
        setOnClickListener(onClickListener)
      }
      if (backgroundResId != 0) {
        setBackgroundResource(backgroundResId)
      }
      if (infoOnClickListener != null) {
        setEndImage(R.drawable.ic_info_blue_gray_24dp, infoOnClickListener)
      }
      addViewWithSize(groupLayout, this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }
  }

  @JvmStatic
  fun addViewWithSize(viewGroup: ViewGroup?, view: View, width: Int, height: Int) {
    // Always uses LinearLayoutCompat params, whatever the parent type; a null viewGroup turns the
    // call into a no-op.
    viewGroup?.addView(view, LinearLayoutCompat.LayoutParams(width, height))
  }

  @JvmStatic
  fun addViewWithParams(viewGroup: ViewGroup?, view: View, params: ViewGroup.LayoutParams) {
    // For parents that need a specific params type, the caller supplies the params; a null
    // viewGroup turns the call into a no-op.
    viewGroup?.addView(view, params)
  }

  /**
   * Applies [gravity] to the [View] and sets its width to match the parent.
   */
  @JvmStatic
  fun View.setFullWidth(gravity: Int) {
    // MATCH_PARENT fills the parent, and reassigning the params requests a new layout.
    applyGravity(gravity).apply { width = ViewGroup.LayoutParams.MATCH_PARENT }.let { layoutParams = it }
  }

  fun View.applyGravity(gravity: Int): ViewGroup.LayoutParams {
    // Changes the view's current params in place and returns the same object. Only FrameLayout,
    // CoordinatorLayout and LinearLayout params get the gravity; other types come back unchanged.
    // The view must already have params.
    return layoutParams.apply {
      when (this) {
        is FrameLayout.LayoutParams -> this.gravity = gravity
        is CoordinatorLayout.LayoutParams -> this.gravity = gravity
        is LinearLayout.LayoutParams -> this.gravity = gravity
      }
    }
  }

  /**
   * Shows the menu item of `menuItemId` on the given [Toolbar].
   */
  fun showMenuItem(toolbar: Toolbar?, @IdRes menuItemId: Int) {
    if (toolbar == null) {
      return
    }
    // Mirror of hideMenuItem: an id of 0, or an item that is not in the menu, is ignored.
    if (menuItemId != 0) {
      val menuItem = toolbar.menu?.findItem(menuItemId)
      menuItem?.isVisible = true
    }
  }
}
