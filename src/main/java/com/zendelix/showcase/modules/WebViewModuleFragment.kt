/*
 * Hosts one web page in a toolbar fragment and decides, per navigation, whether the WebView
 * follows a link itself, another handler takes it, or a new child module is pushed. The URL comes
 * from saved state or from the arguments built by create, and setupViews wires the toolbar,
 * progress bar, both clients and a touch overlay before loading it. ModuleWebViewClient shares two
 * flags with that overlay, so a link opens a child module only when a touch came after the page
 * finished loading. Requests for known portal pages can be answered from locally synced HTML, and
 * subclasses extend the behavior through the open hooks.
 */
package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri

import app.settings.DeepLinkRouter
import app.ui.binding.LayoutHolder

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.ToolbarFragment

import de.alpstein.alpregio.HistorischesWeserbergland.R

import strings.StringUtils
import app.snippet.Logger2

import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * A module that shows a web view with a given URL as the only content.
 */
open class WebViewModuleFragment : ToolbarFragment() {

    private var progressBar: ProgressBar? = null

    /**
     * Null before onCreateView and after onDestroyView, which is why every use goes through a safe
     * call.
     */
    var webView: WebView? = null
        private set

    /**
     * Saved in onSaveInstanceState so a recreated fragment reloads the same page.
     */
    var currentUrl: String? = null
        private set

    /**
     * Called from the chrome client's onCloseWindow after the default handling; does nothing here.
     */
    open fun onWindowClosed(webView: WebView?) {}

    /**
     * Called when the page requests a new window. Subclasses may create and display a child module.
     *
     * @param webView       parameter passed through from [WebChromeClient.onCreateWindow]
     * @param isDialog      parameter passed through from [WebChromeClient.onCreateWindow]
     * @param isUserGesture parameter passed through from [WebChromeClient.onCreateWindow]
     * @param resultMsg     parameter passed through from [WebChromeClient.onCreateWindow]
     * @return `true` if a child module was created, or `false` otherwise
     */
    open fun onCreateChildWindow(webView: WebView?,
                                 isDialog: Boolean,
                                 isUserGesture: Boolean,
                                 resultMsg: Message?): Boolean {
        // Returning false tells the WebView no new window was made, so the page's window request
        // is dropped.
        return false
    }

    /**
     * Called from onPageFinished after the finished flag is set; empty here.
     */
    open fun onPageLoaded() {}

    /**
     * Never replaces a title already shown, so a restored or earlier title wins over later page
     * titles.
     */
    private fun setToolbarTitleIfEmpty(title: String?) {
        val currentTitle = toolbar?.title
        if (currentTitle == null || currentTitle.isBlank()) {
            if (StringUtils.hasText(title)) {
                toolbar?.title = title
            }
        }
    }

    fun loadCurrentUrl() {
        // The local copy lets the mutable property be smart cast to non-null.
        val currentUrl = currentUrl
        if (currentUrl != null) {
            Logger2.debug(WebViewModuleFragment::class.java.name, "Loading url: " + currentUrl)
            webView?.loadUrl(currentUrl)
        }
    }

    /**
     * Walks the back stack from the top and counts consecutive entries whose name starts with the
     * prefix handleNavigation gives child modules, stopping at the first unnamed or differently
     * named entry.
     */
    fun closeWebViewStack() {
        // Count the web view modules stacked on top of the back stack
        var backstackIndex = parentFragmentManager.backStackEntryCount
        var count = 0
        while (backstackIndex > 0) {
            backstackIndex--
            val name = parentFragmentManager.getBackStackEntryAt(backstackIndex).name
            if (name == null || !name.startsWith("web_view_prefix")) {
                break
            }
            count++
        }
        // The inclusive range runs count + 1 times, so two stacked web view entries lead to three
        // onToolbarUpdate calls.
        for (i in 0..count) {
            onToolbarUpdate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments, so a page set later through setUrlAndLoad survives
        // recreation.
        currentUrl = savedInstanceState?.getString("url") ?: arguments?.getString("url")

        val appServices = OAApplication.getAppServices(context)
        // This switch applies to all WebViews in the process and stays off when app services are
        // unavailable.
        WebView.setWebContentsDebuggingEnabled(appServices != null && appServices.isWebViewDebugging)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The title is restored in setupViews through setToolbarTitleIfEmpty.
        outState.putString("state_title", toolbar?.title?.toString())
        outState.putString("url", currentUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(
                R.layout.fragment_webview_module,
                inflater,
                container
        )

        // setupViews also starts loading, so the first page request is made during onCreateView.
        setupViews(layout, savedInstanceState)

        return layout.view.also { markInsetsHandled(it) }
    }

    override fun onStop() {
        // Syncs only when the fragment is actually being removed, not on a plain stop, and only if
        // create was asked to trigger it.
        if (isRemoving && arguments != null && arguments!!.getBoolean(syncOnCloseKey, false)) {
            activity?.let {
                RepositoryManager.instance(it.application).requestSync(Repository.Type.USER_PROFILE)
            }
        }

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the WebView along with the view; clearing the field turns later calls such as
        // setUrlAndLoad into no-ops.
        webView?.destroy()
        webView = null
    }

    /**
     * Runs after both clients are installed and before the first load, so overrides can change
     * settings or replace clients.
     */
    open fun configureWebView(webView: WebView) {}

    /**
     * Uses the base create, so a subclass overrides this to push children of its own type.
     */
    open fun createChildModule(url: String?, showCloseMenu: Boolean): WebViewModuleFragment =
            create(url, showCloseMenu = showCloseMenu)

    /**
     * Full-size overlay added above the layout's children; each touch dispatched to it marks the
     * page as touched, and it returns the plain View result so it does not keep the touch from the
     * views beneath.
     */
    private class TouchAwareView(private val moduleWebViewClient: ModuleWebViewClient,
                                 context: Context) : View(context) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            moduleWebViewClient.commitPageState()
            return super.dispatchTouchEvent(event)
        }
    }

    /**
     * Tracks per page whether loading finished and whether a touch came after that, so only
     * navigations following a touch on a fully loaded page open a child module.
     */
    inner class ModuleWebViewClient : WebViewClient() {

        private var pageFinished = false
        private var pendingPrompt = false

        fun commitPageState() {
            // A touch before onPageFinished stores false, so navigations during loading never
            // count as prompted.
            pendingPrompt = pageFinished
        }

        fun handleNavigation(uri: String?): Boolean {
            when {
                // Special links are checked first and consumed even without a touch.
                handleUrl(uri) -> {
                    pendingPrompt = false
                    return true
                }
                pageFinished && pendingPrompt -> {
                    pendingPrompt = false
                    // Create a new module to show the linked page, also indicating
                    // whether it should show a "close" menu item on the toolbar.
                    val newModuleRequiredMenuId = arguments?.getInt("module_toolbar_menu_id")
                    val fragment = createChildModule(uri, newModuleRequiredMenuId == R.menu.webview_close_menu)
                    // The prefix matches what closeWebViewStack looks for in back stack entry
                    // names.
                    val tag = "web_view_prefix" + fragment.javaClass.name

                    delegate?.showFragmentWithTag(fragment, tag, null, null)

                    // Returning true keeps the current WebView from loading the URL itself.
                    return true
                }
                else -> {
                    // Navigations without a touch after the load finished load in this WebView.
                    return false
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A new load resets both flags, so an earlier touch never carries over to the next
            // page.
            pageFinished = false
            pendingPrompt = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            pageFinished = true

            onPageLoaded()
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        /**
         * String-based overload; both overloads route to handleNavigation.
         */
        override fun shouldOverrideUrlLoading(webView: WebView, uri: String?) =
                handleNavigation(uri)

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            return handleNavigation(uri?.toString())
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Each early return hands the request to default handling, which loads it from the
            // network as usual.
            val uri = request.url ?: return super.shouldInterceptRequest(view, request)

            if (!uri.isHierarchical) return super.shouldInterceptRequest(view, request)
            // Only requests tagged with an apiCacheKey query parameter are candidates for the
            // local copy.
            if (uri.getQueryParameter("apiCacheKey") == null) return super.shouldInterceptRequest(view, request)

            val lastPathSegment = uri.lastPathSegment ?: return super.shouldInterceptRequest(view, request)

            // Matches on the last path segment alone, e.g. a request for
            // .../pages/imprint?apiCacheKey=1 selects whichever portal page URL also ends in
            // imprint.
            val localPortalPage = ProjectModuleX.PortalPage.values().firstOrNull {
                val url = oax.projectX().portalPageUrl(it)
                val portalPageSegment = url?.toUri()?.lastPathSegment

                portalPageSegment == lastPathSegment
            }

            // PRO and PRO_BENEFITS pages are always left to the network.
            if (localPortalPage == null ||
                localPortalPage == ProjectModuleX.PortalPage.PRO ||
                localPortalPage == ProjectModuleX.PortalPage.PRO_BENEFITS) {
                return super.shouldInterceptRequest(view, request)
            }

            // shouldInterceptRequest is called off the UI thread, so this chained call does not
            // run on the UI thread.
            val inputStream = oax.projectX()
                .portalPage(localPortalPage)
                .sync()

            if (inputStream != null) {
                return WebResourceResponse("text/html", StandardCharsets.UTF_8.name(), inputStream)
            }

            // Null lets the WebView fetch the page itself.
            return null
        }

        override fun onReceivedHttpAuthRequest(view: WebView,
                                               handler: HttpAuthHandler,
                                               host: String,
                                               realm: String) {
            // Only approval or development API servers get credentials; on any other server the
            // auth request is cancelled.
            if (oax.getConfiguration().getApiServer().isApproval() || oax.getConfiguration()
                    .getApiServer()
                    .isDevelopment()) {
                handler.proceed("<username>", "<password>")
            } else {
                handler.cancel()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupViews(layout: LayoutHolder,
                   savedInstanceState: Bundle?) {
        setupToolbar(layout.findView(R.id.toolbar))
        // Returning false reports the click as not consumed, even after the stack was closed.
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.close) {
                closeWebViewStack()
            }

            false
        }

        progressBar = layout.findView(R.id.progress)
        webView = layout.findView(R.id.web_view)

        // Cache mode uses any cached copy, even an expired one, before going to the network.
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView?.settings?.domStorageEnabled = true

        webView?.webChromeClient = object : WebChromeClient() {

            override fun onCloseWindow(webView: WebView?) {
                super.onCloseWindow(webView)

                onWindowClosed(webView)
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

                return onCreateChildWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                progressBar?.progress = newProgress
                // Progress runs from 0 to 100; % 100 == 0 hides the bar at both ends, e.g. 45
                // shows it and 100 hides it.
                progressBar?.visibility = if (newProgress % 100 == 0) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                // Only titles that are not URLs are shown on the toolbar
                try {
                    URL(title)
                } catch (ignored: MalformedURLException) {
                    setToolbarTitleIfEmpty(title)
                }
            }
        }

        // Restores the saved title before any page title arrives, so it takes precedence.
        if (savedInstanceState != null) {
            setToolbarTitleIfEmpty(savedInstanceState.getString("state_title"))
        }

        // One client instance is shared with the overlay so both see the same flags.
        val moduleWebViewClient = ModuleWebViewClient()
        webView?.webViewClient = moduleWebViewClient

        (layout.view as? ViewGroup)?.addView(
                TouchAwareView(moduleWebViewClient, requireContext()),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )

        // configureWebView runs before loadCurrentUrl so custom settings apply to the first load.
        webView?.let { configureWebView(it) }
        loadCurrentUrl()
    }

    open fun handleUrl(uri: String?): Boolean {
        // Checks run in order: mailto, the dismiss link, then app deep links; anything else
        // returns false and loads normally.
        val parsedUrl = Uri.parse(uri) ?: return false

        if (parsedUrl.scheme == "mailto") {
            val intent = Intent(Intent.ACTION_SENDTO, parsedUrl)
            try {
                // A missing mail app is ignored, yet the link still counts as handled so the
                // WebView does not open it.
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
            return true
        }

        if (uri.equals("dismiss://webview")) {
            // The dismiss link is consumed and only triggers onToolbarUpdate.
            onToolbarUpdate()
            return true
        }

        return openInAppLink(this, uri)
    }

    fun setUrlAndLoad(url: String?) {
        // Replacing the field also changes what onSaveInstanceState stores, so this page is the
        // one restored after recreation.
        currentUrl = url
        loadCurrentUrl()
    }

    companion object {

        @JvmStatic
        val syncOnCloseKey = "trigger_sync_on_close"

        @JvmStatic
        fun newInstance(url: String?): WebViewModuleFragment =
                create(url)

        @JvmStatic
        fun newInstanceWithTitle(url: String?, title: String?): WebViewModuleFragment =
                create(url, title)

        @JvmStatic
        fun openInAppLink(toolbarFragment: ToolbarFragment, link: String?): Boolean {
            val uri = Uri.parse(link) ?: return false
            // Scheme checks ignore case; play.google.com links pass on their host alone, whatever
            // their scheme.
            if (!(toolbarFragment.getString(R.string.app_uri_scheme_generic).equals(uri.scheme, true) ||
                                toolbarFragment.getString(com.zendelix.navigation.R.string.app__url_scheme).equals(uri.scheme, true) ||
                                uri.host == "play.google.com")) return false

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri

            // Without an AppCompatActivity the link is not handled and the WebView loads it.
            val activity = toolbarFragment.activity as? AppCompatActivity ?: return false
            // The router's result is returned as is, so an intent it cannot route falls back to
            // normal loading.
            return DeepLinkRouter(
                    toolbarFragment.delegate,
                    toolbarFragment.getMapHandler()
            ).handleIntent(activity, intent, null)
        }

        @JvmOverloads
        @JvmStatic
        fun create(url: String?,
                   title: String? = null,
                   triggerSyncOnClose: Boolean = false,
                   showCloseMenu: Boolean = false): WebViewModuleFragment {
            val arguments = Bundle()
            arguments.putString("url", url)
            arguments.putString("module_title", title)
            arguments.putBoolean(syncOnCloseKey, triggerSyncOnClose)
            // The menu id is stored only when requested; handleNavigation compares against it to
            // pass the close menu on to children.
            if (showCloseMenu) {
                arguments.putInt("module_toolbar_menu_id", R.menu.webview_close_menu)
            }

            val fragment = WebViewModuleFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
