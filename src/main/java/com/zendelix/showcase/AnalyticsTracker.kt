/*
 * Receives every call that the Analytics wrappers forward, with matching parameter types, plus
 * logger factories and activity hooks that Analytics does not wrap. Apart from the two logger
 * factories, no function reads its arguments or keeps state, so calls may come in any order and
 * any number, and the switch passed to setAnalyticsEnabled changes nothing here. Adding or
 * changing an event means keeping the signature here in step with its wrapper in Analytics, since
 * the wrapper forwards by position.
 */
package com.zendelix.showcase

import android.app.Application
import androidx.fragment.app.Fragment
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import app.edit2.WaypointEditFragment

/**
 * Tracking backend whose calls are all no-ops in this build.
 */
object AnalyticsTracker {

    /**
     * The application argument is not read; each call builds a new StackedLogger, so two callers
     * never share one logger instance.
     */
    @JvmStatic
    fun createLogger(application: Application): Logger {
        return StackedLogger()
    }

    /**
     * Accepts zero or more tags, none of which are read; like createLogger it returns a new
     * StackedLogger each time.
     */
    @JvmStatic
    fun createTaggedLogger(vararg logTagsToRecord: String): Logger {
        return StackedLogger()
    }

    fun trackAppOpen() {
    }

    @JvmStatic
    fun trackEvent(name: String) {
    }

    @JvmStatic
    fun trackLogin() {
    }

    @JvmStatic
    fun trackSignUpStart() {
    }

    @JvmStatic
    fun trackMapOpened() {
    }

    @JvmStatic
    fun trackMapClosed() {
    }

    @JvmStatic
    fun trackOoiViewTime(ooiType: OoiType, duration: Double) {
    }

    /**
     * The parameter is named mapName while Analytics passes its mapType value into it by position;
     * the same pairing holds for trackMapDownloadTime and trackMapDownload.
     */
    @JvmStatic
    fun trackMapViewTime(mapName: String, duration: Double) {
    }

    @JvmStatic
    fun trackOoiDetailTime(ooiType: OoiType, duration: Double) {
    }

    @JvmStatic
    fun trackMapDownloadTime(mapName: String, duration: Double) {
    }

    @JvmStatic
    fun trackOoiShared(ooiType: OoiType) {
    }

    @JvmStatic
    fun trackMapDownload(mapName: String, isRasterMap: Boolean, isFullDownload: Boolean) {
    }

    @JvmStatic
    fun trackOfflineMapStart() {
    }

    @JvmStatic
    fun trackScreenView(screenName: String) {
    }

    /**
     * Called by Analytics.initAnalytics after UsageTracker.init and before setAnalyticsEnabled;
     * nothing is set up here, so that order has no effect on this object.
     */
    @JvmStatic
    fun initSdk(application: Application) {
    }

    @JvmStatic
    fun trackSessionEnd() {
    }

    fun dispatchPendingEvents() {
    }

    fun clearPendingEvents() {
    }

    @JvmStatic
    fun trackSearchSuggestion(keyword: String?, suggestion: String?) {
    }

    @JvmStatic
    fun trackOrientationChange(orientation: String) {
    }

    @JvmStatic
    fun trackImpressionShown(type: Analytics.ImpressionType) {
    }

    @JvmStatic
    fun trackPageTitle(title: String?) {
    }

    @JvmStatic
    fun trackImpressionClicked(type: Analytics.ImpressionType) {
    }

    @JvmStatic
    fun trackFeatureOpened() {
    }

    @JvmStatic
    fun setAnalyticsEnabled(isEnabled: Boolean) {
    }

    fun pauseTracking() {
    }

    fun resumeTracking() {
    }

    @JvmStatic
    fun clearTracking() {
    }

    fun clearSession() {
    }

    /**
     * Takes the concrete MainActivity type; no Analytics wrapper calls this or
     * trackActivityResume, so callers reach them on AnalyticsTracker directly.
     */
    @JvmStatic
    fun attachActivity(activity: MainActivity) {
    }

    @JvmStatic
    fun trackActivityResume(activity: MainActivity) {
    }

    @JvmStatic
    fun trackFeatureClosed() {
    }

    @JvmStatic
    fun trackObjectSelected(type: String, categoryId: String?, id: String, name: String) {
    }

    @JvmStatic
    fun trackToggle(title: String, isChecked: Boolean) {
    }

    @JvmStatic
    fun trackObjectViewed(type: String, categoryId: String?, id: String, name: String) {
    }

    @JvmStatic
    fun trackFragmentScreen(screenName: String?, fragment: Fragment?) {
    }

    @JvmStatic
    fun trackFeatureUsed() {
    }

    @JvmStatic
    fun setTabletLayout(isTablet: Boolean) {
    }

    @JvmStatic
    fun trackUserAction(id: String, name: String) {
    }

    @JvmStatic
    fun trackTabChange() {
    }

    @JvmStatic
    fun trackRetry() {
    }

    fun trackEventWithPlatform(id: String, name: String, type: String, categoryId: String?, platformName: String) {
    }

    @JvmStatic
    fun trackSignUp(signUpMethod: String) {
    }

    @JvmStatic
    fun trackPurchase() {
    }

    @JvmStatic
    fun trackItemSelected(id: String, name: String) {
    }

    @JvmStatic
    fun trackSignOut() {
    }

    @JvmStatic
    fun trackItemViewed(id: String, name: String) {
    }

    @JvmStatic
    fun trackSearchStart() {
    }

    /**
     * Analytics.trackLoginSuccess calls this before UsageTracker.trackSignUp, and supplies the
     * default method string when a Kotlin caller omits it.
     */
    @JvmStatic
    fun trackLoginSuccess(signUpMethod: String) {
    }

    @JvmStatic
    fun trackSearchEnd() {
    }

    @JvmStatic
    fun trackFeatureImpression(impression: Analytics.FeatureImpression) {
    }

    @JvmStatic
    fun trackOfflineModeChange() {
    }

    @JvmStatic
    fun trackSidebarState(isExtended: Boolean) {
    }

    @JvmStatic
    fun trackMenuOpened() {
    }

    @JvmStatic
    fun trackMenuClosed() {
    }

    @JvmStatic
    fun trackTourEnd() {
    }

    @JvmStatic
    fun trackNavigationStart() {
    }

    @JvmStatic
    fun trackContentView(type: String, categoryId: String?, id: String, name: String) {
    }

    @JvmStatic
    fun trackNavigationEnd() {
    }

    @JvmStatic
    fun trackContentClick(type: String, categoryId: String?, id: String, name: String) {
    }

    @JvmStatic
    fun trackCheckout() {
    }

    @JvmStatic
    fun trackLinkClick(category: String?, url: String?) {
    }

    @JvmStatic
    fun trackShare() {
    }

    @JvmStatic
    fun trackContentShare(type: String, categoryId: String?, id: String, name: String) {
    }

    @JvmStatic
    fun trackOriginChange(origin: WaypointEditFragment.Origin) {
    }

    @JvmStatic
    fun trackButtonPress(button: String, ooiType: OoiType) {
    }

    @JvmStatic
    fun trackSettingsOpened() {
    }

    @JvmStatic
    fun trackSearchResult(keyword: String?, suggestion: String?) {
    }

    @JvmStatic
    fun trackQuestionType(questionType: TrackingSettings.ConsentMode) {
    }

    @JvmStatic
    fun setPartnerTracking(oa: Boolean, partners: Boolean) {
    }

    @JvmStatic
    fun trackQuestionAnswered(questionType: TrackingSettings.ConsentMode) {
    }
}
