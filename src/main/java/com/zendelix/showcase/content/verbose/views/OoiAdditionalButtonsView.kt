/*
 * Builds a row of action buttons for one detailed ooi and hides the row when no button results.
 * bind clears the old children and passes this view to the ooi as its OoiDetailedAction, and the
 * ooi calls back the handle overload for its own type. Each handler adds its buttons through
 * addActionButton and addButton, and addButton creates a button only when the OoiAction reports
 * itself available for that ooi. A click forwards the button's OoiAction to the ResultCallback
 * held in listener, which is read at click time, so the callback may be set before or after bind.
 */
package com.zendelix.showcase.content.verbose.views

import android.app.Application
import android.content.Context
import android.util.AttributeSet

import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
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

import formatting.TextFormatter

import app.quadelia.AdditionalButtonsView

import app.avalanche.OoiAction
import app.avalanche.ResultCallback

import ui.avalanche.DetailModule

import app.livedata.UserDataSource

import androidx.core.view.children
import app.extensions.isProPlusUser

/**
 * View that displays buttons for additional actions of a detailed ooi.
 */
class OoiAdditionalButtonsView(context: Context, attrs: AttributeSet?) :
  AdditionalButtonsView(context, attrs), DetailModule, OoiDetailedAction {

  /**
   * Read inside each click lambda, not when the button is created, so replacing the callback also
   * redirects existing buttons; while null, clicks do nothing.
   */
  private var listener: ResultCallback? = null

  /**
   * Order matters: clearing the children first keeps a rebind from stacking the previous ooi's
   * buttons on top of the new ones. The visibility check must run after dispatch, because only
   * then are the new buttons present.
   */
  override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
    removeAllViews()
    detailed.apply(this)

    // Only visible if at least one button was added
    visibility = if (children.any { it is SelectionButton }) VISIBLE else GONE
  }

  /**
   * Only stores the callback; it does not touch buttons that already exist, since they look up
   * listener when clicked.
   */
  override fun setResultCallback(listener: ResultCallback) {
    this.listener = listener
  }

  /**
   * This and the following no-op handlers add no buttons for their types, so bind finds no
   * SelectionButton and sets the view to GONE.
   */
  override fun handle(accessibilityReport: AccessibilityReport) = Unit

  override fun handle(avalancheReport: AvalancheReport) = Unit

  override fun handle(basket: Basket) = Unit

  override fun handle(comment: Comment) = Unit

  override fun handle(customPage: CustomPage) = Unit

  override fun handle(document: Document) = Unit

  override fun handle(guide: Guide) = Unit

  override fun handle(knowledgePage: KnowledgePage) = Unit

  override fun handle(landingPage: LandingPage) = Unit

  override fun handle(socialGroup: SocialGroup) = Unit

  override fun handle(task: Task) = Unit

  override fun handle(teamActivity: TeamActivity) = Unit

  override fun handle(user: User) = Unit

  /**
   * Resolves the label from the view's context and defers to addButton, so every resource-based
   * button gets the same availability check.
   */
  fun addActionButton(
    textResId: Int,
    action: OoiAction,
    detailed: OoiDetailed,
  ) {
    addButton(context.getString(textResId), action, detailed)
  }

  /**
   * Adds a button only if the action is available; clicks are delegated to the
   * listener set via [setListener].
   */
  fun addButton(
    text: String,
    action: OoiAction,
    detailed: OoiDetailed,
  ) {
    // Availability is decided per action and per ooi, so a handler's call order sets the display
    // order only among the actions that pass this check; an unavailable action leaves no trace in
    // the layout.
    if (action.isAvailable(context, detailed)) {
      // The listener receives only the action, not the ooi, so the receiver must already know
      // which ooi is shown.
      addSelectionButton(text).setOnClickListener {
        listener?.onResult(action)
      }
    }
  }

  /**
   * Builds the tour buttons. A tour labelled PLAN gets none; it returns early with the view GONE,
   * and bind keeps it GONE because no SelectionButton was added.
   */
  override fun handle(tour: Tour) {
    if (tour.hasLabel(Label.PLAN)) {
      visibility = GONE
      return
    }

    // Records the child count before this handler adds anything; the other typed handlers do the
    // same, except the winter-sport ones at the end.
    setStartIndex(childCount)

    // A missing user value or membership counts as not ProPlus, because the result is compared
    // with != true. For such a user on a PREMIUM tour, the elevation profile is offered only with
    // premium user access. Every other case offers it, still subject to isAvailable. Example: a
    // non-ProPlus user on a PREMIUM tour whose meta.premium is null gets no elevation button; with
    // isUserAccess true, the button is added.
    if (UserDataSource.FACTORY.getInstance(context.applicationContext as Application).value?.membership?.isProPlusUser() != true
      && tour.hasLabel(Label.PREMIUM)
    ) {
      // meta and premium may both be null, and either null case skips the button.
      val premium = tour.meta?.premium
      if (premium != null && premium.isUserAccess) {
        addActionButton(R.string.elevation_profile_and_way_types, OoiAction.EXTENDED_ELEVATION_PROFILE, tour)
      }
    } else {
      addActionButton(R.string.elevation_profile_and_way_types, OoiAction.EXTENDED_ELEVATION_PROFILE, tour)
    }

    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, tour)
    addActionButton(R.string.directions, OoiAction.OPEN_ROADBOOK, tour)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, tour)
    addActionButton(R.string.restStop, OoiAction.OPEN_REST_STOPS, tour)
    addActionButton(R.string.literature, OoiAction.OPEN_LITERATURE, tour)
    addActionButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, tour)
    // This and the next call share the stages label but use different actions; if both actions are
    // available, two buttons with the same text appear.
    addActionButton(R.string.stages, OoiAction.OPEN_STAGES, tour)
    addActionButton(R.string.stages, OoiAction.OPEN_PART_OF_STAGES, tour)
    addActionButton(R.string.statistics, OoiAction.OPEN_STATISTICS, tour)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, tour)
  }

  override fun handle(track: Track) {
    setStartIndex(childCount)

    addActionButton(R.string.currentInfos, OoiAction.OPEN_CURRENT_INFORMATION, track)
  }

  /**
   * Does nothing; the handlers for poi, gastronomy, lodging, hut and facility call it before their
   * buttons, so no extra content precedes them.
   */
  fun addPreamble(detailed: OoiDetailed) = Unit

  /**
   * Poi, gastronomy, lodging and hut use nearly the same sequence; lodging omits tour
   * recommendations, and hut adds transit and access tours.
   */
  override fun handle(poi: Poi) {
    setStartIndex(childCount)

    addPreamble(poi)
    addActionButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, poi)
    addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, poi)
    addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, poi)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, poi)
    addActionButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, poi)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, poi)
    addActionButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, poi)
  }

  /**
   * Same sequence as the poi handler, applied to a gastronomy object.
   */
  override fun handle(gastronomy: Gastronomy) {
    setStartIndex(childCount)

    addPreamble(gastronomy)
    addActionButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, gastronomy)
    addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, gastronomy)
    addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, gastronomy)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, gastronomy)
    addActionButton(R.string.poi_tourRecommendations, OoiAction.OPEN_TOUR_RECOMMENDATIONS, gastronomy)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, gastronomy)
    addActionButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, gastronomy)
  }

  override fun handle(webcam: Webcam) {
    setStartIndex(childCount)

    addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, webcam)
    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, webcam)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, webcam)
  }

  /**
   * The coordinates label comes from another module's resources but opens the same getting-there
   * action used elsewhere.
   */
  override fun handle(condition: Condition) {
    setStartIndex(childCount)

    addActionButton(R.string.currentRisks, OoiAction.OPEN_CURRENT_RISKS, condition)
    addActionButton(R.string.current_weather, OoiAction.OPEN_CURRENT_WEATHER, condition)
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, condition)
    addRelatedContentButton(condition)
  }

  /**
   * Events add an all-dates button between the getting-there and related-content buttons.
   */
  override fun handle(event: Event) {
    setStartIndex(childCount)

    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, event)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, event)
    addActionButton(R.string.allDates, OoiAction.OPEN_ALL_DATES, event)
    addRelatedContentButton(event)
  }

  /**
   * Like the poi sequence but without tour recommendations.
   */
  override fun handle(lodging: Lodging) {
    setStartIndex(childCount)

    addPreamble(lodging)
    addActionButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, lodging)
    addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, lodging)
    addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, lodging)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, lodging)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, lodging)
    addActionButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, lodging)
  }

  override fun handle(offer: Offer) {
    setStartIndex(childCount)

    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, offer)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, offer)
    addRelatedContentButton(offer)
  }

  override fun handle(story: Story) {
    setStartIndex(childCount)

    addRelatedContentButton(story)
  }

  /**
   * The ski resort uses its own current-information and rest-stop actions rather than the generic
   * ones, and labels OPEN_DETAILS with the resort title.
   */
  override fun handle(skiResort: SkiResort) {
    setStartIndex(childCount)

    addActionButton(R.string.currentInfos, OoiAction.OPEN_SKI_RESORT_CURRENT_INFORMATION, skiResort)
    addActionButton(R.string.theSkiresort, OoiAction.OPEN_DETAILS, skiResort)
    addActionButton(R.string.skipasses, OoiAction.OPEN_SKIPASSES, skiResort)
    addActionButton(R.string.skiresort_reststops, OoiAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)
    addActionButton(R.string.lodgings, OoiAction.OPEN_SKI_LODGINGS, skiResort)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, skiResort)
    addActionButton(R.string.journey, OoiAction.OPEN_GETTING_THERE_MODULE, skiResort)
    addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, skiResort)
    addRelatedContentButton(skiResort)
  }

  /**
   * Shared helper that always adds the related-content button last in the handlers that call it,
   * still subject to OPEN_OOIS being available.
   */
  fun addRelatedContentButton(detailed: OoiDetailed) {
    addActionButton(R.string.related_content, OoiAction.OPEN_OOIS, detailed)
  }

  override fun handle(literature: Literature) {
    setStartIndex(childCount)

    addRelatedContentButton(literature)
  }

  /**
   * Hut labels the tour-recommendation action as nearby tours and adds transit and access-tour
   * buttons that no other handler uses.
   */
  override fun handle(hut: Hut) {
    setStartIndex(childCount)

    addPreamble(hut)
    addActionButton(R.string.businessHours, OoiAction.OPEN_OPENING_HOURS, hut)
    addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, hut)
    addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, hut)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, hut)
    addActionButton(R.string.nearbyTours, OoiAction.OPEN_TOUR_RECOMMENDATIONS, hut)
    addActionButton(R.string.transitionsToFurtherHuts, OoiAction.OPEN_TRANSIT_TOURS, hut)
    addActionButton(R.string.access_tours_section_title, OoiAction.OPEN_ACCESS_TOURS, hut)
    addActionButton(R.string.accessibility, OoiAction.OPEN_ACCESSIBILITY_REPORT, hut)
    addActionButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, hut)
  }

  /**
   * Each button here needs a positive published count in the organization's stats as well as
   * availability. Example: with publishedToursCount 0 and publishedListsCount 3, only the lists
   * button can appear among those two.
   */
  override fun handle(organization: Organization) {
    setStartIndex(childCount)

    with(organization.stats) {
      if (publishedToursCount > 0) {
        addActionButton(R.string.tours, OoiAction.OPEN_ORGANIZATION_TOURS, organization)
      }
      if (publishedListsCount > 0) {
        addActionButton(R.string.lists, OoiAction.OPEN_ORGANIZATION_LISTS, organization)
      }
      if (activeAuthorsCount > 0) {
        addActionButton(R.string.authors, OoiAction.OPEN_AUTHORS, organization)
      }
      if (publishedConditionsCount > 0) {
        addActionButton(R.string.currentConditions, OoiAction.OPEN_ORGANIZATION_CONDITIONS, organization)
      }
      if (publishedLodgingsCount > 0) {
        addActionButton(R.string.lodgings, OoiAction.OPEN_LODGINGS, organization)
      }
      if (publishedHutsCount > 0) {
        addActionButton(R.string.huts, OoiAction.OPEN_HUTS, organization)
      }
      if (publishedPoisCount > 0) {
        addActionButton(R.string.sights, OoiAction.OPEN_POIS, organization)
      }
    }
  }

  /**
   * Facility starts at the description, with no opening-hours button, and adds documents,
   * reachability, tasks and signpost actions.
   */
  override fun handle(facility: Facility) {
    setStartIndex(childCount)

    addPreamble(facility)

    addActionButton(R.string.description, OoiAction.OPEN_CLASSIFIED_POI_DESCRIPTION, facility)
    addActionButton(R.string.poi_HotelFeatures, OoiAction.OPEN_DETAILS, facility)
    addActionButton(R.string.grp_planApproach, OoiAction.OPEN_GETTING_THERE_MODULE, facility)
    addActionButton(R.string.document, OoiAction.OPEN_FACILITY_DOCUMENTS, facility)
    addActionButton(R.string.reachability, OoiAction.OPEN_REACHABILITY, facility)
    addActionButton(R.string.tasks_and_inspections, OoiAction.OPEN_TASKS, facility)
    addActionButton(R.string.signpost, OoiAction.OPEN_SIGNPOST_DETAILS, facility)
    addActionButton(R.string.poi_nearbySuggestions, OoiAction.OPEN_POI_RECOMMENDATIONS, facility)
  }

  /**
   * Regions get only a literature button, subject to availability.
   */
  override fun handle(region: Region) {
    setStartIndex(childCount)

    addActionButton(R.string.literature, OoiAction.OPEN_LITERATURE, region)
  }

  /**
   * Images reuse the webcam set, but label the getting-there action as coordinates.
   */
  override fun handle(image: Image) {
    setStartIndex(childCount)

    addActionButton(R.string.contact, OoiAction.OPEN_CONTACT, image)
    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, image)
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, image)
  }

  /**
   * Rules, prizes and terms all open OPEN_DETAILS under different labels, and each appears only
   * when its text is non-null. For example, a challenge with rules text and no prizes gets details
   * plus rules.
   */
  override fun handle(challenge: Challenge) {
    setStartIndex(childCount)

    addActionButton(R.string.details, OoiAction.OPEN_DETAILS, challenge)
    if (challenge.texts?.rules != null) {
      addActionButton(R.string.rules, OoiAction.OPEN_DETAILS, challenge)
    }
    if (challenge.texts?.prizes != null) {
      addActionButton(R.string.challenges_prizes, OoiAction.OPEN_DETAILS, challenge)
    }
    // allowUserComments is nullable; only an explicit true adds the questions button, and null
    // counts as false.
    if (challenge.allowUserComments == true) {
      addActionButton(R.string.contribution_questions, OoiAction.OPEN_QUESTIONS, challenge)
    }
    if (challenge.texts?.terms != null) {
      addActionButton(R.string.challenge_challengeTerms, OoiAction.OPEN_DETAILS, challenge)
    }
  }

  /**
   * This handler and the five winter-sport handlers after it add just one coordinates button, and
   * unlike the other typed handlers they do not call setStartIndex first.
   */
  override fun handle(mountainLift: MountainLift) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, mountainLift)
  }
  override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, crossCountrySkiRun)

  }
  override fun handle(skiRUn: SkiRun) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, skiRUn)
  }
  override fun handle(sledgingTrack: SledgingTrack) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, sledgingTrack)
  }
  override fun handle(snowShoeingTrack: SnowShoeingTrack) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, snowShoeingTrack)
  }
  override fun handle(winterHikingTrack: WinterHikingTrack) {
    addActionButton(com.zendelix.skyline.R.string.coordinates, OoiAction.OPEN_GETTING_THERE_MODULE, winterHikingTrack)
  }
}
