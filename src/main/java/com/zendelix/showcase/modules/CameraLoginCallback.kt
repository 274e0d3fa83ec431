/*
 * Reacts to a login state on the track recorder fragment. When logged in, it shows the image
 * picker dialog. Otherwise it shows an alert asking the user to log in before taking a photo.
 */
package com.zendelix.showcase.modules

import app.dialog.AlertDialogFragment
import editing.ImagePickerFragment
import com.zendelix.navigation.R

class CameraLoginCallback(
    private val fragment: TrackRecorderModuleFragment,
) : (Boolean) -> Unit {
    override fun invoke(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            fragment.showDialogIfAbsent(
                ImagePickerFragment.newInstance(),
                ImagePickerFragment::class.java.name
            )
        } else {
            // The alert uses a fixed tag, while the picker above uses its class name as its tag.
            fragment.showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(fragment.getString(R.string.alert_tracking_login_before_photo_head))
                    .setMessage(fragment.getString(R.string.alert_tracking_login_before_photo_text))
                    .setPositiveButton(fragment.getString(R.string.ok))
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .build(),
                "camera_not_logged_in_dialog"
            )
        }
    }
}
