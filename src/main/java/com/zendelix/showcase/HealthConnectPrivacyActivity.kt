/*
 * Standalone screen that shows the project's privacy portal page in a web view fragment. It
 * implements the fragment-host, padding and map interfaces that ToolbarFragment screens expect,
 * mostly with stubs. Every back-stack and exit call closes the activity. Menu and map queries
 * report nothing selected or ready, requests to show other fragments or dialogs are ignored, and
 * padding is always the default state. The only fragment shown is the one init() places from
 * onCreate().
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.util.Pair

import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.modules.WebViewModuleFragment

import app.dialog.BaseDialogFragment2
import mainmenu.PaddingState
import app.menu.MainMenuType

import de.alpstein.alpregio.HistorischesWeserbergland.R

class HealthConnectPrivacyActivity : AppCompatActivity(), BaseFragment.BaseFragmentHost, ToolbarFragment.PaddingProvider,
    ToolbarFragment.MapHandler {

    @JvmField
    var currentFragment: ToolbarFragment? = null

    override fun getSelectedPage(): MainMenuType? = null

    override fun hasMainMenuItem(menuItemType: MainMenuType?): Boolean = false

    override fun isMenuItemVisible(menuItemType: MainMenuType?): Boolean = true

    override fun reloadMainMenuType(menuItemType: MainMenuType?): Boolean = false

    override fun reloadIfSelected(menuItemType: MainMenuType?, intent: Intent?): Boolean = false

    override fun selectMainMenuType(menuItemType: MainMenuType?, intent: Intent?): Boolean = false

    override fun selectMainMenu(menuItemType: MainMenuType?): Boolean = false

    override fun previousBottomBarItem(): MainMenuType? = null

    /**
     * The activity keeps no back stack of its own, so popping ends the screen.
     */
    override fun popBackStack() {
        finish()
    }

    /**
     * The activity's own finish; the host interface's default (popBackStack) would call back here.
     */
    override fun finish() {
        // The qualified super call picks AppCompatActivity's implementation over the one from the
        // other supertypes.
        super<AppCompatActivity>.finish()
    }

    override fun exitApp() {
        finish()
    }

    override fun clearBackStack() {
        /*no-op*/
    }

    /**
     * Delegates to the support action mode so that fragments can still start contextual action
     * bars here.
     */
    override fun startActionMode(callback: ActionMode.Callback): ActionMode? =
        startSupportActionMode(callback)

    override fun setProgressVisible(value: Boolean) {
        /*no-op*/
    }

    override fun refresh() {
        /*no-op*/
    }

    override fun runOnMapInteraction(callback: ResultListener<MapBoxFragment.MapInteraction>) {
        /*no-op*/
    }

    override fun isMapReady(): Boolean = false

    override fun addMapListener(listener: MapFragment.MapFragmentListener?) {
        /*no-op*/
    }

    override fun removeMapListener(listener: MapFragment.MapFragmentListener?) {
        /*no-op*/
    }

    override fun setMapAccessibility(enable: Boolean) {
        /*no-op*/
    }

    override fun getCurrentFragment(): ToolbarFragment? {
        return currentFragment
    }

    /**
     * Requests from the hosted fragment to move to another fragment have no effect in this
     * activity.
     */
    override fun showFragment(
        fragment: ToolbarFragment?,
        sharedElements: MutableList<Pair<View, String>>?
    ) {
        /*no-op*/
    }

    override fun showFragmentWithTag(
        fragment: ToolbarFragment?,
        backStackTag: String?,
        intent: Intent?,
        sharedElements: MutableList<Pair<View, String>>?
    ) {
        /*no-op*/
    }

    override fun showFragmentWithIntent(
        fragment: ToolbarFragment?,
        intent: Intent?,
        sharedElements: MutableList<Pair<View, String>>?
    ) {
        /*no-op*/
    }

    /**
     * A builder with nothing set, so hosted fragments always get the default padding.
     */
    override fun update(): PaddingState = PaddingState.builder().build()

    override fun clearPadding() {
        /*no-op*/
    }

    override fun showDialog(fragment: BaseDialogFragment2?, tag: String?) {
        /*no-op*/
    }

    /**
     * Every tag is treated the same as the plain pop and closes the activity.
     */
    override fun popBackStack(backStackTag: String?) {
        finish()
    }

    fun init() {
        // The privacy page URL comes from the project module each time init() runs.
        val webViewUrl = OAX(this).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)

        val webViewModuleFragment = WebViewModuleFragment.create(webViewUrl)
        currentFragment = webViewModuleFragment
        // replace swaps out whatever is in the container, so calling init() again leaves only the
        // newest web view fragment.
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.main_fragment_container, webViewModuleFragment)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val page = ProjectModuleX.PortalPage.IMPRINT
        super.onCreate(savedInstanceState)
        // The layout must be set before init() because the transaction targets its
        // main_fragment_container. init() also runs when savedInstanceState is present, so a
        // restored fragment is replaced by a fresh one.
        setContentView(R.layout.activity_health_connect_privacy_policy)

        init()
    }
}
