/*
 * Gives the app one static entry point for usage tracking: almost every member forwards its
 * arguments unchanged to the same-named function of AnalyticsTracker and returns its result.
 * Besides trackLoginSuccess, which also informs UsageTracker, only the consent members hold logic
 * of their own. They keep the analytics and error-report switches as booleans in a private
 * SharedPreferences file, both defaulting to true. initAnalytics initialises UsageTracker and
 * AnalyticsTracker, then reads the stored analytics switch and pushes it to both, while
 * setAnalyticsEnabled changes both trackers at once and saves the switch for the next start. Two
 * nested enums fix the values the impression calls accept.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import app.settings.UsageTracker
import app.edit2.WaypointEditFragment

@Suppress("unused")
object Analytics {

    @JvmStatic
    fun trackAppOpen() = AnalyticsTracker.trackAppOpen()

    /**
     * type, id and name are non-null Kotlin parameters, so a Java caller passing null gets a
     * NullPointerException at this call before anything is forwarded; only categoryId may be null.
     * The same holds for the other four-argument content calls below.
     */
    @JvmStatic
    fun trackObjectViewed(type: String, categoryId: String?, id: String, name: String) =
        AnalyticsTracker.trackObjectViewed(type, categoryId, id, name)

    @JvmStatic
    fun trackEvent(name: String) = AnalyticsTracker.trackEvent(name)

    @JvmStatic
    fun trackLogin() = AnalyticsTracker.trackLogin()

    @JvmStatic
    fun trackSignUpStart() = AnalyticsTracker.trackSignUpStart()

    @JvmStatic
    fun trackMapOpened() = AnalyticsTracker.trackMapOpened()

    @JvmStatic
    fun trackMapClosed() = AnalyticsTracker.trackMapClosed()

    /**
     * The duration is forwarded untouched: no unit conversion, rounding or range check happens
     * here, so zero or negative values reach AnalyticsTracker as given; the three other timing
     * calls below behave the same.
     */
    @JvmStatic
    fun trackOoiViewTime(ooiType: OoiType, duration: Double) =
        AnalyticsTracker.trackOoiViewTime(ooiType, duration)

    @JvmStatic
    fun trackMapViewTime(mapType: String, duration: Double) =
        AnalyticsTracker.trackMapViewTime(mapType, duration)

    @JvmStatic
    fun trackOoiDetailTime(ooiType: OoiType, duration: Double) =
        AnalyticsTracker.trackOoiDetailTime(ooiType, duration)

    @JvmStatic
    fun trackMapDownloadTime(mapType: String, duration: Double) =
        AnalyticsTracker.trackMapDownloadTime(mapType, duration)

    @JvmStatic
    fun trackOoiShared(ooiType: OoiType) = AnalyticsTracker.trackOoiShared(ooiType)

    @JvmStatic
    fun trackMapDownload(mapType: String, isRasterMap: Boolean, isFullDownload: Boolean) =
        AnalyticsTracker.trackMapDownload(mapType, isRasterMap, isFullDownload)

    @JvmStatic
    fun trackOfflineMapStart() = AnalyticsTracker.trackOfflineMapStart()

    @JvmStatic
    fun trackScreenView(screenName: String) = AnalyticsTracker.trackScreenView(screenName)

    @JvmStatic
    fun trackSessionEnd() = AnalyticsTracker.trackSessionEnd()

    @JvmStatic
    fun dispatchPendingEvents() = AnalyticsTracker.dispatchPendingEvents()

    @JvmStatic
    fun clearPendingEvents() = AnalyticsTracker.clearPendingEvents()

    @JvmStatic
    fun trackSearchSuggestion(keyword: String?, suggestion: String?) =
        AnalyticsTracker.trackSearchSuggestion(keyword, suggestion)

    @JvmStatic
    fun trackOrientationChange(orientation: String) =
        AnalyticsTracker.trackOrientationChange(orientation)

    /**
     * Receives the enum constant itself rather than its string, so callers can only report one of
     * the ImpressionType values declared at the end of this object.
     */
    @JvmStatic
    fun trackImpressionShown(type: ImpressionType) =
        AnalyticsTracker.trackImpressionShown(type)

    @JvmStatic
    fun trackPageTitle(title: String?) =
        AnalyticsTracker.trackPageTitle(title)

    @JvmStatic
    fun trackImpressionClicked(type: ImpressionType) =
        AnalyticsTracker.trackImpressionClicked(type)

    @JvmStatic
    fun trackFeatureOpened() =
        AnalyticsTracker.trackFeatureOpened()


    fun pauseTracking() = AnalyticsTracker.pauseTracking()

    fun resumeTracking() = AnalyticsTracker.resumeTracking()

    @JvmStatic
    fun clearTracking() = AnalyticsTracker.clearTracking()

    @JvmStatic
    fun trackFeatureClosed() =
        AnalyticsTracker.trackFeatureClosed()

    @JvmStatic
    fun trackObjectSelected(type: String, categoryId: String?, id: String, name: String) =
        AnalyticsTracker.trackObjectSelected(type, categoryId, id, name)

    @JvmStatic
    fun trackToggle(title: String, isChecked: Boolean) =
        AnalyticsTracker.trackToggle(title, isChecked)

    @JvmStatic
    fun trackFeatureUsed() =
        AnalyticsTracker.trackFeatureUsed()

    @JvmStatic
    fun setTabletLayout(isTablet: Boolean) =
        AnalyticsTracker.setTabletLayout(isTablet)

    @JvmStatic
    fun trackUserAction(id: String, name: String) =
        AnalyticsTracker.trackUserAction(id, name)

    @JvmStatic
    fun trackTabChange() =
        AnalyticsTracker.trackTabChange()

    @JvmStatic
    fun trackRetry() =
        AnalyticsTracker.trackRetry()

    /**
     * Arguments go to AnalyticsTracker in the same order, and all but categoryId are plain
     * Strings, so swapping id and name or type and platformName at a call site is not caught by
     * the compiler.
     */
    fun trackEventWithPlatform(
        id: String,
        name: String,
        type: String,
        categoryId: String?,
        platformName: String
    ) = AnalyticsTracker.trackEventWithPlatform(id, name, type, categoryId, platformName)

    @JvmStatic
    fun trackPurchase() =
        AnalyticsTracker.trackPurchase()


    @JvmStatic
    fun trackSignUp(signUpMethod: String = "Trailhub") =
        AnalyticsTracker.trackSignUp(signUpMethod)

    @JvmStatic
    fun trackItemSelected(id: String, name: String) =
        AnalyticsTracker.trackItemSelected(id, name)

    @JvmStatic
    fun trackItemViewed(id: String, name: String) =
        AnalyticsTracker.trackItemViewed(id, name)

    @JvmStatic
    fun trackSignOut() =
        AnalyticsTracker.trackSignOut()

    @JvmStatic
    fun trackSearchStart() =
        AnalyticsTracker.trackSearchStart()

    @JvmStatic
    fun trackLoginSuccess(signUpMethod: String = "Trailhub") {
        // AnalyticsTracker is told first, then UsageTracker receives the same string as a sign-up,
        // so one successful login reaches both trackers, whereas trackSignUp above reaches only
        // AnalyticsTracker.
        AnalyticsTracker.trackLoginSuccess(signUpMethod)
        UsageTracker.trackSignUp(signUpMethod)
    }

    @JvmStatic
    fun trackSearchEnd() =
        AnalyticsTracker.trackSearchEnd()

    @JvmStatic
    fun trackFeatureImpression(impression: FeatureImpression) =
        AnalyticsTracker.trackFeatureImpression(impression)

    @JvmStatic
    fun trackOfflineModeChange() =
        AnalyticsTracker.trackOfflineModeChange()

    @JvmStatic
    fun trackSidebarState(isExtended: Boolean) =
            AnalyticsTracker.trackSidebarState(isExtended)

    @JvmStatic
    fun trackMenuOpened() =
            AnalyticsTracker.trackMenuOpened()

    @JvmStatic
    fun trackMenuClosed() =
            AnalyticsTracker.trackMenuClosed()

    @JvmStatic
    fun trackTourEnd() =
            AnalyticsTracker.trackTourEnd()

    @JvmStatic
    fun trackNavigationStart() =
            AnalyticsTracker.trackNavigationStart()

    @JvmStatic
    fun trackContentView(type: String, categoryId: String?, id: String, name: String) =
        AnalyticsTracker.trackContentView(type, categoryId, id, name)

    @JvmStatic
    fun trackNavigationEnd() =
            AnalyticsTracker.trackNavigationEnd()

    @JvmStatic
    fun trackContentClick(type: String, categoryId: String?, id: String, name: String) =
            AnalyticsTracker.trackContentClick(type, categoryId, id, name)

    @JvmStatic
    fun trackCheckout() =
            AnalyticsTracker.trackCheckout()

    @JvmStatic
    fun trackLinkClick(category: String?, url: String?) =
            AnalyticsTracker.trackLinkClick(category, url)

    @JvmStatic
    fun trackShare() =
            AnalyticsTracker.trackShare()

    @JvmStatic
    fun trackContentShare(type: String, categoryId: String?, id: String, name: String) =
            AnalyticsTracker.trackContentShare(type, categoryId, id, name)

    @JvmStatic
    fun trackOriginChange(origin: WaypointEditFragment.Origin) =
            AnalyticsTracker.trackOriginChange(origin)

    @JvmStatic
    fun trackButtonPress(button: String, ooiType: OoiType) =
            AnalyticsTracker.trackButtonPress(button, ooiType)

    @JvmStatic
    fun trackSettingsOpened() =
            AnalyticsTracker.trackSettingsOpened()

    @JvmStatic
    fun trackSearchResult(keyword: String?, suggestion: String?) =
            AnalyticsTracker.trackSearchResult(keyword, suggestion)

    /**
     * ConsentMode has two values, COMBINED and SEPARATE; the enum constant is forwarded as is, not
     * its rawValue.
     */
    @JvmStatic
    fun trackQuestionType(questionType: TrackingSettings.ConsentMode) =
        AnalyticsTracker.trackQuestionType(questionType)

    @JvmStatic
    fun setPartnerTracking(oa: Boolean, partners: Boolean) =
        AnalyticsTracker.setPartnerTracking(oa, partners)

    @JvmStatic
    fun trackQuestionAnswered(questionType: TrackingSettings.ConsentMode) =
        AnalyticsTracker.trackQuestionAnswered(questionType)

    @JvmStatic
    fun trackFragmentScreen(screenName: String?, fragment: Fragment?) =
        AnalyticsTracker.trackFragmentScreen(screenName, fragment)

    /**
     * Reads the switch from the private preferences_analytics file; the default of true means
     * analytics counts as enabled until setAnalyticsEnabled has stored false, including on a fresh
     * install or after app data is cleared.
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)

    /**
     * Kept in the same preferences file under its own key, also defaulting to true; no tracker is
     * told about this value here, so it only has an effect where this getter is read.
     */
    @JvmStatic
    fun isErrorReportingEnabled(application: Application): Boolean =
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)

    @JvmStatic
    fun initAnalytics(application: Application) {
        // Both trackers are initialised before the stored switch is applied, so the switch is set
        // on trackers that are already set up; the value read is whatever setAnalyticsEnabled last
        // saved, or true if it never ran.
        UsageTracker.init(application)
        AnalyticsTracker.initSdk(application)
        val isEnabled = isAnalyticsEnabled(application)
        AnalyticsTracker.setAnalyticsEnabled(isEnabled)
        UsageTracker.setTracking(isEnabled)
    }

    @JvmStatic
    fun setAnalyticsEnabled(application: Application, active: Boolean) {
        // The trackers are switched first and the flag saved afterwards; edit from core-ktx uses
        // apply by default, so a read in the same process sees the new value at once while the
        // disk write may finish later.
        AnalyticsTracker.setAnalyticsEnabled(active)
        UsageTracker.setTracking(active)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit {
            putBoolean("preferences_analytics_state", active)
        }
    }

    @JvmStatic
    fun setErrorReportingEnabled(application: Application, active: Boolean) {
        // Only the stored flag changes; unlike setAnalyticsEnabled, no tracker is updated, so
        // callers that care must re-read isErrorReportingEnabled.
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE).edit {
            putBoolean("preferences_error_report_state", active)
        }
    }

    fun clearSession() =
        AnalyticsTracker.clearSession()

    /**
     * Each constant carries a lowercase key fixed at construction; the field is private, so only
     * code inside this enum can read it and callers pass the constant.
     */
    enum class ImpressionType(private val impressionType: String) {
        MY_PAGE("mypage"),
        MAP_LAYER_BANNER("map_layer_panel"),
        MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"),
        MENU("menu"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        CREATE_LIST("create_list"),
        OFFLINE_DOWNLOAD("offline_download"),
        MY_MAP("mymap"),
        DYNAMICLINK("dynamiclink"),
        FLIGHT_VIDEO_PRO_AND_PRO_PLUS("flight_video_pro_and_plus"),
        FLIGHT_VIDEO_PRO_PLUS("flight_video_pro_plus_only"),
        COORDINATES("coordinates"),
        ;
    }

    /**
     * Its MY_PAGE, MY_MAP and SETTINGS use the same keys as the like-named ImpressionType
     * constants, yet the two enums are separate types and cannot be swapped at a call.
     */
    enum class FeatureImpression(private val featureImpression: String) {
        AUDIO_GUIDE("dradezo"),
        AVALANCHE_REPORT("avalanchereport"),
        BUDDY_BEACON("pelvanix"),
        COLLECTIONS("collections"),
        DISCOVER("discover"),
        GROUPS("groups"),
        JOINT_TRIPS("jointtrips"),
        MAP("map"),
        MY_MAP("mymap"),
        MY_PAGE("mypage"),
        OFFLINE_MODE("offlinemode"),
        PLAN("plan"),
        SKYLINE("skyline"),
        SETTINGS("settings"),
        MY_CHALLENGES("challenges_my"),
        ALL_CHALLENGES("challenges_all"),
        CLIPBOARD("clipboard"),
        TRACK("track"),
        ;
    }
}
