/*
 * Shows a paywall dialog: a pager of promotional panels with dot indicators, and a bottom sheet
 * footer holding up to two purchase buttons, terms text and links. onCreate reads the arguments
 * into the view model. onCreateView binds the views and shows the waiting state. onActivityCreated
 * observes the (user, carousel) pair: a missing carousel either closes the dialog for premium
 * users or shows an error, and a present one goes through bindCarousel and loadFooter, which query
 * billing data in a coroutine and build the buttons. A button click goes through
 * checkLoginForPurchase and handlePurchaseSelection to either purchaseProduct or
 * startSubscriptionUpgrade. The measured button height feeds the per-page sheet peek heights,
 * which page scrolling interpolates while it also fades the dots.
 */
package app.paywall

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.isProPlusUser
import app.menu.OoiNavigator
import app.settings.BillingViewModel as SettingsBillingViewModel
import formatting.TextFormatter
import app.snippet.LayoutHelper
import app.ui.MembershipGates.observePremiumPresence
import app.ui.MembershipGates.observeUser
import utils.ViewUtils
import display.DensityUtils
import app.viewmodel.CarouselViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.CarouselButton
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import purchase.BillingViewModel
import purchase.ProLevel
import purchase.ProductId

/**
 * Listens to its own pager to interpolate the sheet peek and fade the dots, and to alert dialog
 * buttons so the login prompt can open the login screen.
 */
class PaywallCarouselDialogFragment : BaseDialogFragment(), ViewPager.OnPageChangeListener,
        AlertDialogFragment.ButtonClickListener {

    /**
     * Scoped to this fragment, so each paywall instance gets its own carousel state.
     */
    private lateinit var viewModel: CarouselViewModel
    /**
     * Scoped to the activity, so billing state is shared with other fragments of the same
     * activity; the settings billing view model class is obtained and held through the purchase
     * BillingViewModel type.
     */
    private lateinit var billingViewModel: BillingViewModel

    private var viewPager: ViewPager? = null
    private var pagerAdapter: PanelPagerAdapter? = null
    private var tabDots: TabLayout? = null
    private var bottomSheetView: LinearLayout? = null
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * The dot fade currently running or pending; cancelled before a new one starts so two
     * animators never drive the alpha at once.
     */
    private var fadeAnimator: Animator? = null
    /**
     * -1 while fading out, 1 while fading in, 0 before any page scroll has been seen.
     */
    private var animationDirection = 0
    private var highlightedButton: StandardButton? = null
    private var secondaryButton: StandardButton? = null
    private var compareLink: TextView? = null
    private var noOffersLink: TextView? = null
    private var footerTitle: TextView? = null
    private var footerDesc: TextView? = null
    private var footerLinksContainer: LinearLayout? = null
    private var waitingStateView: LinearLayout? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Stays -1 until relayoutBottomSheet reads the laid-out highlighted button;
     * computeSheetPeekHeight uses it for both button rows.
     */
    private var highlightedButtonHeight = -1
    private var touchInterceptView: View? = null
    /**
     * Auto-advance coroutine from startInitAnimation; stopped by the first touch on the pager
     * overlay or by onDestroy.
     */
    private var animationJob: Job? = null
    /**
     * When true, the link that collapses the sheet is never shown.
     */
    private var onAppStartup = false
    /**
     * Passed to the purchase flow, and decides whether an already owned level is bought again or
     * routed through the upgrade path.
     */
    private var allowPurchaseOwnedProduct = false
    /**
     * Main-thread handler for the delayed footer repositioning; all its messages are dropped in
     * onDestroy.
     */
    private lateinit var handler: Handler
    private var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before any view exists, because page scroll callbacks post to it.
        handler = Handler(Looper.getMainLooper())

        viewModel = ViewModelProvider(this)[CarouselViewModel::class.java]
        billingViewModel = ViewModelProvider(requireActivity())[SettingsBillingViewModel::class.java]
        // Split on commas without trimming, so "a,b" gives ["a", "b"] and "a, b" keeps the leading
        // space; a missing argument leaves userIds null.
        val userIds = arguments?.getString(ARGS_OFFER_IDS)?.split(",")
        viewModel.userIds = userIds
        // A missing argument bundle or key both fall back to false.
        onAppStartup = arguments?.getBoolean(ARGS_ON_APP_STARTUP, false) ?: false
        allowPurchaseOwnedProduct = arguments?.getBoolean(ARGS_ALLOW_PURCHASE_OWNED_PRODUCT, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_paywall_carousel, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        // LayoutHelper receives the toolbar found in this layout and this fragment.
        LayoutHelper.setupDialogToolbar(this, toolbar)

        // Bottom sheet callback
        bottomSheetView = view.findViewById(R.id.bottomSheetView)
        // Only layouts with the sheet view get a behavior; from() requires the view's layout
        // params to carry a BottomSheetBehavior.
        if (bottomSheetView != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView!!)
        }

        if (bottomSheetBehavior != null) {
            bottomSheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {}

                // The dots are positioned from the sheet's Y, so they have to follow it while it
                // slides.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    updateFooterPosition()
                }
            })
        }

        touchInterceptView = view.findViewById(R.id.touchintercept)
        highlightedButton = view.findViewById(R.id.highlightedButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)
        footerTitle = view.findViewById(R.id.footerTitle)
        footerDesc = view.findViewById(R.id.footerDesc)
        footerLinksContainer = view.findViewById(R.id.footerLinksContainer)
        waitingStateView = view.findViewById(R.id.waiting_state)
        loadingStateView = view.findViewById(R.id.progressView)
        // The reload action shows the waiting state again and asks the view model for fresh data.
        loadingStateView?.setOnReloadClickListener { onReloadClicked() }

        compareLink = view.findViewById(R.id.compareLink)
        val s = getString(R.string.paywall_compare_products)
        val content = SpannableString(s)
        // The underline span covers the whole string, from 0 to its length.
        content.setSpan(UnderlineSpan(), 0, s.length, 0)
        compareLink?.setText(content)
        compareLink?.setOnClickListener { onCompareLinkClicked() }
        // Hidden until loadFooter knows whether a trial is offered and which page is current.
        compareLink?.setVisibility(View.GONE)

        noOffersLink = view.findViewById(R.id.noOffersLink)
        if (noOffersLink != null) {
            // Underlined through the paint flag rather than a span; clicking collapses the sheet
            // and reloads without follower offers.
            noOffersLink?.setPaintFlags(noOffersLink!!.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            noOffersLink?.setOnClickListener { collapseSheet() }
            noOffersLink?.setVisibility(View.GONE)
        }

        viewPager = view.findViewById(R.id.view_pager)
        // Keeps one page on each side of the current one alive.
        viewPager?.offscreenPageLimit = 1
        pagerAdapter = PanelPagerAdapter(requireContext())
        viewPager?.addOnPageChangeListener(this)

        tabDots = view.findViewById(R.id.tabDots)
        // With autoRefresh true the dots follow later changes to the pager's adapter.
        tabDots?.setupWithViewPager(viewPager, true)

        viewPager?.addOnPageChangeListener(this)

        // Places the dots once before any data arrives; the waiting state stays until bindCarousel
        // clears it.
        updateFooterPosition()
        setLoadingState(true)
        return view
    }

    /**
     * Used by the loading view's reload action after an error.
     */
    private fun onReloadClicked() {
        setLoadingState(true)
        viewModel.refresh()
    }

    /**
     * Scrolls to the last page, which isNotLastPanel treats as the comparison page when the
     * adapter enables one.
     */
    private fun onCompareLinkClicked() {
        if (pagerAdapter != null) {
            val count = pagerAdapter!!.count

            // Scroll to the last (compare) panel
            viewPager?.setCurrentItem(count - 1, true)
        }
    }

    /**
     * Clearing withFollowers makes the next loadFooter query without the carousel's offers.
     * Blanking both texts forces the text comparison in loadFooter to differ, so the new texts and
     * click listeners are applied after the reload.
     */
    private fun collapseSheet() {
        viewModel.withFollowers = false
        highlightedButton?.text = ""
        secondaryButton?.text = ""

        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        setLoadingState(true)
        viewModel.refresh()
    }

    /**
     * Runs on every scroll frame. positionOffset is the fraction, 0 to 1, of the way from page
     * position toward position + 1.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        updateSheetPeek(position, positionOffset)

        // On tablets the sheet peek is still interpolated; only the dot fading is skipped.
        val hasTablet = ViewUtils.isTablet(requireActivity())
        if (hasTablet) {
            // Don't animate the panel dots on a tablet
            return
        }

        if (tabDots != null) {
            val animatorOld = fadeAnimator
            val directionOld = animationDirection
            // True only when the pager has settled (offset 0) on any page but the first.
            // Mid-scroll frames and page 0 take the fade-in branch.
            val dotsAnimationDirection = (positionOffset == 0f && position > 0)

            if (dotsAnimationDirection) {
                // Settled on a later panel: fade the dots out

                if (animationDirection == -1) {
                    // Already animating in the right direction
                    return
                }

                // Set before the alpha check so later frames in this direction return early even
                // when nothing is animated.
                animationDirection = -1

                if (tabDots!!.alpha == 0f) {
                    // Already hidden
                    return
                }

                val animatorSet = AnimatorSet()
                fadeAnimator = animatorSet

                val hideAnimator = ObjectAnimator.ofFloat(tabDots, "alpha",
                        1f, 0f)
                hideAnimator.setDuration(300)
                // The dots stay visible for 800 ms on a settled page, then fade out over 300 ms.
                hideAnimator.setStartDelay(800)

                // When the dots are fully shown, or no fade-in was underway, only the hide runs.
                // It starts explicitly from alpha 1.
                if ((tabDots!!.alpha == 1f) || (directionOld != 1)) {
                    // Fully visible or not fading in: just fade out
                    animatorSet.playSequentially(hideAnimator)
                } else {
                    // Partly faded in: finish fading in first, then fade out
                    val showAnimator = ObjectAnimator.ofFloat(tabDots, "alpha",
                            tabDots!!.alpha, 1f)
                    // The rest of the fade-in keeps the same speed. At alpha 0.4 it lasts 300 ×
                    // 0.6 = 180 ms before the hide is queued.
                    showAnimator.duration = (300f * (1f - tabDots!!.alpha)).toLong()

                    animatorSet.playSequentially(showAnimator, hideAnimator)
                }
            } else {
                // Scrolling or on the first panel: fade the dots in
                if (animationDirection == 1) {
                    // Already animating in the right direction
                    return
                }

                animationDirection = 1

                // Cancelling here also drops a fade-out that is still waiting out its 800 ms
                // delay.
                if (tabDots!!.alpha == 1f) {
                    // Already visible
                    animatorOld?.cancel()
                    return
                }

                val showAnimator = ObjectAnimator.ofFloat(tabDots, "alpha",
                        tabDots!!.alpha, 1f)
                // The fade-in starts from the current alpha, so a half-faded set of dots returns
                // smoothly over the full 300 ms.
                fadeAnimator = showAnimator

                showAnimator.duration = 300
            }

            // Stops the previous fade before the new one starts; an unchanged direction has
            // already returned above.
            animatorOld?.cancel()

            fadeAnimator?.start()
        }
    }

    /**
     * The compare link depends on the current page, so the footer is rebuilt on each selection.
     * The carousel in the pair is asserted non-null.
     */
    override fun onPageSelected(position: Int) {
        val pair = viewModel.getCarousel().value
        if (pair != null) {
            loadFooter(pair.first, pair.second!!)
        }

        // Lets the adapter react to the newly selected page.
        pagerAdapter?.notifyPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // no-op
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.getCarousel().observe(safeViewLifecycleOwner) { pair ->
            val user: User? = pair?.first
            val localCarousel: Carousel? = pair?.second

            if (localCarousel == null) {
                // With no carousel, the next step depends on whether the user already holds a
                // premium membership.
                observePremiumPresence(this) { isPremium ->
                    if (isPremium) {
                        // No carousel, but the user already has a membership: tell them and close
                        val launchFragment = fragmentHost().currentFragment
                        dismiss()
                        launchFragment?.showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                .setMessage(getString(R.string.membership_alreadyProPlus))
                                .setPositiveButton(getString(R.string.ok)).build(),
                            null
                        )
                    } else {
                        // Both branches put the loading view into its error state, which offers
                        // the reload action.
                        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
                            loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                        } else {
                            loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                        }
                    }
                }
            } else {
                // A present carousel is bound whether or not a user is logged in; the user may be
                // null.
                bindCarousel(user, localCarousel)
            }
        }
    }

    /**
     * onResume locks phones to portrait and onPause releases the lock. Tablets are left in any
     * orientation.
     */
    override fun onResume() {
        super.onResume()

        val activity = getActivity()
        if (activity != null && !ViewUtils.isTablet(activity)) {
            // Phones are locked to portrait while the paywall is shown
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }
    }

    override fun onPause() {
        super.onPause()

        val activity = getActivity()
        if (activity != null && !ViewUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
    }

    /**
     * The auto-advance coroutine uses its own scope, not a lifecycle scope, so it has to be
     * stopped here along with the pending footer updates.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        animationJob?.cancel()
    }

    /**
     * A rotation or size change alters the button and title measurements, so the peek heights are
     * recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        relayoutBottomSheet()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fires the first height measurement. The buttons are usually not laid out yet, so this
        // normally registers a layout listener.
        relayoutBottomSheet()
    }

    /**
     * true shows the waiting view with a busy indicator; false hides it and sets the indicator
     * idle.
     */
    private fun setLoadingState(enable: Boolean) {
        waitingStateView?.setVisibility(if (enable) View.VISIBLE else View.GONE)
        loadingStateView?.setState(if (enable) LoadingStateView.LoadingState.BUSY else LoadingStateView.LoadingState.IDLE)
    }

    /**
     * @return a peek height that shows the footer title, the buttons and some bottom padding
     */
    private fun computeSheetPeekHeight(panelIndex: Int): Int {
        // Returns 0 before the views exist. Example at density 2 with a 20 px title on a non-last
        // page, a 150 px button, both buttons visible and a 700 dp screen: 60 + 150 + 150 + 64 =
        // 424 px.
        if (bottomSheetView == null) {
            // Not ready
            return 0
        }

        // Only used when there is no title view at all.
        val paddingTop = DensityUtils.dpToPx(requireContext(), 32f) // top text padding
        var titleIfSeen = paddingTop
        if (footerTitle != null) {
            // A measured height over 5 px counts as a real title. It is tripled on pages that are
            // not the comparison page; on that page, or when no comparison page exists, the single
            // height is used.
            if ((footerTitle!!.measuredHeight > 5) && isNotLastPanel(panelIndex)) {
                titleIfSeen = 3 * footerTitle!!.measuredHeight
            } else {
                titleIfSeen = footerTitle!!.measuredHeight
            }
        }
        // The second button row is assumed to be as tall as the highlighted one; both values stay
        // -1 until the button has been measured.
        val shortestDimen = highlightedButtonHeight
        val labels = highlightedButtonHeight

        val buttonVisibility = secondaryButton?.visibility == View.VISIBLE
        val buttonsHeightSum = shortestDimen +
                (if (buttonVisibility) labels else DensityUtils.dpToPx(requireContext(), 16f))
        val sheetHeight = buttonsHeightSum + titleIfSeen

        var paddingBottom = 0

        // Short screens with two buttons take 16 dp off the sheet. Screens under 650 dp get 16 dp
        // of bottom padding and taller ones 32 dp, so a 620 dp screen with one button gets +16 dp.
        if (DensityUtils.screenHeightDp(requireActivity()) < 630 && secondaryButton?.visibility == View.VISIBLE) {
            // Short screen with two buttons: shrink the sheet instead of adding bottom padding
            paddingBottom = -DensityUtils.dpToPx(requireContext(), 16f)
        } else if (DensityUtils.screenHeightDp(requireActivity()) < 650) {
            paddingBottom = DensityUtils.dpToPx(requireContext(), 16f)
        } else {
            paddingBottom = DensityUtils.dpToPx(requireContext(), 32f)
        }

        return sheetHeight + paddingBottom
    }

    /**
     * Either reads the button height at once or waits for the next layout pass, then recomputes
     * every page's bottom placeholder.
     */
    private fun relayoutBottomSheet() {
        if (bottomSheetView == null) {
            // Views not created yet
            return
        }

        if (highlightedButton != null) {
            // Wait for the first button to have a size before computing the peek height
            if (ViewCompat.isLaidOut(highlightedButton!!) && !highlightedButton!!.isLayoutRequested) {
                highlightedButtonHeight = highlightedButton!!.measuredHeight
                refreshPanelHeights()
            } else {
                // A one-shot listener: it removes itself on first call. Calling this several times
                // before layout registers several listeners, each firing once.
                highlightedButton!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        highlightedButtonHeight = view.measuredHeight
                        refreshPanelHeights()
                    }
                })
            }
        }
    }

    /**
     * Returns early when fragment transactions are not allowed or the carousel has no buttons,
     * leaving the previous footer untouched.
     */
    private fun loadFooter(user: User?, carousel: Carousel) {
        if (!canExecuteTransaction(this)) {
            return
        }

        if ((carousel.buttons == null) || carousel.buttons.isEmpty()) {
            // No buttons/products to buy
            return
        }

        // At most the first two carousel buttons are shown, mapped onto the highlighted and
        // secondary views.
        val buttons = carousel.buttons.take(2)

        secondaryButton?.setVisibility(if (buttons.size > 1) View.VISIBLE else View.GONE)

        // Launched in the view's lifecycle scope, so a destroyed view cancels the billing queries.
        safeViewLifecycleOwner.lifecycleScope.launch {
            // Carousel offers are requested only while withFollowers is true; collapseSheet
            // switches this off.
            val offerIds = if (viewModel.withFollowers) carousel.offers else null

            // Two sequential queries: one with the offers and one without, used to tell whether
            // the offer version drops a free trial.
            val skuDataWithOfferId = fetchSkuArray(buttons, offerIds)
            val skuDataWithoutOfferId = fetchSkuArray(buttons, null)

            // A free trial counts as offered where the offer-based sku data has no entry at that position,
            // or has no free trial while the plain sku data has one.
            val trialOffers = ArrayList<Boolean>()
            skuDataWithoutOfferId.forEachIndexed { index, skuData ->
                trialOffers.add(
                    skuDataWithOfferId.size <= index ||
                            (!skuDataWithOfferId[index]!!.hasFreeTrial() && skuData!!.hasFreeTrial()),
                )
            }
            // True when any of the button entries counts as a trial.
            val trialEnabled = trialOffers.any { it }

            // Pairs each offer-based entry with the carousel button at the same index.
            skuDataWithOfferId.forEachIndexed { index, skuData ->
                val button = buttons[index]
                // A lone button is always highlighted. Otherwise a flagged button wins when it is
                // first or the first is not flagged: flags (true, true) put button 0 on the
                // highlighted view, and (false, true) put button 1 there.
                val isHighlighted = buttons.size == 1 ||
                        (button.isHighlighted && (index == 0 || !buttons[0].isHighlighted))
                // The entry is skipped when the matching view is missing from the layout.
                val buttonView = (if (isHighlighted) highlightedButton else secondaryButton) ?: return@forEachIndexed

                // An error is a missing entry, a missing price or period, or an availability other
                // than available, not logged in, or already owned.
                val hasError = skuData == null || !((skuData.finalPrice != null
                        && skuData.finalPeriod != null)
                        && ((skuData.availability
                        === BillingViewModel.Availability.AVAILABLE)
                        || (skuData.availability
                        === BillingViewModel.Availability.USER_NOT_LOGGED_IN)
                        || (skuData.availability
                        === BillingViewModel.Availability.ALREADY_OWNS_PRODUCT)))

                val productName = button.subscription.title
                // The view's current width in dp, which is 0 before the button has been laid out.
                val buttonSpannable = DensityUtils.pxToDp(requireContext(), buttonView.width)

                val spannable =
                    if (hasError) PriceFormatter.buildErrorText(productName, skuData, buttonSpannable.toFloat(), requireContext())
                    else PriceFormatter.buildPriceText(productName, skuData!!, buttonSpannable.toFloat(), requireContext())

                // Only set the button text if it's different
                if (buttonView.text.toString() != spannable.toString()) {
                    buttonView.text = spannable
                    // The listener captures this pass's hasError and skuData; an error shows a
                    // short toast instead of starting a purchase.
                    buttonView.setOnClickListener {
                        if (!hasError) {
                            // Requires the entry to carry an offer id.
                            checkLoginForPurchase(button.subscription.id, skuData!!.offerId!!)
                        } else {
                            Toast.makeText(
                                context, R.string.not_available,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // The text changed, so the peek height has to be recomputed
                    relayoutBottomSheet()
                }

                // Icon and padding are reapplied on every pass, even when the text is unchanged.
                styleButton(buttonView, button, isHighlighted)
            }

            // The link that reloads without offers appears only when some button counts as a trial
            // and the dialog was not opened at app startup.
            noOffersLink?.visibility = if (trialEnabled && !onAppStartup) View.VISIBLE else View.GONE
            if (viewPager != null) {
                // The compare link appears only when no trial is counted and the current page is
                // not the comparison page.
                compareLink?.visibility =
                    if (!trialEnabled && isNotLastPanel(viewPager!!.getCurrentItem())) View.VISIBLE else View.GONE
            }

            footerTitle?.setText(carousel.footer.subscriptionTermsTitle)
            footerDesc?.setText(carousel.footer.subscriptionTermsText)

            // Cleared first so repeated footer loads do not stack duplicate link buttons.
            footerLinksContainer?.removeAllViews()

            carousel.footer.footerLinks.forEach { footerLink ->
                val button = AppCompatButton(requireContext(),  null, android.R.style.Widget_Button_Small)
                val value = TypedValue()
                // Resolves the theme's selectable background so the link buttons show the standard
                // touch feedback.
                requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    value, true)
                button.setBackgroundResource(value.resourceId)
                button.setTextColor(ContextCompat.getColor(requireContext(),  R.color.accentBlue))
                // getDimension already returns pixels, so the size is applied in pixel units.
                button.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    button.getResources().getDimension(R.dimen.text_small)
                )
                button.setPaintFlags(
                    button.getPaintFlags()
                            or Paint.UNDERLINE_TEXT_FLAG
                )
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                button.setLayoutParams(layoutParams)
                button.isAllCaps = false
                button.setMinHeight(0)
                button.setTypeface(null, Typeface.NORMAL)
                val padding = DensityUtils.dpToPx(requireContext(), 4f)
                button.setPadding(padding, padding, padding, padding)
                button.text = footerLink.linkText
                button.setOnClickListener {
                    // A link whose string yields no intent does nothing when clicked.
                    val intent = IntentFactory.createResolvableViewIntentFromString(
                        button.context, footerLink.link
                    )
                    if (intent != null) {
                        startActivity(intent)
                    }
                }

                footerLinksContainer?.addView(button)
            }

            // The footer changed, so the peek height has to be recomputed
            relayoutBottomSheet()
        }
    }

    /**
     * The purchase decision waits for the current user from observeUser, which may be null.
     */
    private fun checkLoginForPurchase(subscriptionId: String, offerId: String) {
        observeUser(this) { user ->
            handlePurchaseSelection(user, subscriptionId, offerId)
        }
    }

    /**
     * Decides between a login prompt, a direct purchase and an upgrade. Ids that fromId cannot
     * map, products that are not subscriptions, and levels other than the two handled here do
     * nothing.
     */
    private fun handlePurchaseSelection(user: User?, subscriptionId: String, offerId: String) {
        val productId = ProLevel.fromId(subscriptionId)
        if (productId == null) {
            return
        }

        if (!productId.isSubscription(requireContext())) {
            // Can't buy so nothing to do
            return
        }

        if (user == null) {
            // Logged-out users get a login prompt whose wording depends on which level was tapped.
            showLoginPrompt(productId == ProductId.SUBSCRIPTION_PRO_PLUS)
            return
        }

        // For the Plus level: owners buy again when allowed and otherwise go through the upgrade
        // path from Plus; plain owners of the lower level upgrade from it; everyone else buys.
        if (productId == ProductId.SUBSCRIPTION_PRO_PLUS) {
            if (user.getMembership()
                    ?.let { it.isProPlusUser() } == true
            ) {
                // User already owns this product
                if (allowPurchaseOwnedProduct) {
                    purchaseProduct(ProductId.SUBSCRIPTION_PRO_PLUS, offerId)
                } else {
                    startSubscriptionUpgrade(
                        user,
                        ProductId.SUBSCRIPTION_PRO_PLUS,
                        ProductId.SUBSCRIPTION_PRO_PLUS,
                        offerId,
                    )
                }
            } else if (user.getMembership()?.isProUser() == true
                && user.getMembership()?.let { !it.isProPlusUser() } == true
            ) {
                startSubscriptionUpgrade(
                    user,
                    ProductId.SUBSCRIPTION_PRO_PLUS,
                    ProductId.SUBSCRIPTION_PRO,
                    offerId,
                )
            } else {
                purchaseProduct(ProductId.SUBSCRIPTION_PRO_PLUS, offerId)
            }
        } else if (productId == ProductId.SUBSCRIPTION_PRO) {
            if (user.getMembership()?.isProUser() == true
                && user.getMembership()?.let { !it.isProPlusUser() } == true
            ) {
                // User already owns this product

                if (allowPurchaseOwnedProduct) {
                    purchaseProduct(ProductId.SUBSCRIPTION_PRO, offerId)
                } else {
                    startSubscriptionUpgrade(
                        user,
                        ProductId.SUBSCRIPTION_PRO,
                        ProductId.SUBSCRIPTION_PRO,
                        offerId,
                    )
                }
            } else if (user.getMembership()?.let { it.isProPlusUser() } == true) {
                startSubscriptionUpgrade(
                    user,
                    ProductId.SUBSCRIPTION_PRO,
                    ProductId.SUBSCRIPTION_PRO_PLUS,
                    offerId,
                )
            } else {
                purchaseProduct(ProductId.SUBSCRIPTION_PRO, offerId)
            }
        }
    }

    /**
     * Uses the first subscription to either level that is active or cancelled. Its platform and
     * place of purchase decide between an in-app change and an explanatory alert.
     */
    private fun startSubscriptionUpgrade(
        user: User,
        product: ProductId,
        productOld: ProductId,
        offerId: String,
    ) {
        val activeSubscription = user.getMembership()?.subscriptions?.firstOrNull { subscription ->
            (subscription.payedContentId == ProLevel.PRO_PLUS.id || subscription.payedContentId == ProLevel.PRO.id) &&
                    (subscription.status == Subscription.Status.ACTIVE ||
                            subscription.status == Subscription.Status.CANCELLED)
        }

        if (activeSubscription != null) {
            // Only subscriptions bought through Play billing under this app's project id can be
            // switched here, passing the old sku alongside the new one.
            if (activeSubscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING &&
                activeSubscription.buyPlace == resources.getString(R.string.app__project_id)
            ) {
                // Bought through Google Play in this app: switch the subscription here
                val proLevel = product.getProLevel() ?: return
                val activity = getActivity() ?: return

                billingViewModel.launchPurchaseFlow(
                    activity, product.getSkuId(activity), productOld.getSkuId(activity),
                    product.getSkuType(activity), proLevel.id, offerId,
                )

                // The dialog closes as soon as the flow is launched; the result is handled outside
                // this fragment.
                dismiss()
            } else if (activeSubscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING) {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextFormatter.fromResource(requireContext(), R.string.alert_upgrade_sub_text_android)
                                .withValue(activeSubscription.buyPlaceDisplayName).format()
                        )
                        .setPositiveButton(getString(R.string.ok)).build(),
                    AlertDialogFragment::class.java.name,
                )
            } else if (activeSubscription.platform == Subscription.Platform.APPLE_STORE) {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextFormatter.fromResource(requireContext(), R.string.alert_upgrade_sub_text_ios)
                                .withValue(activeSubscription.buyPlaceDisplayName).format()
                        )
                        .setPositiveButton(getString(R.string.ok)).build(),
                    AlertDialogFragment::class.java.name,
                )
            } else {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(
                            TextFormatter.fromResource(requireContext(), R.string.alert_upgrade_sub_text_web)
                                .withValue(activeSubscription.buyPlaceDisplayName).format()
                        )
                        .setPositiveButton(getString(R.string.ok)).build(),
                    AlertDialogFragment::class.java.name,
                )
            }
            return
        }

        // Reached when no subscription to either level is active or cancelled.
        showDialogIfAbsent(
            AlertDialogFragment.builder()
                .setMessage("Error upgrading: your account doesn't seem to have an active subscription")
                .setPositiveButton(getString(R.string.ok)).build(),
            AlertDialogFragment::class.java.name,
        )
    }

    /**
     * Builds one billing query per button whose id maps to a level. Buttons with unknown ids add
     * nothing, so the result can be shorter than the button list.
     */
    private suspend fun fetchSkuArray(
        buttons: List<CarouselButton>,
        offerIds: List<String>?,
    ): Array<BillingViewModel.SkuData?> {
        val fetchSkuFlowList = ArrayList<Flow<BillingViewModel.SkuData?>>()
        for (button in buttons) {
            val productId = ProLevel.fromId(button.subscription.id)
            if (productId != null) {
                fetchSkuFlowList.addAll(
                    listOf(
                        billingViewModel
                            .querySkuData(
                                productId.getSkuId(
                                    requireContext(),
                                ), productId.getSkuType(
                                    requireContext(),
                                ), offerIds ?: emptyList(),
                            ).asFlow(),
                    ),
                )
            } else {
                val l = emptyList<Flow<BillingViewModel.SkuData?>>()
                fetchSkuFlowList.addAll(l)
            }
        }

        // combine emits only after every query has produced a value; first() takes that single
        // array, ordered like the queried buttons.
        return combine(fetchSkuFlowList) { singleArray -> singleArray }.first()
    }

    /**
     * Blends the peek heights of the two pages on either side of the scroll. Example: peeks 400
     * and 300 at offset 0.25 give 400 × 0.75 + 300 × 0.25 = 375.
     */
    private fun updateSheetPeek(position: Int, offset: Float): Int {
        val leftPeek = computeSheetPeekHeight(position)
        // At offset 0 the next page's height is not computed, which also avoids asking for a page
        // past the last one.
        val rightPeek =
            (if (offset == 0f) leftPeek else computeSheetPeekHeight(position + 1))

        val peekHeight = (leftPeek * (1f - offset) + rightPeek * offset).toInt()
        bottomSheetBehavior?.setPeekHeight(peekHeight)

        updateFooterPosition()
        // Repositioned again 30 ms later, once the sheet has moved to the new peek height.
        handler.postDelayed({ updateFooterPosition() }, 30)
        return peekHeight
    }

    /**
     * Does nothing once the fragment is detached from its context.
     */
    private fun updateFooterPosition() {
        if (context == null) {
            return
        }

        if (bottomSheetView != null) {
            val top = bottomSheetView!!.getY()
            val footerHeightWithPadding = DensityUtils.dpToPxFloat(requireContext(), 40f)

            // Keeps the dots 40 dp above the top of the sheet.
            tabDots?.setY(top - footerHeightWithPadding)
        }
    }

    /**
     * Clears the waiting state, fills the pager, builds the footer, and starts auto-advance unless
     * the first panel has the default name.
     */
    private fun bindCarousel(user: User?, carousel: Carousel) {
        if (!canExecuteTransaction(this)) {
            return
        }

        setLoadingState(false)

        val userMembership: Membership? = user?.getMembership()
        val isUserPro = (user != null && userMembership?.isProUser() == true)

        if (user == null || !isUserPro) {
            // The second argument is true for logged-out users and for users without the Pro
            // level, false otherwise.
            pagerAdapter?.setPanels(carousel.panels, true)
        } else {
            pagerAdapter?.setPanels(carousel.panels, false)
        }
        // Assigned after setPanels so the pager and dots see the final page count.
        viewPager?.adapter = pagerAdapter

        // No page-selected callback fires for the first page when the adapter is set, so page 0 is
        // reported by hand.
        pagerAdapter?.notifyPageSelected(0)

        toolbar?.title = carousel.title

        bottomSheetView?.visibility = View.VISIBLE

        // Button styling etc.
        loadFooter(user, carousel)

        // Panels are read as maps; a missing first panel or a non-string name counts as not the
        // default.
        val firstPanelName = carousel.panels.getOrNull(0)?.get("name") as? String

        if (firstPanelName != DEFAULT_PANEL_NAME) {
            startInitAnimation()
        }
    }

    /**
     * Gives each page a bottom placeholder as tall as the sheet's peek on that page.
     */
    private fun refreshPanelHeights() {
        if (pagerAdapter != null) {
            for (i in 0..<pagerAdapter!!.count) {
                val refreshedHeight = computeSheetPeekHeight(i)
                pagerAdapter?.setPanelBottomPlaceholderHeight(i, refreshedHeight)
            }
        }
    }

    /**
     * True only when the adapter enables a comparison page and the index is not its last page;
     * with no comparison page every index is false.
     */
    private fun isNotLastPanel(panelIndex: Int): Boolean {
        if ((pagerAdapter != null) && pagerAdapter!!.isComparePanelEnabled() &&
            (pagerAdapter!!.count - 1 != panelIndex)
        ) {
            return true
        }

        return false
    }

    /**
     * Advances one page every 6 seconds, starting at page 0 and stopping after the last page.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun startInitAnimation() {
        animationJob?.cancel()
        // Step through all panels automatically until the user touches the pager
        animationJob = CoroutineScope(Dispatchers.Main).launch {
            for (i in 0..<(pagerAdapter?.count ?: 0)) {
                if (activity != null) {
                    if (activity?.isFinishing == true || isDetached) {
                        // cancel() only marks the job; this iteration still sets the page, and the
                        // following delay then ends the loop.
                        this.cancel()
                    }
                } else {
                    this.cancel()
                }
                viewPager?.setCurrentItem(i, true)
                delay(6000)
            }
        }
        // launch has already started the job, so this call changes nothing.
        animationJob?.start()

        touchInterceptView?.setOnTouchListener { v, event -> onTouchIntercept(v, event) }
    }

    /**
     * Returns false so the touch still reaches the pager after stopping the auto-advance.
     */
    private fun onTouchIntercept(v: View?, event: MotionEvent?): Boolean {
        if ((animationJob != null) && animationJob!!.isActive) {
            animationJob!!.cancel()
        }
        return false
    }

    /**
     * Picks the level icon, dark on the highlighted button and white on the secondary one, with no
     * icon for other ids; the secondary button gets extra right padding, 30 dp instead of 20.
     */
    private fun styleButton(
        button: StandardButton?,
        carouselButton: CarouselButton,
        isHighlighted: Boolean,
    ) {
        if (button == null) {
            return
        }

        val iconResourceId : Drawable? = if (carouselButton.subscription.id == ProLevel.PRO_PLUS.id) {
            ContextCompat.getDrawable(
                requireContext(), if (isHighlighted) R.drawable.ic_pro_plus_black_24dp else R.drawable.ic_pro_plus_white_24dp
            )
        } else if (carouselButton.subscription.id == ProLevel.PRO.id) {
            ContextCompat.getDrawable(
                requireContext(), if (isHighlighted) R.drawable.ic_pro_24dp else R.drawable.ic_pro_white_24dp
            )
        } else {
            null
        }
        button.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, null, null, null)
        button.setPadding(
            DensityUtils.dpToPx(requireContext(), 20f),  // left padding
            0,
            DensityUtils.dpToPx(requireContext(), if (!isHighlighted) 30f else 20f),  // right text padding
            0,
        )
        button.gravity = Gravity.CENTER
    }

    /**
     * Both variants share one tag, which onClick uses to recognise the prompt.
     */
    private fun showLoginPrompt(isPlusPurchase: Boolean) {
        if (isPlusPurchase) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel)).build(),
                ASK_TO_LOGIN_DIALOG_TAG,
            )
        } else {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel)).build(),
                ASK_TO_LOGIN_DIALOG_TAG,
            )
        }
    }

    /**
     * Only the login prompt is handled; its positive button opens login, and other dialogs' clicks
     * are ignored.
     */
    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        if (ASK_TO_LOGIN_DIALOG_TAG == dialog.tag) {
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                OoiNavigator.showLogin(this)
            }
        }
    }

    /** The activity that hosts the app's screens; only valid while attached to it. */
    private fun fragmentHost(): BaseFragment.BaseFragmentHost = requireActivity() as BaseFragment.BaseFragmentHost

    /**
     * Returns silently without a level or activity. Otherwise it passes allowPurchaseOwnedProduct
     * on to the billing view model and closes the paywall at once.
     */
    private fun purchaseProduct(productId: ProductId, offerId: String) {
        val proLevel = productId.getProLevel() ?: return
        val activity = getActivity() ?: return

        billingViewModel.launchPurchaseFlowIfAllowed(
            activity, productId.getSkuId(activity),
            productId.getSkuType(activity), proLevel.id, offerId, allowPurchaseOwnedProduct,
        )

        dismiss()
    }

    companion object {
        private const val ASK_TO_LOGIN_DIALOG_TAG = "ask_to_login_dialog"
        private const val ARGS_OFFER_IDS = "offer_ids"
        private const val ARGS_ON_APP_STARTUP = "on_app_startup"
        private const val ARGS_ALLOW_PURCHASE_OWNED_PRODUCT = "allow_purchase_owned_product"
        private const val DEFAULT_PANEL_NAME = "paywall.panel.defaultoffer"

        /**
         * @param offerIds a comma separated list of ids (without spaces)
         */
        @JvmOverloads
        fun newInstance(
            offerIds: String? = null,
            onAppStartup: Boolean = false,
            allowPurchaseOwnedProduct: Boolean = false,
        ): PaywallCarouselDialogFragment {
            val fragment = PaywallCarouselDialogFragment()
            val args = Bundle()
            // These three flags are stored under plain keys that this class never reads itself.
            args.putBoolean("start_expanded", true)
            args.putBoolean("full_width", true)
            args.putBoolean("lock_bottom_sheet", true)
            // A null offer list is stored as null, and onCreate then leaves the view model's ids
            // null.
            args.putString(ARGS_OFFER_IDS, offerIds)
            args.putBoolean(ARGS_ON_APP_STARTUP, onAppStartup)
            args.putBoolean(ARGS_ALLOW_PURCHASE_OWNED_PRODUCT, allowPurchaseOwnedProduct)
            fragment.setArguments(args)
            return fragment
        }
    }
}
