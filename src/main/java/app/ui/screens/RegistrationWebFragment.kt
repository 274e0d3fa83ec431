/*
 * Hosts a registration page in a web view and routes back presses, toolbar navigation and skip
 * requests to the page's script. Back handling turns on once the page has loaded and off when the
 * view is destroyed. While resumed, the activity's orientation is held to whichever of portrait or
 * landscape it currently has, and it is released on pause. The web view bypasses its cache, and
 * the cache is cleared when it is configured.
 */
package app.ui.screens

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.modules.WebViewModuleFragment

/**
 * Web module for the registration process; back navigation and skipping are handed to the page's script.
 */
abstract class RegistrationWebFragment : WebViewModuleFragment() {

    /** Whether back presses are handed to the page's registration script. */
    private var registrationActive = false

    override fun onPageLoaded() {
        super.onPageLoaded()
        registrationActive = true
    }

    override fun onBackPressed(): Boolean {
        // Captured before goBack runs, so the press counts as consumed whenever the page has
        // loaded, whatever the script later answers, because that answer arrives asynchronously.
        val backConsumed = registrationActive
        if (registrationActive) {
            goBack()
        }
        return backConsumed
    }

    private fun goBack() {
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.back()") { result ->
            handleBackResult(result)
        }
    }

    fun skipRegistration(resultListener: ResultListener<Boolean>?) {
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.skip()") { result ->
            notifyResultListener(resultListener, result)
        }
    }

    private fun handleBackResult(result: String?) {
        // evaluateJavascript returns the JSON form of the script's value, so an undefined or null
        // result arrives as the text null. In that case, or on false, the toolbar is refreshed.
        if (result == null || result.equals("null", ignoreCase = true) || result.equals("false", ignoreCase = true)) {
            onToolbarUpdate()
        }
    }

    /**
     * Unlike a back press, toolbar navigation asks the script to go back even before the page has
     * loaded.
     */
    private fun onToolbarNavigate(view: View) {
        goBack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        registrationActive = false
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()
        // The sensor variants let the device turn between the two landscape or the two portrait
        // directions, but not switch from one orientation to the other.
        if (resources.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setNavigationOnClickListener {
            onToolbarNavigate(it)
        }
    }

    override fun configureWebView(webView: WebView) {
        super.configureWebView(webView)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
    }

    companion object {

        /**
         * A null, "null" or "false" script result is reported as false, any other as true.
         */
        private fun notifyResultListener(resultListener: ResultListener<Boolean>?, result: String?) {
            if (result == null || result.equals("null", ignoreCase = true) || result.equals("false", ignoreCase = true)) {
                resultListener?.onResult(false)
            } else {
                resultListener?.onResult(true)
            }
        }
    }
}
