/*
 * Base class for one module of a detail page. It inflates a toolbar, an action button and a
 * vertical container, and obtains a view model that can be shared with sibling modules. In
 * onActivityCreated it reads the object id, type and share token from the arguments and observes
 * what tourFor returns. Each non-null value is stored in detailed and passed to o.apply(this),
 * which calls back the handle overload for its concrete type. Every overload forwards to
 * showDetails, the hook that subclasses override. onCreate must set viewModel before
 * onActivityCreated uses it, and onCreateView must set container before a subclass adds views.
 */
package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.avalanche.OoiAction
import app.ui.binding.LayoutHolder
import app.viewmodel.OoiDetailsPageViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.LayoutHelper

open class OoiDetailFragment : ToolbarFragment(),
    OoiDetailedAction,
    Observer<OoiDetailed?> {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: OoiDetailsPageViewModel

    /**
     * Receives actions sent through dispatchAction; while it is null, those actions are dropped.
     */
    @BaseFragment.Delegate
    var listener: ActionListener? = null

    /**
     * Holds the most recent non-null value from the observer; a null emission leaves the previous
     * value in place.
     */
    var detailed: OoiDetailed? = null

    /**
     * Stays null until onCreateView looks it up in the inflated layout; addViewToContainer and
     * subclasses append their views here.
     */
    var container: LinearLayout? = null

    /**
     * Looked up in onCreateView together with the toolbar and container, and null before that.
     */
    var actionButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A nested module is scoped to its parent fragment, so sibling modules under one parent
        // get the same OoiDetailsPageViewModel instance. A top-level fragment falls back to its own scope.
        val viewModelStoreOwner: ViewModelStoreOwner = parentFragment ?: this
        viewModel = ViewModelProvider(viewModelStoreOwner).get(OoiDetailsPageViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The parent's bundle takes precedence. If the parent has arguments, this fragment's own
        // arguments are ignored, even when the parent bundle lacks ooi_id. When neither bundle
        // exists, nothing is observed.
        val arguments = parentFragment?.arguments ?: arguments ?: return

        // Without ooi_id no observation starts, so showDetails is never called and the module
        // stays empty.
        arguments.getString("ooi_id")?.let { ooiId ->
            val ooiType = arguments.getSerializable("ooi_type") as OoiType?
            val shareToken = arguments.getString("ooi_share_token")

            // This fragment is its own observer, so every value the view model emits arrives in
            // onChanged.
            viewModel.tourFor(ooiId, ooiType, shareToken).observe(lifecycleOwner, this)
        }
    }

    // region Fragment lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only this layout provides the toolbar, action button and container ids that the next
        // steps look up.
        val helper = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, container)

        val toolbar: Toolbar = helper.findView(R.id.toolbar)
        actionButton = helper.findView(R.id.standard_action_button)

        setupToolbar(toolbar)

        // This assignment refers to the field, not to the container parameter of onCreateView,
        // which is the parent ViewGroup.
        this.container = helper.findView(R.id.linear_layout_container)

        val view = helper.view
        markInsetsHandled(view)
        return view
    }

    // endregion Fragment lifecycle

    fun dispatchAction(action: OoiAction) {
        // Calling this without a listener is a silent no-op.
        listener?.onAction(action)
    }

    /**
     * Width and height become LinearLayoutCompat layout params, so values such as MATCH_PARENT or
     * WRAP_CONTENT are accepted as well as pixel sizes.
     */
    fun addViewToContainer(view: View, width: Int, height: Int) {
        LayoutHelper.addViewWithParams(
            container,
            view,
            LinearLayoutCompat.LayoutParams(width, height)
        )
    }

    /**
     * The base implementation leaves the container empty, so a subclass that overrides nothing
     * shows only the toolbar.
     */
    open fun showDetails(detailed: OoiDetailed) {
        // Implement in subclasses
    }

    // region Observer<OoiDetailed>

    override fun onChanged(o: OoiDetailed?) {
        // A null emission, for example before loading finishes, leaves both the stored object and
        // any rendered views unchanged.
        if (o == null) {
            return
        }

        // The object is stored before dispatch so that showDetails implementations can also read
        // it from the field.
        detailed = o

        // Double dispatch: the object calls the handle overload that matches its own runtime type
        // on this fragment.
        o.apply(this)
    }

    // endregion Observer<OoiDetailed>

    // region OoiDetailedAction

    override fun handle(tour: Tour) {
        // Each handle overload below passes its argument unchanged to showDetails. A subclass can
        // override a single overload to treat one type differently while the others keep the
        // shared path.
        showDetails(tour)
    }

    override fun handle(track: Track) {
        showDetails(track)
    }

    override fun handle(poi: Poi) {
        showDetails(poi)
    }

    override fun handle(webcam: Webcam) {
        showDetails(webcam)
    }

    override fun handle(gastronomy: Gastronomy) {
        showDetails(gastronomy)
    }

    override fun handle(region: Region) {
        showDetails(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        showDetails(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        showDetails(accessibilityReport)
    }

    override fun handle(comment: Comment) {
        showDetails(comment)
    }

    override fun handle(condition: Condition) {
        showDetails(condition)
    }

    override fun handle(event: Event) {
        showDetails(event)
    }

    override fun handle(lodging: Lodging) {
        showDetails(lodging)
    }

    override fun handle(offer: Offer) {
        showDetails(offer)
    }

    override fun handle(story: Story) {
        showDetails(story)
    }

    override fun handle(skiResort: SkiResort) {
        showDetails(skiResort)
    }

    override fun handle(literature: Literature) {
        showDetails(literature)
    }

    override fun handle(basket: Basket) {
        showDetails(basket)
    }

    override fun handle(hut: Hut) {
        showDetails(hut)
    }

    override fun handle(user: User) {
        showDetails(user)
    }

    override fun handle(organization: Organization) {
        showDetails(organization)
    }

    override fun handle(facility: Facility) {
        showDetails(facility)
    }

    override fun handle(task: Task) {
        showDetails(task)
    }

    override fun handle(image: Image) {
        showDetails(image)
    }

    override fun handle(document: Document) {
        showDetails(document)
    }

    override fun handle(challenge: Challenge) {
        showDetails(challenge)
    }

    override fun handle(guide: Guide) {
        showDetails(guide)
    }

    override fun handle(customPage: CustomPage) {
        showDetails(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        showDetails(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        showDetails(knowledgePage)
    }

    override fun handle(socialGroup: SocialGroup) {
        showDetails(socialGroup)
    }

    override fun handle(teamActivity: TeamActivity) {
        showDetails(teamActivity)
    }

    override fun handle(mountainLift: MountainLift) {
        showDetails(mountainLift)
    }

    override fun handle(skiRun: SkiRun) {
        showDetails(skiRun)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        showDetails(crossCountrySkiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        showDetails(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        showDetails(snowShoeingTrack)
    }

    /**
     * Like every overload above, this one reaches showDetails with the value already stored in
     * detailed.
     */
    override fun handle(winterHikingTrack: WinterHikingTrack) {
        showDetails(winterHikingTrack)
    }

    // endregion OoiDetailedAction

    interface ActionListener {
        /**
         * Implemented by whatever is assigned to listener; it receives each OoiAction a module
         * passes to dispatchAction.
         */
        fun onAction(action: OoiAction)
    }
}
