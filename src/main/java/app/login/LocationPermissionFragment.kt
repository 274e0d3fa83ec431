package app.login

import android.content.Intent
import android.os.Bundle
import app.menu.MainMenuType
import com.zendelix.showcase.framework.ToolbarFragment
import permission.PermissionHelper

/**
 * Asks for the location permission once onboarding is done, then leaves and continues with the
 * target menu item. The map gets the bbox-search intent only when the permission was granted.
 */
class LocationPermissionFragment : ToolbarFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asked only on first creation; after recreation the pending request still reports here.
        if (savedInstanceState == null && PermissionHelper.requestLocationPermission(this, REQUEST_CODE)) {
            continueToTarget(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE) {
            continueToTarget(PermissionHelper.hasLocationPermission(requireContext()))
        }
    }

    private fun continueToTarget(granted: Boolean) {
        delegate.popBackStack()

        // Without a target menu item nothing follows.
        val targetMenuItemType = MainMenuType.fromRawValue(arguments?.getString(ARG_TARGET_MENU_ITEM)) ?: return
        val mapIntent = if (granted) Intent("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH") else null
        if (!delegate.canHandleMenuItem(targetMenuItemType, mapIntent)) {
            delegate.startMenuItem(targetMenuItemType, mapIntent)
        }
    }

    companion object {

        /** Code 11 is handled by PermissionHelper without a denial toast. */
        private const val REQUEST_CODE = 11

        private const val ARG_TARGET_MENU_ITEM = "success_target_menu_item_type"

        @JvmStatic
        fun createInstance(targetMenuItem: MainMenuType?): LocationPermissionFragment {
            return LocationPermissionFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TARGET_MENU_ITEM, targetMenuItem?.rawValue)
                }
            }
        }
    }
}
