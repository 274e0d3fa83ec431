/*
 * Shows a help or knowledge page as a dismissible card, filled either from a snippet carried in
 * its arguments or from a page loaded through a view model. newInstance stores a Config and the
 * next-button visibility in the arguments. onCreate reads them, onCreateView inflates the layout
 * with the card hidden and a busy indicator shown, and onActivityCreated then binds the content or
 * shows an error state. bindSnippet fills the image and texts and picks between a custom action
 * button and a pro purchase button. Every click is reported to FragmentListener rather than
 * handled here, except purchase clicks, which open purchase options directly.
 */
package app.avalanche

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.core.view.doOnPreDraw
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import app.extensions.isProPlusUser
import app.menu.OoiNavigator
import app.menu.OoiNavigator.HelpPage
import app.viewmodel.KnowledgePageViewModel
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.parcelable.ooi.KnowledgePageSnippetWrapper
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import purchase.PurchaseSettings
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen
import app.snippet.TextViewHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Lifecycle order matters: onCreate sets config and the view model, onCreateView sets the view
 * fields, and only then does onActivityCreated bind data into them.
 */
class KnowledgePageFragment : BaseFragment() {

    /**
     * Assigned in onCreate; any use before that throws because the property is lateinit.
     */
    private lateinit var knowledgePageViewModel: KnowledgePageViewModel

    /**
     * Receives dismiss, next, read-more and action clicks; every call goes through ?. so clicks do
     * nothing while it is null.
     */
    @BaseFragment.Delegate
    private var listener: FragmentListener? = null

    /**
     * Read from the arguments in onCreate, so it must not be touched earlier.
     */
    lateinit var config: Config

    /**
     * Every view field is nullable and is used with ?., so a view id missing from the layout is
     * skipped silently instead of crashing.
     */
    var rootView: View? = null
    private var loadingStateView: LoadingStateView? = null
    private var dialogContainer: CardView? = null
    private var contentContainer: LinearLayout? = null
    var imageView: ImageView? = null
    var titleText: TextView? = null
    var teaserText: TextView? = null
    private var proActionButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customActionButton: StandardButton? = null
    private var buttonSpacer: View? = null
    private var loginBlock: View? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val knowledgePageSnippet = config.snippet
        // The config snippet is used only for the manual page; for any other name, the page is
        // loaded through the view model even when a snippet was supplied.
        if (knowledgePageSnippet != null && config.name == HelpPage.MANUAL.value) {
            loadingStateView?.setState(LoadingState.IDLE)
            dialogContainer?.visibility = View.VISIBLE
            bindSnippet(knowledgePageSnippet)
        } else {
            // The emitted pair holds the page first and the user second. Any later emission, such
            // as one following a reload, passes through the same branches.
            knowledgePageViewModel.loadKnowledgePage(config.name)
                    .observe(getLifecycleOwner()) { pair ->
                        val knowledgePage = pair?.first
                        if (knowledgePage != null) {
                            loadingStateView?.setState(LoadingState.IDLE)
                            dialogContainer?.visibility = View.VISIBLE
                            bindSnippet(knowledgePage, pair.second)
                        } else {
                            // On failure the card stays visible, but all its content children are
                            // hidden, so only the loading view with its error icon and reload
                            // action remains.
                            dialogContainer?.visibility = View.VISIBLE
                            contentContainer?.children?.forEach { it.visibility = View.GONE }
                            loadingStateView?.visibility = View.VISIBLE
                            buttonSpacer?.visibility = View.VISIBLE
                            loginBlock?.visibility = View.GONE
                            proActionButton.setButtonVisible(false)
                            customActionButton.setButtonVisible(false)

                            loadingStateView?.setState(LoadingState.ERRONEOUS_ICON)
                        }
                    }
        }
    }

    /**
     * Runs before onCreateView and onActivityCreated, so later steps can rely on config and the
     * view model being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        knowledgePageViewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)

        // requireNotNull throws IllegalArgumentException with this message when there are no
        // arguments or no stored config.
        config = requireNotNull(arguments?.getParcelable<Config>(CONFIG_KEY), {
            "Must not be started without config argument"
        })

        // Also catches a name read back from a parcel as "" when none was written.
        if (config.name.isBlank()) {
            throw IllegalArgumentException("Must not be started with empty KnowledgePageName")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_knowledge_page, container, false)

        // A click on the root view outside the card is treated as a dismiss.
        rootView?.setOnClickListener { listener?.onDismiss(this) }

        // The same landscape and non-split-screen test in bindSnippet hides the image.
        if (requireContext().isLandscape && !requireActivity().isSplitScreen) {
            // No top padding in landscape outside of split screen
            rootView?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
        }

        loadingStateView = rootView?.findViewById(R.id.loading_state)
        // Starts busy with the card hidden; onActivityCreated reveals the card once there is
        // content or an error.
        loadingStateView?.setState(LoadingState.BUSY)
        loadingStateView?.visibility = View.VISIBLE
        // Goes back to busy before asking the view model to load again, so the error icon is not
        // left showing during the reload.
        loadingStateView?.setOnReloadClickListener {
            loadingStateView?.setState(LoadingState.BUSY)
            knowledgePageViewModel.reloadPage()
        }

        dialogContainer = rootView?.findViewById(R.id.knowledge_page_dialog_container)
        dialogContainer?.visibility = View.GONE

        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener { listener?.onDismiss(this) }

        contentContainer = rootView?.findViewById(R.id.knowledge_page_content_container)
        imageView = rootView?.findViewById(R.id.knowledge_page_image)
        titleText = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserText = rootView?.findViewById(R.id.knowledge_page_teaser_text)

        proActionButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customActionButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)
        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)
        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener { listener?.onActionClick(this, ButtonAction.LOGIN) }

        return rootView
    }

    /**
     * Records both a clicked and a shown impression for the page, chosen by its name. Four pages
     * record nothing, and any name not matched falls back to the map-layer pro feature type. It is
     * called only after purchase options are opened.
     */
    private fun openShowcaseScreen() {
        when (config.name) {
            HelpPage.SAVE_OFFLINE.value -> {
                Analytics.ImpressionType.OFFLINE_DOWNLOAD.let {
                    Analytics.trackImpressionClicked(it)
                    Analytics.trackImpressionShown(it)
                }
            }
            HelpPage.MY_MAP.value -> {
                Analytics.ImpressionType.MY_MAP.let {
                    Analytics.trackImpressionClicked(it)
                    Analytics.trackImpressionShown(it)
                }
            }
            HelpPage.CREATE_LIST.value -> {
                Analytics.ImpressionType.CREATE_LIST.let {
                    Analytics.trackImpressionClicked(it)
                    Analytics.trackImpressionShown(it)
                }
            }
            HelpPage.EXPLORERS_CHOICE.value, HelpPage.NAVIGATION_TUTORIAL_PAGE_1.value, HelpPage.NAVIGATION_TUTORIAL_PAGE_2.value, HelpPage.VERIFIED_PARTNER.value -> {
                // No impression is tracked for these pages
            }
            else -> {
                // Default mapping
                Analytics.ImpressionType.MAP_LAYER_PRO_FEATURE.let {
                    Analytics.trackImpressionClicked(it)
                    Analytics.trackImpressionShown(it)
                }
            }
        }
    }

    /**
     * Defined on a nullable receiver, so calling it on a null button does nothing.
     */
    private fun StandardButton?.setButtonVisible(toShow: Boolean) {
        if (toShow) {
            this?.visibility = View.VISIBLE
        } else {
            this?.visibility = View.GONE
        }

    }

    /**
     * user defaults to null when the manual snippet is bound directly, so the pro logic below
     * treats that case as a logged-out user.
     */
    private fun bindSnippet(knowledgePage: KnowledgePageSnippet, user: User? = null) {
        if (imageView != null) {
            if (requireContext().isLandscape && !requireActivity().isSplitScreen) {
                // No image in landscape outside of split screen
                imageView?.visibility = View.GONE
            } else {
                imageView!!.visibility = View.VISIBLE

                // Once laid out, the image gets an initial height of half its width before it is loaded
                imageView?.doOnLayout { view ->
                    view.updateLayoutParams<ViewGroup.LayoutParams> { height = view.width / 2 }
                    view.doOnPreDraw {
                        it.loadImageImageView(knowledgePage, this@KnowledgePageFragment)
                    }
                }
            }
        }

        titleText?.apply {
            text = knowledgePage.teaserTitle
            visibility = View.VISIBLE
        }

        teaserText?.visibility = View.VISIBLE
        // The teaser is stored as HTML and is shown here as plain text.
        TextViewHelper.setPlainTextFromHtml(teaserText, knowledgePage.teaserText)

        // The read-on button is only ever made visible here; when the page has no link, it keeps
        // its layout visibility and has no click listener.
        if (knowledgePage.isProvidesPageLink) {
            rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)?.apply {
                visibility = View.VISIBLE
                setOnClickListener { listener?.onReadMoreClick(this@KnowledgePageFragment, knowledgePage.id) }
            }
        }

        val buttonAction: ButtonAction? = config.action
        // An explicit label takes priority over the action's default; for example, action
        // OPEN_LIST with no label shows the R.string.showAll text. With no action and no label,
        // this stays null.
        val actionLabel: String? = config.actionLabel ?: config.action?.let { getString(it.getLabelRes()) }

        // newInstance always stores this value, so it is read as passed; GONE is used only when
        // there are no arguments at all.
        val nextButtonVisibility = arguments?.getInt(EXTRA_NEXT_BUTTON_VISIBILITY) ?: View.GONE
        nextButton?.apply {
            visibility = nextButtonVisibility
            isActivated = nextButtonVisibility == View.VISIBLE
            setOnClickListener { listener?.onNextClick(this@KnowledgePageFragment) }
        }

        // A custom action needs both a label and an action; BECOME_PRO is handled by the pro button
        if (actionLabel != null && buttonAction != null && buttonAction != ButtonAction.BECOME_PRO) {
            loginBlock?.visibility = View.GONE
            proActionButton?.visibility = View.GONE
            customActionButton?.apply {
                visibility = View.VISIBLE
                isActivated = true
            }
            // Enabled and labelled with actionLabel; a click reports the configured action to the
            // listener.
            customActionButton.setupButton(true, actionLabel) { listener?.onActionClick(this@KnowledgePageFragment, buttonAction) }
        } else if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            // This visibility is provisional: after the when, it is recomputed from the user and
            // the page labels.
            loginBlock?.visibility = View.VISIBLE
            proActionButton?.isActivated = true
            when {
                // A PRO label or a BECOME_PRO action yields a disabled "purchased" button for pro
                // users. Everyone else, including a null user, gets an enabled purchase button
                // that opens purchase options and tracks the impression.
                knowledgePage.hasLabel(Label.PRO) || buttonAction == ButtonAction.BECOME_PRO -> {
                    if (user?.membership?.isProUser == true) {
                        proActionButton.setupButton(false, getString(R.string.pro_purchased), drawableResId = R.drawable.ic_pro_checked_white_24dp)
                    } else {
                        proActionButton.setupButton(true, getString(R.string.purchase_proMember_none), drawableResId = R.drawable.ic_pro_white_24dp) {
                            OoiNavigator.showPurchaseOptions(this)
                            openShowcaseScreen()
                        }
                    }
                }
                // Three tiers: pro-plus members get a disabled "purchased" button, pro members get
                // an upgrade offer, and all others, including a null user, get the pro-plus
                // purchase offer.
                knowledgePage.hasLabel(Label.PRO_PLUS) -> {
                    when {
                        user?.membership?.isProPlusUser() ?: false -> {
                            proActionButton.setupButton(false, getString(R.string.pro_purchased), drawableResId = R.drawable.ic_pro_checked_white_24dp)
                        }
                        user?.membership?.isProUser() ?: false -> {
                            proActionButton.setupButton(true, getString(R.string.payments_upgradeProPlus), drawableResId = R.drawable.ic_pro_plus_white_24dp) {
                                OoiNavigator.showPurchaseOptions(this)
                                openShowcaseScreen()
                            }
                        }
                        else -> {
                            proActionButton.setupButton(true, getString(R.string.purchase_proMemberPlus_none), drawableResId = R.drawable.ic_pro_plus_white_24dp) {
                                OoiNavigator.showPurchaseOptions(this)
                                openShowcaseScreen()
                            }
                        }
                    }
                }
                else -> {
                    // Pages with neither pro label and no BECOME_PRO action show no pro button.
                    proActionButton.setButtonVisible(false)
                }
            }

            // The login block is only shown to logged-out users on pro content
            loginBlock?.visibility = if (user == null && (knowledgePage.hasLabel(Label.PRO) || knowledgePage.hasLabel(Label.PRO_PLUS) || buttonAction == ButtonAction.BECOME_PRO)) View.VISIBLE else View.GONE
        } else {
            // With pro upgrades disabled, the pro button and the login block are hidden; the
            // custom action button is left as the layout has it.
            proActionButton?.setButtonVisible(false)
            loginBlock?.visibility = View.GONE
        }
    }

    /**
     * Always shows the button and sets its enabled state and text. A non-zero drawable puts that
     * icon on the left and the blank spacer on the right, while 0 clears all four drawables. A
     * null callback keeps any existing click listener.
     */
    private fun StandardButton?.setupButton(enabled: Boolean, text: String, @DrawableRes drawableResId: Int = 0, callback: (() -> Unit)? = null) {
        this.setButtonVisible(true)
        this?.isEnabled = enabled
        this?.text = text
        when {
            drawableResId != 0 -> this?.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, R.drawable.ic_blank_spacer_75, 0)
            else -> this?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        if (callback != null) {
            this?.setOnClickListener { callback() }
        }
    }

    /**
     * Implemented by the host; every method receives this fragment so the host can tell instances
     * apart.
     */
    interface FragmentListener {
        fun onNextClick(fragment: KnowledgePageFragment)
        fun onDismiss(fragment: KnowledgePageFragment)
        fun onReadMoreClick(fragment: KnowledgePageFragment, ooiId: String)
        fun onActionClick(fragment: KnowledgePageFragment, action: ButtonAction)
    }

    /**
     * Carries the page name plus an optional action, label, extras and snippet; it is Parcelable
     * so it can be stored in the fragment arguments.
     */
    class Config @JvmOverloads constructor(
            val name: String,
            val action: ButtonAction? = null,
            val actionLabel: String? = null,
            val actionExtras: Bundle? = null,
            val snippet: KnowledgePageSnippet? = null
    ) : Parcelable {

        /**
         * Overload taking a HelpPage; it stores only the page's value string.
         */
        @JvmOverloads
        constructor(name: HelpPage, action: ButtonAction? = null, actionLabel: String? = null, actionExtras: Bundle? = null, snippet: KnowledgePageSnippet? = null) : this(name.value, action, actionLabel, actionExtras, snippet)

        /**
         * Fields must be read in the same order writeToParcel writes them. A snippet is unwrapped
         * from its KnowledgePageSnippetWrapper, and a failed cast yields null instead of an
         * exception.
         */
        protected constructor(parcel: Parcel) : this(
                parcel.readString() ?: "",
                parcel.readSerializable() as? ButtonAction,
                parcel.readString(),
                parcel.readBundle(Bundle::class.java.classLoader),
                (parcel.readParcelable<Parcelable>(KnowledgePageSnippetWrapper::class.java.classLoader) as? KnowledgePageSnippetWrapper)?.value()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            // Enum constants are Serializable, so the action, null or not, can be written this
            // way.
            parcel.writeSerializable(action)
            parcel.writeString(actionLabel)
            parcel.writeBundle(actionExtras)
            // The snippet is always written inside a wrapper, even when it is null.
            parcel.writeParcelable(KnowledgePageSnippetWrapper(snippet), flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Config> = object : Parcelable.Creator<Config> {
                override fun createFromParcel(parcel: Parcel): Config {
                    return Config(parcel)
                }

                override fun newArray(size: Int): Array<Config?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Actions reported through onActionClick; only BECOME_PRO changes the button logic in
     * bindSnippet, and the rest are just labels and identifiers to this class.
     */
    enum class ButtonAction {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_SURVEY,
        OPEN_OOI,
        OPEN_LIST,
        MAP_LOCK,
        DISMISS,
        CLOSE;

        @StringRes
        fun getLabelRes(): Int {
            return when (this) {
                OPEN_TOUR_PLANNER, OPEN_PLANS -> R.string.trynow
                OPEN_LINK, OPEN_OOI -> R.string.open
                LOGIN_WITH_REDIRECT, DISMISS -> R.string.close
                LOGIN -> R.string.login
                BECOME_PRO -> R.string.purchase_proMember_none
                OPEN_SURVEY -> R.string.popup_survey_cta
                OPEN_FEATURE -> R.string.start
                OPEN_LIST -> R.string.showAll
                OPEN_HUAWEI_SETTINGS -> R.string.open_settings
                MAP_LOCK -> R.string.settings_maplock
                CLOSE -> R.string.ok
            }
        }
    }

    companion object {

        /**
         * Argument keys shared by newInstance and the reads in onCreate and bindSnippet.
         */
        private const val CONFIG_KEY = "config"
        private const val EXTRA_NEXT_BUTTON_VISIBILITY = "next_button_visibility"

        @JvmStatic
        fun newInstance(config: Config, nextButtonVisibility: Int) = KnowledgePageFragment().apply {
            arguments = Bundle().apply {
                putParcelable(CONFIG_KEY, config)
                putInt(EXTRA_NEXT_BUTTON_VISIBILITY, nextButtonVisibility)
            }
        }

    }

}
