package com.zendelix.showcase.modules

import app.dialog.AlertDialogFragment
import app.edit2.ImagePickerDialog
import com.zendelix.navigation.R

class CameraLoginCallback(
    private val fragment: TrackRecorderModuleFragment,
) : (Boolean) -> Unit {
    override fun invoke(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            fragment.showDialogIfAbsent(
                ImagePickerDialog.newInstance(),
                ImagePickerDialog::class.java.name
            )
        } else {
            fragment.showDialogIfAbsent(
                AlertDialogFragment.newBuilder()
                    .title(fragment.getString(R.string.alert_tracking_login_before_photo_head))
                    .message(fragment.getString(R.string.alert_tracking_login_before_photo_text))
                    .positiveButton(fragment.getString(R.string.ok))
                    .negativeButton(fragment.getString(R.string.cancel))
                    .build(),
                "camera_not_logged_in_dialog"
            )
        }
    }
}
